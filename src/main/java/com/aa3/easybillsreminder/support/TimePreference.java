/*
 * Dialog preference that holds a time of day as separate hour and minute fields. onSetInitialValue
 * reads the stored text, turns a plain minute count into "h:m" form, and splits it into mLastHour
 * and mLastMinute. getTimeValueAsString joins the fields back as zero-padded "HH:MM".
 * saveTimeFrequency writes that text under "ReminderTime", the key loadTimeFrequency reads.
 */
package com.aa3.easybillsreminder.support;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class TimePreference extends DialogPreference {
  /**
   * Kept so that saveTimeFrequency and loadTimeFrequency can reach shared preferences after
   * construction.
   */
  private Context _context;

  private int mLastHour = 0;
  private int mLastMinute = 0;


  public TimePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    _context = context;
    setPositiveButtonText(context.getString(android.R.string.ok));
    setNegativeButtonText(context.getString(android.R.string.cancel));
  }

  /**
   * Expects "h:m" text; onSetInitialValue converts input without ":" before it calls this method
   * and getMinute.
   */
  private static int getHour(String time) {
    return Integer.parseInt(time.split(":")[0]);
  }

  private static int getMinute(String time) {
    return Integer.parseInt(time.split(":")[1]);
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    return (a.getString(index));
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

    String time = null;

    // When restoring with no default, the "ReminderTime" preference (default "8:00") is the
    // fallback for the persisted string. When not restoring, defaultValue is used directly and
    // must not be null.
    if (restoreValue) {
      if (defaultValue == null) {
        time = loadTimeFrequency();

        time = getPersistedString(time);
      } else {
        time = getPersistedString(defaultValue.toString());
      }
    } else {
      time = defaultValue.toString();
    }

    // Values stored as total minutes are converted to "h:m"
    if(!time.contains(":")) {
      // Example: "485" gives 485 / 60 = 8 and 485 % 60 = 5, so the time becomes "8:5".
      int timeMinutes = Integer.parseInt(time);
      time = Integer.toString(timeMinutes / 60) + ":" + Integer.toString(timeMinutes % 60);
    }

    setLastHour(getHour(time));
    setLastMinute(getMinute(time));
  }

  public String getTimeValueAsString() {
    StringBuilder sb = new StringBuilder();

    String lastHour = String.valueOf(getLastHour());
    String lastMinute = String.valueOf(getLastMinute());

    // Pads each part to two digits, so hour 8 and minute 5 give "08:05".
    lastHour = appendZeroAtBegin(lastHour);
    lastMinute = appendZeroAtBegin(lastMinute);

    sb.append(lastHour).append(":").append(lastMinute);
    return sb.toString();
  }

  private String appendZeroAtBegin(String val){
    StringBuilder sb = new StringBuilder();

    // Only single-character strings get a leading "0"; longer strings pass through unchanged.
    if(val.length() == 1)
    {
      sb.append(0);
    }

    sb.append(val);
    return sb.toString();
  }

  public void persistStringValue(String value) {
    persistString(value);
  }

  public void saveTimeFrequency()
  {
    EasyBillsHelper.SetSharedPreferencesValue("ReminderTime", getTimeValueAsString(), _context);
  }

  public void setLastHour(int mLastHour) {
    this.mLastHour = mLastHour;
  }

  public void setLastMinute(int mLastMinute) {
    this.mLastMinute = mLastMinute;
  }

  public int getLastHour() {
    return mLastHour;
  }

  public int getLastMinute() {
    return mLastMinute;
  }

  private String loadTimeFrequency(){
    return EasyBillsHelper.GetSharedPreferencesString("ReminderTime", "8:00", _context);
  }
}
