/*
 * Serializable model of one bill: name, note, due and paid dates, amounts, notification settings,
 * status and type codes, plus links to a Category, an optional RepeatedBill, its Payment list and
 * its BillAttachment list. Validate checks the two required fields and returns a string resource
 * ID, so the caller can show the matching message. addAttachment builds a BillAttachment that
 * points back to this bill, so the bill and its attachments reference each other.
 */
package com.aa3.easybillsreminder.model;

import com.aa3.easybillsreminder.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

//The Bill Model Class
public class Bill implements Serializable {

	private static final long serialVersionUID = 1L;

	
	//Bill properties
	private int _id = 0;
	private String _name = "";
	private String _note = "";
	/**
	 * Null until set; no default due date is assumed.
	 */
	private Calendar _dueDate = null;
	private Calendar _paidDate = null;
	private double _amount = 0.0;
	private double _paidAmount = 0.0;
	private int _notificationDays = 0;
	private int _status = 0;
	private boolean _notificationDone = false;
	private boolean _autoPay = false;
	private int _type = 0;
	private Category _category = null;
	private RepeatedBill _repeatedBill = null;
	/**
	 * Starts empty rather than null, so hasPayments works on a fresh bill; setPayments swaps in
	 * the caller's list as is, and GetPayments returns the live list, so changes made through it
	 * change the bill.
	 */
	private List<Payment> _payments = new ArrayList<Payment>();
	private List<BillAttachment> _billAttachments = new ArrayList<BillAttachment>();
	

	
	public Bill ()
	{
		
	}


	public int getID()
	{
		return _id;
	}

	public void setID(int newValue)
	{
		_id = newValue;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String newValue)
	{
		_name = newValue;
	}

	public String getNote()
	{
		return _note;
	}

	public void setNote(String newValue)
	{
		_note = newValue;
	}

	public Calendar getDueDate()
	{
		return _dueDate;
	}

	public void setDueDate(Calendar newValue)
	{
		_dueDate = newValue;
	}
	
	public Calendar getPaidDate()
	{
		return _paidDate;
	}

	public void setPaidDate(Calendar newValue)
	{
		_paidDate = newValue;
	}

	public double getAmount()
	{
		return _amount;
	}

	public void setAmount(double newValue)
	{
		_amount = newValue;
	}
	
	public double getPaidAmount()
	{
		return _paidAmount;
	}

	public void setPaidAmount(double newValue)
	{
		_paidAmount = newValue;
	}

	public int getNotificationDays()
	{
		return _notificationDays;
	}

	public void setNotificationDays(int newValue)
	{
		_notificationDays = newValue;
	}


	public Category getCategory()
	{
		return _category;
	}

	public void setCategory(Category newValue)
	{
		_category = newValue;
	}

	public int getStatus()
	{
		return _status;
	}

	public void setStatus(int status)
	{
		_status = status;
	}
	
	public boolean getNotificationDone()
	{
		return _notificationDone;
	}

	public void setNotificationDone(boolean newValue)
	{
		_notificationDone = newValue;
	}

	public boolean getAutoPay()
	{
		return _autoPay;
	}

	public void setAutoPay(boolean newValue)
	{
		_autoPay = newValue;
	}
	
	public int getType()
	{
		return _type;
	}

	public void setType(int newValue)
	{
		_type = newValue;
	}

	public RepeatedBill getRepeatedBill()
	{
		return _repeatedBill;
	}

	public void setRepeatedBill(RepeatedBill newValue)
	{
		_repeatedBill = newValue;
	}
	
	public List<Payment> GetPayments()
	{
		return _payments;
	}

	public void setPayments(List<Payment> newValue)
	{
		_payments = newValue;
	}
	
	public boolean hasPayments()
	{
		return !_payments.isEmpty();
	}
	
	public List<BillAttachment> getBillAttachments()
	{
		return _billAttachments;
	}

	public void setBillAttachments(List<BillAttachment> newValue)
	{
		_billAttachments = newValue;
	}
 
	/**
	 * Returns 0 when valid, else a string resource ID; the name is checked first, so a bill with
	 * name "  " and amount 0 reports only the name message.
	 */
	public int Validate() {

		if (_name.trim().isEmpty())
			return R.string.bill_name_required;

		// A bill needs an amount above zero.
		if (_amount <= 0)
			return R.string.bill_amount_required;

		return 0;

	}  
     
    public void addAttachment(String filename){
          // The new attachment keeps ID 0 and an empty GUID; only the file name and the owning
          // bill are set.
          BillAttachment billAttachment = new BillAttachment();
          billAttachment.setFilename(filename);
          billAttachment.setBill(this);
          _billAttachments.add(billAttachment);
    }
}
