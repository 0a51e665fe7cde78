/*
 * Payment extended with a display name and a category name, both empty strings by default;
 * everything else, including Validate, is inherited unchanged.
 */
package com.aa3.easybillsreminder.model;

import java.io.Serializable;

public class ChartPayment extends Payment implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String _name = "";
	private String _categoryName = "";
	
	public ChartPayment ()
	{

	}
	
	public String getName()
	{
		return _name;
	}

	public void setName(String newValue)
	{
		_name = newValue;
	}

	public String getCategoryName()
	{
		return _categoryName;
	}
	
	public void setCategoryName(String newValue)
	{
		_categoryName = newValue;
	}
}
