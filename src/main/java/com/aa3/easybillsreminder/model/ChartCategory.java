/*
 * Category extended with an amount, a percentage and a payments count for chart display. Its
 * constructors go through the inherited setters because Category's fields are private; the
 * five-argument form keeps the default EXPENSE type, and percentage and count stay 0 until set.
 */
package com.aa3.easybillsreminder.model;

import java.io.Serializable;

public class ChartCategory extends Category implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Set at construction; the percentage is not derived from it here.
	 */
	private double _amount = 0.0;
	private double _percentage = 0.0;
	private int _paymentsCount = 0;
	
	
	public ChartCategory (int id, String name, int icon, int color, double amount)
	{
		setID(id);
		setName(name);
		setIcon(icon);
		setColor(color);
		_amount = amount;
	}

	public ChartCategory (int id, String name, int icon, int color, double amount, Category.CATEGORY_TYPE type)
	{
		setID(id);
		setName(name);
		setIcon(icon);
		setColor(color);
		_amount = amount;
		setType(type);
	}

	
	public double getAmount()
	{
		return _amount;
	}

	public void setAmount(double newValue)
	{
		_amount = newValue;
	}

	public double getPercentage()
	{
		return _percentage;
	}

	public void setPercentage(double newValue)
	{
		_percentage = newValue;
	}
	
	public int getPaymentsCount()
	{
		return _paymentsCount;
	}

	public void setPaymentsCount(int newValue)
	{
		_paymentsCount = newValue;
	}
}
