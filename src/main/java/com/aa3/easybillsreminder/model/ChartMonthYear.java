/*
 * Serializable pairing of an amount with a month and year, all set by the one constructor; there
 * is no no-argument constructor, and month and year are stored as given with no range check.
 */
package com.aa3.easybillsreminder.model;

import java.io.Serializable;

public class ChartMonthYear implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private double _amount = 0.0;
	private int _month = 0;
	private int _year = 0;
	
	public ChartMonthYear (int month, int year, double amount)
	{
		_month = month;
		_year = year;
		_amount = amount;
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

	public double getAmount()
	{
		return _amount;
	}

	public void setAmount(double newValue)
	{
		_amount = newValue;
	}
	
}
