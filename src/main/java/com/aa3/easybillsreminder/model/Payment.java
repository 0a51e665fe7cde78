/*
 * Serializable model of one payment: a date, an amount, a note and the ID of the bill it belongs
 * to. The bill link is an int ID, not a Bill reference, and nothing here keeps it in step with the
 * Bill's own payment list. Validate applies the amount rule.
 */
package com.aa3.easybillsreminder.model;

import com.aa3.easybillsreminder.R;

import java.io.Serializable;
import java.util.Calendar;

//The Payment Model Class
public class Payment implements Serializable {

	private static final long serialVersionUID = 1L;

	//Payment properties
	private int _id = 0;
	/**
	 * Null until set by a constructor or setDate.
	 */
	private Calendar _date = null;
	private double _amount = 0.0;
	private String _note = "";
	private int _billId = 0;
	
	public Payment ()
	{
		
	}
	
	public Payment ( int id)
	{
		_id = id;
	}
	
	
	public Payment ( int id, Calendar date, double amount, String note, int billId)
	{
		_id = id;
		_date = date;
		_amount = amount;
		_note = note;
		_billId = billId;
	}
	
	/**
	 * Same as the five-argument form but leaves the ID at 0.
	 */
	public Payment ( Calendar date, double amount, String note, int billId)
	{
		_date = date;
		_amount = amount;
		_note = note;
		_billId = billId;
	}
	
	
	public int getID()
	{
		return _id;
	}

	public void setID(int newValue)
	{
		_id = newValue;
	}

	public Calendar getDate()
	{
		return _date;
	}

	public void setDate(Calendar newValue)
	{
		_date = newValue;
	}
	
	public double getAmount()
	{
		return _amount;
	}

	public void setAmount(double newValue)
	{
		_amount = newValue;
	}

	public String getNote()
	{
		return _note;
	}

	public void setNote(String newValue)
	{
		_note = newValue;
	}
	
	public int getBillID()
	{
		return _billId;
	}

	public void setBillID(int newValue)
	{
		_billId = newValue;
	}

	/**
	 * Returns 0 when valid, otherwise a string resource ID. An amount of zero or less fails, and the
	 * bill amount message is reused.
	 */
	public int Validate() {

		if (_amount <= 0)
			return R.string.bill_amount_required;

		return 0;

	}  
}
