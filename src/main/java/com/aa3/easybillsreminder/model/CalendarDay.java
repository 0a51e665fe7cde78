/*
 * Serializable holder for one day in a calendar grid: day, month and year as plain ints, a color
 * value, and selected and today flags. No checks are made on the date parts, so any combination is
 * stored as given.
 */
package com.aa3.easybillsreminder.model;

import java.io.Serializable;

public class CalendarDay implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private int _day = 0;
	private int _month = 0;
	private int _year = 0;
	/**
	 * Color is stored as a raw int and not interpreted here.
	 */
	private int _color = 0;
	private boolean _selected = false;
	private boolean _isToday = false;

	public CalendarDay()
	{
	}
	
	/**
	 * Leaves selected and isToday false; use the six-argument form to set them at creation.
	 */
	public CalendarDay(int day, int month, int year, int color)
	{
		_day = day;
		_month = month;
		_year = year;
		_color = color;
	}
	
	public CalendarDay(int day, int month, int year, int color, boolean selected, boolean isToday)
	{
		_day = day;
		_month = month;
		_year = year;
		_color = color;
		_selected = selected;
		_isToday = isToday;
	}
	
	public int getDay()
	{
		return _day;
	}

	public void setDay(int newValue)
	{
		_day = newValue;
	}

	public int getMonth()
	{
		return _month;
	}

	public void setMonth(int newValue)
	{
		_month = newValue;
	}

	public int getYear()
	{
		return _year;
	}

	public void setYear(int newValue)
	{
		_year = newValue;
	}

	public int getColor()
	{
		return _color;
	}

	public void setColor(int newValue)
	{
		_color = newValue;
	}

	public boolean getSelected()
	{
		return _selected;
	}

	public void setSelected(boolean newValue)
	{
		_selected = newValue;
	}

	public boolean getIsToday()
	{
		return _isToday;
	}

	public void setIsToday(boolean value)
	{
		_isToday = value;
	}

	
}
