/*
 * Defines a dialog-backed preference that stores one integer and shows it as text in its row. The
 * constructor sets the dialog layout and buttons. onGetDefaultValue and onSetInitialValue load the
 * starting integer into mCurrentValue, and onBindView then writes it into the row's textViewTime
 * view. onBindDialogView looks up the time picker each time the dialog view is bound.
 */
package com.aa3.easybillsreminder.support;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.aa3.easybillsreminder.R;

public class BetterTimePreference extends DialogPreference {

    private static final int DEFAULT_VALUE = 0;

    TimePicker mBetterTimePicker;
    TextView  mTimeView;
    Integer mCurrentValue;

    public BetterTimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialog_pref_time_picker);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }


    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        mTimeView = view.findViewById(R.id.textViewTime);
        // If mCurrentValue has not been set yet, String.valueOf receives a null Integer and shows
        // the text "null".
        mTimeView.setText(String.valueOf(mCurrentValue));
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Here we can find the custom views we want to interact with
        mBetterTimePicker = view.findViewById(R.id.time_picker);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
    }

    /*
       Restore the persisted integer, or take the default value from xml and persist it.
       The integer is shown in the textViewTime view.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            mCurrentValue = getPersistedInt(DEFAULT_VALUE);
        } else {
            // defaultValue is the Integer from onGetDefaultValue, and it must be non-null, because
            // persistInt unboxes it.
            mCurrentValue = (Integer) defaultValue;
            persistInt(mCurrentValue);
        }
    }


    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        // A missing attribute value falls back to DEFAULT_VALUE, 0.
        return (typedArray.getInteger(index, DEFAULT_VALUE));
    }
}
