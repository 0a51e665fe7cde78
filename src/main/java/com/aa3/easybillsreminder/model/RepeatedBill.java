/*
 * Serializable description of how a bill repeats: a frequency and a period unit, an int for
 * repeatOn, a start date, and an until-mode with an end date or a count. Two further fields,
 * lastEndTimes and lastUpdateDate, are stored alongside but play no part in IsSameAs, so two
 * schedules that differ only there count as the same. getEndDate and setEndDate read and write the
 * same field as the RepeatEndDate accessors.
 */
package com.aa3.easybillsreminder.model;

import com.aa3.easybillsreminder.support.EasyBillsHelper;

import java.io.Serializable;
import java.util.Calendar;

//Repeated bill Model class
public class RepeatedBill implements Serializable {

	public enum REPEAT_PERIOD{
		DAY,
		WEEK,
		MONTH,
        YEAR
	}	
	
	public enum REPEAT_UNTIL
	{
		FOREVER,
		END_DATE,
		X_TIMES
	}
	
	private int _id = 0;
	
	private int _repeatFrequency = 0;
	private REPEAT_PERIOD _repeatPeriod = REPEAT_PERIOD.DAY;
	private int _repeatFrom = 0;
	private int _repeatOn = 0;
	private Calendar _repeatStartDate = null;
	private Calendar _repeatEndDate = null;
	private REPEAT_UNTIL _repeatUntil = REPEAT_UNTIL.FOREVER;
	private int _repeatEndTimes = 0;
	
	private int _lastEndTimes = 0;
	/**
	 * Unlike the other dates it has no explicit initializer, but it still starts null.
	 */
	private Calendar _lastUpdateDate;
	
	public RepeatedBill ()
	{
		
	}
	
	public RepeatedBill (int id)
	{
		_id = id;
	}
	
	public int getID()
	{
		return _id;
	}

	public void setID(int newValue)
	{
		_id = newValue;
	}
	
	public Calendar getRepeatStartDate()
	{
		return _repeatStartDate;
	}

	public void setRepeatStartDate(Calendar newValue)
	{
		_repeatStartDate = newValue;
	}

	public Calendar getRepeatEndDate()
	{
		return _repeatEndDate;
	}

	public void setRepeatEndDate(Calendar newValue)
	{
		_repeatEndDate = newValue;
	}

	public int getRepeatEndTimes()
	{
		return _repeatEndTimes;
	}

	public void setRepeatEndTimes(int newValue)
	{
		_repeatEndTimes = newValue;
	}

	public REPEAT_PERIOD getRepeatPeriod()
	{
		return _repeatPeriod;
	}

	public void setRepeatPeriod(REPEAT_PERIOD newValue)
	{
		_repeatPeriod = newValue;
	}
	
	public int getRepeatFrequency()
	{
		return _repeatFrequency;
	}
 
	public void setRepeatFrequency(int newValue)
	{
		_repeatFrequency = newValue;
	}
	
	public int getRepeatFrom()
	{
		return _repeatFrom;
	}
 
	public void setRepeatFrom(int newValue)
	{
		_repeatFrom = newValue;
	}
	
	public int getRepeatOn()
	{
		return _repeatOn;
	}
 
	public void setRepeatOn(int newValue)
	{
		_repeatOn = newValue;
	}
	
	public REPEAT_UNTIL getRepeatUntil()
	{
		return _repeatUntil;
	}

	public void setRepeatUntil(REPEAT_UNTIL newValue)
	{
		_repeatUntil = newValue;
	}
	
	/**
	 * Alias for getRepeatEndDate; both reach the one end-date field, so a change through either is
	 * seen by both.
	 */
	public Calendar getEndDate()
	{
		return _repeatEndDate;
	}

	public void setEndDate(Calendar newValue)
	{
		_repeatEndDate = newValue;
	}

	public Calendar getLastUpdateDate()
	{
		return _lastUpdateDate;
	}

	public void setLastUpdateDate(Calendar newValue)
	{
		_lastUpdateDate = newValue;
	}

	public int getLastEndTimes()
	{
		return _lastEndTimes;
	}

	public void setLastEndTimes(int newValue)
	{
		_lastEndTimes = newValue;
	}

	/**
	 * Compares only frequency, period, weekdays, until-mode, end date and end times. The ID,
	 * repeatFrom, start date and the last-* fields are ignored. End dates are compared by day. A
	 * null argument throws.
	 */
	public boolean IsSameAs(RepeatedBill repeatedBill)
	{
		// The end-date term compares references when either side is null, so two null end dates
		// match and one null against a set date does not; only when both are set does it compare
		// the GetDate results with equals. Example: equal frequency, period, repeatOn, until-mode
		// and end times with both end dates null gives true.
		return 
				((getRepeatFrequency() == repeatedBill.getRepeatFrequency()) &&
				 (getRepeatPeriod() == repeatedBill.getRepeatPeriod()) &&
				 (getRepeatOn() == repeatedBill.getRepeatOn()) &&
				 (getRepeatUntil() == repeatedBill.getRepeatUntil()) &&
				 (getRepeatEndDate() == null || repeatedBill.getRepeatEndDate() == null ?
						 getRepeatEndDate() == repeatedBill.getRepeatEndDate() :
						 EasyBillsHelper.GetDate(getRepeatEndDate()).equals(EasyBillsHelper.GetDate(repeatedBill.getRepeatEndDate()))) &&
				 (getRepeatEndTimes() == repeatedBill.getRepeatEndTimes()));
	}

}
