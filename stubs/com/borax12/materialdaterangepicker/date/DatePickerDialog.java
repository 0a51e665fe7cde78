// Stand-in for the borax12 material date-range picker (com.borax12.materialdaterangepicker), which no
// registry here serves. An android.app.DialogFragment with a start and an end DatePicker; OK calls
// the listener once with both dates (months zero-based, as Calendar.MONTH), the end never before
// the start.
package com.borax12.materialdaterangepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.GregorianCalendar;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth,
                       int yearEnd, int monthOfYearEnd, int dayOfMonthEnd);
    }

    private OnDateSetListener mCallBack;
    private final int[] mStart = new int[3];
    private final int[] mEnd = new int[3];
    private boolean mThemeDark;
    private int mAccentColor = -1;
    private DatePicker mStartPicker;
    private DatePicker mEndPicker;

    public static DatePickerDialog newInstance(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth,
                                               int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.mCallBack = callBack;
        dialog.mStart[0] = year;
        dialog.mStart[1] = monthOfYear;
        dialog.mStart[2] = dayOfMonth;
        dialog.mEnd[0] = yearEnd;
        dialog.mEnd[1] = monthOfYearEnd;
        dialog.mEnd[2] = dayOfMonthEnd;
        return dialog;
    }

    /**
     * Here this only chooses between the platform's dark and light alert-dialog themes.
     */
    public void setThemeDark(boolean themeDark) {
        mThemeDark = themeDark;
    }

    /**
     * Here the colour only tints the "From" and "To" labels, and -1 (opaque white) counts as
     * unset; the library applies it across its picker.
     */
    public void setAccentColor(int color) {
        mAccentColor = color;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Nothing is read from savedInstanceState or saved into it, so a recreated dialog starts
        // with zeroed dates and no listener.
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        mStartPicker = addPicker(layout, "From", mStart);
        mEndPicker = addPicker(layout, "To", mEnd);
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(layout);

        return new AlertDialog.Builder(getActivity(), mThemeDark ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    int[] start = { mStartPicker.getYear(), mStartPicker.getMonth(), mStartPicker.getDayOfMonth() };
                    int[] end = { mEndPicker.getYear(), mEndPicker.getMonth(), mEndPicker.getDayOfMonth() };
                    if (new GregorianCalendar(end[0], end[1], end[2]).before(new GregorianCalendar(start[0], start[1], start[2])))
                        end = start;
                    if (mCallBack != null)
                        mCallBack.onDateSet(this, start[0], start[1], start[2], end[0], end[1], end[2]);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private DatePicker addPicker(LinearLayout layout, String title, int[] date) {
        TextView textView = new TextView(getActivity());
        textView.setText(title);
        if (mAccentColor != -1)
            textView.setTextColor(mAccentColor);
        layout.addView(textView);
        DatePicker picker = new DatePicker(getActivity());
        picker.updateDate(date[0], date[1], date[2]);
        layout.addView(picker);
        return picker;
    }
}
