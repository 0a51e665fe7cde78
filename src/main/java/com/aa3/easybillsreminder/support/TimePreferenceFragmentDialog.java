/*
 * Binds a TimePicker to a TimePreference and writes the chosen time back when the dialog is closed
 * with OK. newInstance stores the preference key under ARG_KEY, which the base class uses to find
 * the preference that getPreference returns. onBindDialogView must run before onDialogClosed so
 * that _timePicker is set.
 */
package com.aa3.easybillsreminder.support;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TimePicker;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.aa3.easybillsreminder.R;

/**
 * Dialog of a TimePreference: a TimePicker (layout set by the preference's dialogLayout) that
 * starts at the preference's hour and minute and stores "HH:mm" when OK is tapped.
 */
public class TimePreferenceFragmentDialog extends PreferenceDialogFragmentCompat {

    private TimePicker _timePicker;

    public static TimePreferenceFragmentDialog newInstance(String key) {
        final TimePreferenceFragmentDialog fragment = new TimePreferenceFragmentDialog();
        final Bundle bundle = new Bundle(1);
        bundle.putString(ARG_KEY, key);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        TimePreference preference = (TimePreference) getPreference();
        _timePicker = view.findViewById(R.id.time_picker);
        // Follows the device's 12- or 24-hour setting for display only; the picker's hour is
        // always read back as 0 to 23.
        _timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        _timePicker.setHour(preference.getLastHour());
        _timePicker.setMinute(preference.getLastMinute());
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            TimePreference preference = (TimePreference) getPreference();
            preference.setLastHour(_timePicker.getHour());
            preference.setLastMinute(_timePicker.getMinute());

            // One write only: SettingsActivity reschedules the alarm and reloads on each change
            String value = preference.getTimeValueAsString();
            // If the change listener rejects the value, nothing is persisted, but the hour and
            // minute already set on the preference stay set.
            if (preference.callChangeListener(value)) {
                preference.persistStringValue(value);
            }
        }
    }
}
