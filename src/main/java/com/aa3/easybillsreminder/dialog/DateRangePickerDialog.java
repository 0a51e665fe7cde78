/*
 * Lets the user choose a start and an end date with two pickers and reports the pair to a
 * listener. Both dates default when unset, the start to now and the end to one month later. Each
 * picker's change listener writes straight into the matching stored Calendar. The OK button's
 * click handler is replaced once the dialog is shown so that an end before the start leaves the
 * dialog open with a toast. onAttach takes the listener from a BillListFragment if one is found by
 * tag, otherwise from the activity.
 */
package com.aa3.easybillsreminder.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.aa3.easybillsreminder.BillListFragment;
import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.support.ThemeHelper;

import java.util.Calendar;

public class DateRangePickerDialog extends AppCompatDialogFragment {

    private IDateRangePickerListener _dateRangePickerListener = null;
    /**
     * Mutated in place by the picker listeners, so a Calendar passed to SetDateFrom or SetDateTo
     * is changed by the dialog.
     */
    private Calendar _dateFrom;
    private Calendar _dateTo;

    AlertDialog.Builder _builder;
    DatePicker _datePickerFrom;
    DatePicker _datePickerTo;
    TextView _textViewSelectedDateFrom;
    TextView _textViewSelectedDateTo;

    public void SetDateFrom(Calendar dateFrom) {
        this._dateFrom = dateFrom;
    }

    public void SetDateTo(Calendar dateTo) {
        this._dateTo = dateTo;
    }

    public interface IDateRangePickerListener {
        void onDateRangeSelected(Calendar dateFrom, Calendar dateTo);
    }

    public void setDateRangePickerListener(IDateRangePickerListener dateRangePickerListener) {
        this._dateRangePickerListener = dateRangePickerListener;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();

        //Inflate and set the layout for the dialog
        //Pass null as the parent view because its going in the dialog layout
        final View layout = inflater.inflate(R.layout.dialog_date_range_picker, null);

        //Use the Builder class for convenient dialog construction
        _builder = new AlertDialog.Builder(getActivity(), ThemeHelper.GetDialogTheme(getActivity()));

        _datePickerFrom = layout.findViewById(R.id.datePickerFrom);
        _datePickerTo = layout.findViewById(R.id.datePickerTo);
        _textViewSelectedDateFrom = layout.findViewById(R.id.textViewSelectedDateFrom);
        _textViewSelectedDateTo = layout.findViewById(R.id.textViewSelectedDateTo);

        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), ThemeHelper.GetDialogTheme(getActivity()))
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null) //Set to null. We override the onclick
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // Set on the field rather than a local because the change listeners and the OK check use
        // these fields.
        if(this._dateFrom == null)
            this._dateFrom = Calendar.getInstance();

        _datePickerFrom.init(
                this._dateFrom.get(Calendar.YEAR),
                this._dateFrom.get(Calendar.MONTH),
                this._dateFrom.get(Calendar.DAY_OF_MONTH),
                dateFromChangedListener
        );

        if(this._dateTo == null) {
            final Calendar dateTo = Calendar.getInstance();
            // Calendar.add clamps the day, so from the 31st of a month followed by a 30-day month
            // the end defaults to the 30th.
            dateTo.add(Calendar.MONTH, 1);
            this._dateTo = dateTo;
        }

        _datePickerTo.init(
                this._dateTo.get(Calendar.YEAR),
                this._dateTo.get(Calendar.MONTH),
                this._dateTo.get(Calendar.DAY_OF_MONTH),
                dateToChangedListener
        );

        // AlertDialog.getButton returns the buttons only once the dialog is shown, which is why
        // the handlers are attached here.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Replacing the button's own listener keeps the dialog open on invalid input; a
                // DialogInterface listener would dismiss it anyway.
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        //Check if end date is after start date
                        if(_dateTo.before(_dateFrom))
                        {
                            Toast.makeText(
                                    getActivity(),
                                    getString(R.string.end_date_after_start_date),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }
                        //Now apply dates
                        _dateRangePickerListener.onDateRangeSelected(_dateFrom, _dateTo);
                        alertDialog.dismiss();
                    }
                });

                final Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });

            }
        });

        return alertDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A BillListFragment found by tag is preferred over the activity and is cast without a
        // check.
        BillListFragment f = (BillListFragment) getFragmentManager().findFragmentByTag("BillListFragment");
        if (f != null) {
            this.setDateRangePickerListener((IDateRangePickerListener) f);
        }
        else if(activity instanceof IDateRangePickerListener ){
            this.setDateRangePickerListener((IDateRangePickerListener) activity);
        }
        else {
            throw new ClassCastException(activity.toString()
                    + " must implement DateRangePickerDialog.IDateRangePickerListener");
        }
    }

    private DatePicker.OnDateChangedListener dateFromChangedListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // set changes only the date fields and keeps the time of day the Calendar already had.
            _dateFrom.set(year, monthOfYear, dayOfMonth);
        }
    };

    private DatePicker.OnDateChangedListener dateToChangedListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            _dateTo.set(year, monthOfYear, dayOfMonth);
        }
    };
}
