/*
 * Attachment tied to a Bill through a back-reference, which Bill.addAttachment sets when it
 * creates one.
 */
package com.aa3.easybillsreminder.model;

import java.io.Serializable;

public class BillAttachment extends BaseAttachment implements Serializable {

	private Bill _bill = null;

    public BillAttachment() {
	
	}
 
	public Bill getBill()
	{
		return _bill;
	}

	public void setBill(Bill newValue)
	{
		_bill = newValue;
	}
 
}
