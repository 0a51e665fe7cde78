/*
 * Serializable model of a category that can form a tree: each one may hold a list of child
 * categories and a parent reference, both null until set. The ID drives two checks, isNew when it
 * is still 0 and isSystem for the two fixed sub-category IDs from EasyConstants, while Validate
 * returns a string resource ID when the name is blank. Type defaults to EXPENSE.
 */
package com.aa3.easybillsreminder.model;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.support.EasyConstants;

import java.io.Serializable;
import java.util.List;

public class Category implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public enum  CATEGORY_TYPE{
		EXPENSE,//Expense
		INCOME //Income
	}
	
	private int _id = 0;
	private String _name = "";
	private int _icon = 0;
	private int _color = 0;
	private String _note = "";
	/**
	 * A plain flag with no logic here; it changes only through setUpdated.
	 */
	private boolean _updated = false;
	private CATEGORY_TYPE _type = CATEGORY_TYPE.EXPENSE;
	/**
	 * Null, not an empty list, when no children were set, so callers must check before iterating;
	 * setChilds does not set each child's parent.
	 */
	private List<Category> _childCategories = null; 
	private Category _parentCategory = null; 
	
	
	
	public Category ()
	{
		
	}
	
	public Category (int id)
	{
		_id = id;
	}
	
	public Category (int id, String name)
	{
		_id = id;
		_name = name;
	}
	
	public Category (int id, String name, int icon, int color)
	{
		_id = id;
		_name = name;
		_icon = icon;
		_color = color;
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

	public int getIcon()
	{
		return _icon;
	}

	public void setIcon(int newValue)
	{
		_icon = newValue;
	}

	public int getColor()
	{
		return _color;
	}

	public void setColor(int newValue)
	{
		_color = newValue;
	}

	public String getNote()
	{
		return _note;
	}

	public void setNote(String newValue)
	{
		_note = newValue;
	}

	public boolean getUpdated()
	{
		return _updated;
	}

	public void setUpdated(boolean newValue)
	{
		_updated = newValue;
	}

	public CATEGORY_TYPE getType()
	{
		return _type;
	}
	
	public void setType(CATEGORY_TYPE newValue)
	{
		_type = newValue;
	}
	
	public List<Category> getChilds()
	{
		return _childCategories;
	}

	public void setChilds(List<Category> newValue)
	{
		_childCategories = newValue;
	}
	
	public Category getParent()
	{
		return _parentCategory;
	}

	public void setParent(Category newValue)
	{
		_parentCategory = newValue;
	}
	
	public boolean isNew()
	{
		return (_id == 0);
	}
	
	public boolean isSystem()
	{
		return ((_id == EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ID) || (_id == EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_ID));
	}
	
	/**
	 * Trims before testing, so a name of only spaces fails; returns 0 when valid.
	 */
	public int Validate() {

		if (getName().trim().isEmpty())
			return R.string.category_name_required;

		return 0;
	}
	
}
