/*
 * Displays a date picker in a dialog whose title comes from the arguments bundle and whose
 * starting date comes from SetDate or, when none is given, from the current date. A label under
 * the picker is refreshed with the full formatted date every time the picker changes. When the
 * user presses OK, the date currently shown in the picker is turned into a string by
 * EasyBillsHelper.GetDate and handed to the listener. onAttach picks that listener from a
 * RepeatDialog fragment first, then a BillFragment, then the activity.
 */
package com.aa3.easybillsreminder.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.aa3.easybillsreminder.BillFragment;
import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.ThemeHelper;

import java.util.Calendar;

public class DatePickerDialog extends AppCompatDialogFragment {

    private IDatePickerListener _datePickerListener = null;
    /**
     * Optional starting date; it is only read, never updated when the picker changes.
     */
    private Calendar _date;

    AlertDialog.Builder _builder;
    DatePicker _duedatePicker;
    TextView _textViewSelectedDate;

    public void SetDate(Calendar date) {
        this._date = date;
    }

    public interface IDatePickerListener {
        void onDateSelected(String date);
    }

    /**
     * Returns a separate fragment with only the title in its arguments; the date must be set with
     * SetDate on the returned instance.
     */
    public DatePickerDialog newInstance(String title){
        DatePickerDialog f = new DatePickerDialog();

        // Supply the title as an argument.
        Bundle args = new Bundle();
        args.putString("Title", title);
        f.setArguments(args);

        return f;
    }

    public void setDatePickerListener(IDatePickerListener datePickerListener) {
        this._datePickerListener = datePickerListener;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        String title = getArguments().getString("Title");
        LayoutInflater inflater = getActivity().getLayoutInflater();
        //Inflate and set the layout for the dialog
        //Pass null as the parent view because its going in the dialog layout
        final View layout = inflater.inflate(R.layout.dialog_date_picker, null);
        //Use the Builder class for convenient dialog construction
        _builder = new AlertDialog.Builder(getActivity(), ThemeHelper.GetDialogTheme(getActivity()));

        _builder.setView(layout);

        _duedatePicker = layout.findViewById(R.id.duedatePicker);
        _textViewSelectedDate = layout.findViewById(R.id.textViewSelectedDate);

        //Add action buttons
        _builder.setTitle(title)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reads the picker at click time, so the result reflects the user's last
                        // choice rather than _date.
                        _datePickerListener.onDateSelected(EasyBillsHelper.GetDate(_duedatePicker));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DatePickerDialog.this.getDialog().cancel();
                    }
                });
        // Falls back to today in a local variable, leaving _date null.
        Calendar date = this._date;
        if(date == null)
            date = Calendar.getInstance();

        // Calendar.MONTH is zero-based like DatePicker's month argument, so the value passes
        // through unchanged; the listener keeps the label in sync.
        _duedatePicker.init(
                date.get(Calendar.YEAR),
                date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH),
                dateChangedListener
        );

        _textViewSelectedDate.setText(
                String.format(
                        getString(R.string.selected_date),
                        EasyBillsHelper.GetFullDate(date.getTime(), getActivity())));

        return _builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Lookup order matters: an open RepeatDialog wins over a BillFragment, which wins over the
        // activity; a tagged fragment that does not implement IDatePickerListener fails with a
        // ClassCastException at the cast.
        RepeatDialog f = (RepeatDialog) getFragmentManager().findFragmentByTag("RepeatDialog");
        if(f != null) {
            this.setDatePickerListener((IDatePickerListener)f);
        } else {
            BillFragment billFragment = (BillFragment) getFragmentManager().findFragmentByTag("BillFragment");
            if (billFragment != null) {
                this.setDatePickerListener((IDatePickerListener) billFragment);
            } else if (activity instanceof IDatePickerListener) {
                this.setDatePickerListener((IDatePickerListener) activity);
            } else {
                throw new ClassCastException(activity.toString()
                        + " must implement DatePickerDialog.IDatePickerListener");
            }
        }
    }

    private DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // A fresh Calendar keeps the current time of day and only the date is replaced; it is
            // used solely for the label text.
            final Calendar cal = Calendar.getInstance();
            cal.set(year, monthOfYear, dayOfMonth);
            _textViewSelectedDate.setText(
                    String.format(
                            getString(R.string.selected_date),
                            EasyBillsHelper.GetFullDate(cal.getTime(), getActivity())));
        }
    };
}
