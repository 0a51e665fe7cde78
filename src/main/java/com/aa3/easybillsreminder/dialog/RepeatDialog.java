/*
 * Shows a dialog for editing how a bill repeats and hands the result to a listener. The bill
 * arrives as a serialized argument. Its existing repetition is edited, or defaults are used when
 * it has none: every 1 month, 1 time, with the due date as last update. Number and date pickers
 * call back into this class and update the shared fields and labels. The OK handler copies the
 * spinner and toggle state into the repetition, validates it, and only then notifies the listener
 * and closes.
 */
package com.aa3.easybillsreminder.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.model.Bill;
import com.aa3.easybillsreminder.model.RepeatedBill;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.aa3.easybillsreminder.support.ThemeHelper;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Both picker callbacks land on this fragment, so it keeps the picker results in its own fields.
 */
public class RepeatDialog extends AppCompatDialogFragment implements CalendarDatePickerDialogFragment.OnDateSetListener, NumberPickerDialogFragment.NumberPickerDialogHandlerV2 {
    public interface IRepeatListener {
        void onRepeatSelected(RepeatedBill bill);
    }

    /**
     * The ordinal is passed to the number picker as its reference and mapped back in
     * onDialogNumberSet to tell which label and field the number belongs to.
     */
    private enum REFERENCE {
        FREQUENCY,
        X_TIMES
    }

    // -- Private members -- //
    private Bill _bill;
    /**
     * This is either the bill's own repetition object or a new one with defaults. Picker results
     * are written into it right away, and the OK handler fills in the rest.
     */
    private RepeatedBill _repeatedBill;
    /**
     * Starts as one month after the due date. A saved end date replaces it when the repetition
     * ends on a date, and a picked date replaces it again.
     */
    private Calendar _endDate;

    private Switch _switchRepeat;
    private TextView _textViewEvery;
    private TextView _textViewFrequencyValue;
    private Spinner _spinnerPeriod;
    private FlowLayout _linearLayoutWeeklyOn;
    /**
     * Filled in Sunday-to-Saturday order, so index i matches both repeat_weekly_values[i] and
     * Calendar.DAY_OF_WEEK - 1.
     */
    private ArrayList<ToggleButton> _toggleButtons = new ArrayList<ToggleButton>(7);
    private Spinner _spinnerUntil;
    private TextView _textViewEndDateValue;
    private TextView _textViewTimesValue;
    private TextView _textViewTimes;
    private LinearLayout _linearLayoutEndTimes;

    /**
     * Called on OK with the edited repetition, or with null when repeating is switched off. It
     * must be set before OK is pressed.
     */
    private IRepeatListener _repeatListener = null;

    // -- Constructors -- //

    public RepeatDialog() {
    }

    public void setRepeatListener(IRepeatListener repeatListener) {
        this._repeatListener = repeatListener;
    }

    /**
     * A dialog that Android recreates has no listener set. It is then the bill form tagged
     * "BillFragment", as for NotificationDialog.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (_repeatListener == null)
            _repeatListener = (IRepeatListener) getFragmentManager().findFragmentByTag("BillFragment");
    }


    /**
     * Builds a separate fragment whose only state is the bill argument. This instance's fields,
     * including its listener, are not carried over, so the listener must be set on the returned
     * fragment.
     */
    public RepeatDialog newInstance(Bill bill) {
        RepeatDialog frag = new RepeatDialog();
        Bundle args = new Bundle();
        args.putSerializable("Bill", bill);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Requires an argument bundle holding the bill under "Bill", as newInstance stores it.
        // Without it, this line fails.
        _bill = (Bill) getArguments().getSerializable("Bill");

        if (_bill.getRepeatedBill() != null)
            _repeatedBill = _bill.getRepeatedBill();
        else {
            // Set default values
            _repeatedBill = new RepeatedBill();
            _repeatedBill.setRepeatFrequency(1);
            _repeatedBill.setRepeatPeriod(RepeatedBill.REPEAT_PERIOD.MONTH);
            _repeatedBill.setRepeatEndTimes(1);
            _repeatedBill.setLastUpdateDate(_bill.getDueDate());
        }

        // Get the layout inflater
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_repeat, null);
        // The buttons get null listeners here. Their real handlers are attached once the dialog is
        // shown, so an invalid entry can keep the dialog open instead of closing it automatically.
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        _textViewEvery = dialogView.findViewById(R.id.textViewEvery);
        _textViewFrequencyValue = dialogView.findViewById(R.id.textViewFrequencyValue);
        _textViewFrequencyValue.setClickable(true);
        _textViewFrequencyValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Limits the frequency to whole numbers from 1 to 200, with no sign or decimal
                // controls. The FREQUENCY reference routes the result to the frequency label.
                com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder npb = new NumberPickerBuilder()
                        .setFragmentManager(getActivity().getSupportFragmentManager())
                        .setStyleResId(ThemeHelper.GetNumberPickerDialogStyle(getContext()))
                        .addNumberPickerDialogHandler(RepeatDialog.this)
                        .setReference(REFERENCE.FREQUENCY.ordinal())
                        .setPlusMinusVisibility(View.INVISIBLE)
                        .setDecimalVisibility(View.INVISIBLE)
                        .setMinNumber(BigDecimal.valueOf(1))
                        .setMaxNumber(BigDecimal.valueOf(200));
                npb.show();
            }
        });
        _spinnerPeriod = dialogView.findViewById(R.id.spinnerPeriod);
        _linearLayoutWeeklyOn = dialogView.findViewById(R.id.linearLayoutWeeklyOn);
        _toggleButtons.add((ToggleButton) dialogView.findViewById(R.id.toggleButtonSunday));
        _toggleButtons.add((ToggleButton) dialogView.findViewById(R.id.toggleButtonMonday));
        _toggleButtons.add((ToggleButton) dialogView.findViewById(R.id.toggleButtonTuesday));
        _toggleButtons.add((ToggleButton) dialogView.findViewById(R.id.toggleButtonWednesday));
        _toggleButtons.add((ToggleButton) dialogView.findViewById(R.id.toggleButtonThursday));
        _toggleButtons.add((ToggleButton) dialogView.findViewById(R.id.toggleButtonFriday));
        _toggleButtons.add((ToggleButton) dialogView.findViewById(R.id.toggleButtonSaturday));
        _spinnerUntil = dialogView.findViewById(R.id.spinnerUntil);
        _textViewEndDateValue = dialogView.findViewById(R.id.textViewEndDateValue);
        _linearLayoutEndTimes = dialogView.findViewById(R.id.linearLayoutEndTimes);
        _textViewTimesValue = dialogView.findViewById(R.id.textViewTimesValue);
        _textViewTimes = dialogView.findViewById(R.id.textViewTimes);
        _textViewTimesValue.setClickable(true);
        _textViewTimesValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same picker and limits as the frequency, but the X_TIMES reference routes the
                // result to the repeat count.
                com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder npb = new NumberPickerBuilder()
                        .setFragmentManager(getActivity().getSupportFragmentManager())
                        .setStyleResId(ThemeHelper.GetNumberPickerDialogStyle(getContext()))
                        .addNumberPickerDialogHandler(RepeatDialog.this)
                        .setReference(REFERENCE.X_TIMES.ordinal())
                        .setPlusMinusVisibility(View.INVISIBLE)
                        .setDecimalVisibility(View.INVISIBLE)
                        .setMinNumber(BigDecimal.valueOf(1))
                        .setMaxNumber(BigDecimal.valueOf(200));
                npb.show();
            }
        });
        _switchRepeat = dialogView.findViewById(R.id.switchRepeat);
        // The dialog's buttons can only be looked up after it is shown, so their click handlers
        // are installed here.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (_switchRepeat.isChecked()) {
                            // The spinner position is used directly as a REPEAT_PERIOD ordinal.
                            // The spinner's entries must therefore stay in the enum's order.
                            _repeatedBill.setRepeatPeriod(RepeatedBill.REPEAT_PERIOD.values()[_spinnerPeriod.getSelectedItemPosition()]);
                            if (_repeatedBill.getRepeatPeriod() == RepeatedBill.REPEAT_PERIOD.WEEK) {
                                // Each checked day ORs in the flag stored at its index in
                                // repeat_weekly_values. The mask is stored only for weekly
                                // repetition, and other periods store 0.
                                int selectedToggleButtons = 0;
                                for (int i = 0; i < _toggleButtons.size(); i++) {
                                    if (_toggleButtons.get(i).isChecked())
                                        selectedToggleButtons |= EasyConstants.repeat_weekly_values[i];
                                }
                                _repeatedBill.setRepeatOn(selectedToggleButtons);
                            } else
                                _repeatedBill.setRepeatOn(0);
                            // The until spinner position is likewise used as a REPEAT_UNTIL
                            // ordinal.
                            _repeatedBill.setRepeatUntil(RepeatedBill.REPEAT_UNTIL.values()[_spinnerUntil.getSelectedItemPosition()]);
                            // The end date is kept only when repetition ends on a date. Otherwise
                            // it is cleared, even if one was picked.
                            _repeatedBill.setEndDate(_repeatedBill.getRepeatUntil() == RepeatedBill.REPEAT_UNTIL.END_DATE ? _endDate : null);
                            // The repeat count is kept only for "X times" and is zeroed otherwise.
                            if (_repeatedBill.getRepeatUntil() != RepeatedBill.REPEAT_UNTIL.X_TIMES) {
                                _repeatedBill.setRepeatEndTimes(0);
                            } else if (_repeatedBill.getRepeatEndTimes() < 1) {
                                // A stored count of 0 is shown as 1, so 1 is the count taken.
                                _repeatedBill.setRepeatEndTimes(1);
                            }
                            // When validation fails, a toast is shown and the dialog stays open,
                            // but the fields above have already been written into _repeatedBill.
                            if (isValid()) {
                                _repeatListener.onRepeatSelected(_repeatedBill);
                                alertDialog.dismiss();
                            }
                        } else {
                            // User has removed a repetition
                            _repeatListener.onRepeatSelected(null);
                            alertDialog.dismiss();
                        }
                    }
                });
                // Cancel only closes the dialog. Values already set through the pickers stay in
                // _repeatedBill.
                Button n = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                n.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
            }
        });
        // Enables or disables every repeat control together. The listener runs only when the
        // switch changes, not for its initial state.
        _switchRepeat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            _textViewEvery.setEnabled(isChecked);
            _textViewFrequencyValue.setEnabled(isChecked);
            _spinnerPeriod.setEnabled(isChecked);
            for (int i = 0; i < _toggleButtons.size(); i++)
                _toggleButtons.get(i).setEnabled(isChecked);
            _spinnerUntil.setEnabled(isChecked);
            _textViewEndDateValue.setEnabled(isChecked);
            _textViewTimesValue.setEnabled(isChecked);
            _textViewTimes.setEnabled(isChecked);
        });
        _textViewEndDateValue.setClickable(true);
        _textViewEndDateValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get a date to display
                Calendar date = _endDate;
                // This is the end date shown: the one last picked, else the saved end date or one
                // month after the due date. The saved end date is only a fallback.
                if (date == null && _repeatedBill != null && _repeatedBill.getEndDate() != null)
                    date = _repeatedBill.getEndDate();
                // Calendar.MONTH is 0-based, and that value is passed on as the preselected month.
                CalendarDatePickerDialogFragment datePickerDialog = new CalendarDatePickerDialogFragment();
                datePickerDialog.setOnDateSetListener(RepeatDialog.this);
                datePickerDialog.setPreselectedDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.setThemeCustom(ThemeHelper.GetDatePickerDialogStyle(getContext()));
                // Shown with the child fragment manager, so the picked date comes back through
                // onDateSet on this fragment.
                datePickerDialog.show(getChildFragmentManager(), "fragment_date_picker");
            }
        });
        // Shows or hides the weekday row whenever the period changes, including the selection made
        // during setup below.
        _spinnerPeriod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                DisplayOnSection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Switches between no end field, the end date label, and the count row.
        _spinnerUntil.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                DisplayUntilSection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Default end date: the due date plus one month, using the current time zone. For a due
        // date of January 31, Calendar.add clamps the result to the last day of February.
        Calendar tmp = Calendar.getInstance();
        tmp.setTime(_bill.getDueDate().getTime());
        tmp.add(Calendar.MONTH, 1);
        _endDate = tmp;

        // A stored frequency of 0 or less is shown as 1.
        SpannableString content = new SpannableString(Integer.toString(_repeatedBill.getRepeatFrequency() > 0 ? _repeatedBill.getRepeatFrequency() : 1));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        _textViewFrequencyValue.setText(content);
        // Selecting the saved period also fires the period listener, so the weekday row's
        // visibility follows the restored value.
        _spinnerPeriod.setSelection(_repeatedBill.getRepeatPeriod().ordinal());

        content = new SpannableString(Integer.toString(_repeatedBill.getRepeatEndTimes() > 0 ? _repeatedBill.getRepeatEndTimes() : 1));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        _textViewTimesValue.setText(content);

        // Saved weekdays and until settings are restored only when the bill already has a
        // repetition.
        if (_bill.getRepeatedBill() != null) {
            if ((_repeatedBill.getRepeatOn() > 0) && (_repeatedBill.getRepeatPeriod() == RepeatedBill.REPEAT_PERIOD.WEEK)) {
                for (int i = 0; i < _toggleButtons.size(); i++)
                    _toggleButtons.get(i).setChecked((_repeatedBill.getRepeatOn() & EasyConstants.repeat_weekly_values[i]) != 0);
            }else {
                // Select the current day by default
                Calendar cal = Calendar.getInstance();
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives the
                // toggle index. For example, Wednesday = 4 checks toggle 3.
                _toggleButtons.get(cal.get(Calendar.DAY_OF_WEEK) - 1).setChecked(true);
            }

            _spinnerUntil.setSelection(_repeatedBill.getRepeatUntil().ordinal());
            // A saved end date replaces the one-month default only when the repetition ends on a
            // date.
            if (_repeatedBill.getRepeatUntil() == RepeatedBill.REPEAT_UNTIL.END_DATE)
                _endDate = _repeatedBill.getEndDate();
        }else{
            // Select the current day by default
            Calendar cal = Calendar.getInstance();
            _toggleButtons.get(cal.get(Calendar.DAY_OF_WEEK) - 1).setChecked(true);
        }
        // Shows whichever end date the steps above left in _endDate.
        content = new SpannableString(EasyBillsHelper.GetDisplayDate(_endDate.getTime(), getContext()));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        _textViewEndDateValue.setText(content);
        return alertDialog;
    }

    // -- Private methods -- //
    private void DisplayOnSection(int selectedItem) {
        // Only position 1 shows the weekday row. Positions 0, 2 and 3 hide it, and any other
        // position leaves it as it is.
        switch (selectedItem) {
            case 0:
                _linearLayoutWeeklyOn.setVisibility(View.GONE);
                break;
            case 1:
                _linearLayoutWeeklyOn.setVisibility(View.VISIBLE);
                break;
            case 2:
                _linearLayoutWeeklyOn.setVisibility(View.GONE);
                break;
            case 3:
                _linearLayoutWeeklyOn.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Position 0 hides both end fields, 1 shows the end date, and 2 shows the count. Any other
     * position changes nothing.
     */
    private void DisplayUntilSection(int selectedItem) {
        switch (selectedItem) {
            case 0:
                _textViewEndDateValue.setVisibility(View.GONE);
                _linearLayoutEndTimes.setVisibility(View.GONE);
                break;
            case 1: // End at a date
                _textViewEndDateValue.setVisibility(View.VISIBLE);
                _linearLayoutEndTimes.setVisibility(View.GONE);
                break;
            case 2: // End after a number of times
                _textViewEndDateValue.setVisibility(View.GONE);
                _linearLayoutEndTimes.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Runs the checks in order, and the first one that fails shows its toast and returns false.
     * Before the call, the OK handler has already copied the period, weekdays, until value and
     * count into _repeatedBill.
     */
    private boolean isValid() {
        // Date.after is strict, so an end date equal to the due date passes, and only an end date
        // before the due date is rejected.
        if ((_repeatedBill.getRepeatUntil() == RepeatedBill.REPEAT_UNTIL.END_DATE) && (_bill.getDueDate().after(_endDate))) {
            Toast.makeText(getActivity().getApplicationContext(),
                    String.format(getResources().getText(R.string.end_date_after_due_date).toString()),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        // A weekly repetition with no day toggled is rejected.
        if ((_repeatedBill.getRepeatPeriod() == RepeatedBill.REPEAT_PERIOD.WEEK) && (_repeatedBill.getRepeatOn() == 0)) {
            Toast.makeText(getActivity().getApplicationContext(),
                    String.format(getResources().getText(R.string.one_day_should_be_selected).toString()),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if (_repeatedBill.getRepeatFrequency() < 1) {
            Toast.makeText(getActivity().getApplicationContext(),
                    String.format(getResources().getText(R.string.invalid_frequency).toString()),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        // The OK handler has already raised a count of 0 to 1, so this check catches only values
        // that slipped past it.
        if ((_repeatedBill.getRepeatUntil() == RepeatedBill.REPEAT_UNTIL.X_TIMES) && (_repeatedBill.getRepeatEndTimes() < 1)) {
            Toast.makeText(getActivity().getApplicationContext(),
                    String.format(getResources().getText(R.string.invalid_x_times).toString()),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
        // Maps the picker reference back to the enum. Any reference other than FREQUENCY is
        // treated as the repeat count.
        if (REFERENCE.values()[reference] == REFERENCE.FREQUENCY) {
            SpannableString content = new SpannableString(number.toString());
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            _textViewFrequencyValue.setText(content);
            // The picker limits the value to 1 to 200, so intValue cannot overflow. The value is
            // stored even if the dialog is later cancelled.
            _repeatedBill.setRepeatFrequency(number.intValue());
        } else {
            SpannableString content = new SpannableString(number.toString());
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            _textViewTimesValue.setText(content);
            _repeatedBill.setRepeatEndTimes(number.intValue());
        }
    }

    @Override
    public void onDateSet(com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
        // Starts from the current moment and replaces only the year, month and day. The picked end
        // date therefore carries the current time of day, and the check in isValid compares
        // against that time.
        Calendar tmp = Calendar.getInstance();
        tmp.set(Calendar.YEAR, year);
        tmp.set(Calendar.MONTH, monthOfYear);
        tmp.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // The picked date takes priority when the date picker is reopened, and it is what OK
        // stores for a date end.
        _endDate = tmp;
        SpannableString content = new SpannableString(EasyBillsHelper.GetDisplayDate(_endDate.getTime(), getContext()));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        _textViewEndDateValue.setText(content);
    }
}
