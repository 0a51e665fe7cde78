/*
 * Edits a notification day count, or turns notification off. newInstance stores the days under
 * "NotificationDays". onCreateDialog shows the count as underlined text that opens a number picker
 * limited to 0 to 200, and the picker's result arrives in onDialogNumberSet. On OK the listener
 * gets the chosen days while the switch is on, or -1 while it is off. onAttach finds that
 * listener, the fragment tagged "BillFragment", before onCreateDialog runs.
 */
package com.aa3.easybillsreminder.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.aa3.easybillsreminder.BillFragment;
import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.support.ThemeHelper;
import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;

import java.math.BigDecimal;
import java.math.BigInteger;

public class NotificationDialog  extends AppCompatDialogFragment implements NumberPickerDialogFragment.NumberPickerDialogHandlerV2
{
    private Switch _switchNotification;
    private TextView _textViewCountValue;
    private TextView _textViewCount;
    /**
     * Days shown in the dialog and reported on OK while the switch is on; never negative once
     * onCreateDialog has run.
     */
    private int _notificationDays;

    @Override
    public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber)
    {
        // Only the integer part of the picked number is used, underlined like the initial text.
        // Example: picking 7 shows 7 and sets the days to 7.
        SpannableString spantext = new SpannableString(number.toString());
        spantext.setSpan(new UnderlineSpan(), 0, spantext.length(), 0);
        _textViewCountValue.setText(spantext);
        // intValue cannot overflow here because the picker caps entries at 200.
        _notificationDays = number.intValue();
    }

    public interface INotificationListener
    {
        void onNotificationSelected(int days);
    }

    /**
     * Filled in onAttach, which the fragment lifecycle runs before onCreateDialog.
     */
    private INotificationListener _notificationListener = null;

    /**
     * The new dialog it returns, not the instance it is called on, carries the arguments; no
     * listener is set here, because onAttach supplies it.
     */
    public NotificationDialog newInstance(int days)
    {
        NotificationDialog notificationDialog = new NotificationDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("NotificationDays", days );
        notificationDialog.setArguments(bundle);

        return  notificationDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        _notificationDays = getArguments().getInt("NotificationDays");
        super.onCreateDialog(savedInstanceState);

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_notification_days, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), ThemeHelper.GetDialogTheme(getActivity()))
                .setView(dialogView)
                .setTitle(R.string.bill_notification)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // The count label is kept only so the switch can enable or disable it together with the
        // value.
        _textViewCount = (TextView) dialogView .findViewById(R.id.textViewCount);
        _textViewCountValue = dialogView.findViewById(R.id.textViewCountValue);
        // Negative stored days (-1, no notification) are shown and kept as 1, so the field never
        // starts at an unusable count. A stored 0 (on the due date) stays 0.
        if(_notificationDays < 0)
        {
            _notificationDays = 1;
        }
        SpannableString content = new SpannableString(Integer.toString(_notificationDays));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        _textViewCountValue.setText(content);

        // Clicking the value opens the picker; its result comes back through onDialogNumberSet,
        // not through this listener.
        _textViewCountValue.setClickable(true);
        _textViewCountValue.setOnClickListener(v ->
        {
            int style = ThemeHelper.GetNumberPickerDialogStyle(getContext());
            NumberPickerBuilder npb = new NumberPickerBuilder();
            // The picker runs in the activity's fragment manager and reports to this dialog;
            // hiding the plus/minus and decimal keys, with bounds 0 and 200, allows only whole
            // counts in that range.
            npb.setFragmentManager(getActivity().getSupportFragmentManager())
                    .setStyleResId(style)
                    .addNumberPickerDialogHandler(NotificationDialog.this)
                    .setPlusMinusVisibility(View.INVISIBLE)
                    .setDecimalVisibility(View.INVISIBLE)
                    .setMinNumber(BigDecimal.valueOf(0))
                    .setMaxNumber(BigDecimal.valueOf(200));
            npb.show();
        });

        _switchNotification = (Switch) dialogView.findViewById(R.id.switchNotification);

        // getButton works only once the dialog is shown, and replacing the handlers keeps the
        // dialog open until dismiss is called.
        alertDialog.setOnShowListener(dialogInterface ->
        {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
            {
                // Example: switch on with 5 shown reports 5; switch off reports -1 whatever count
                // is shown.
                if(_switchNotification.isChecked())
                {
                    _notificationListener.onNotificationSelected(_notificationDays);
                }
                else
                {
                    _notificationListener.onNotificationSelected(-1);
                }

                alertDialog.dismiss();
            });

            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> alertDialog.dismiss());

        });

        // The count label and value are enabled only while the switch is on. The switch starts
        // from the stored days, off for -1, so OK without changes keeps them.
        _switchNotification.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            _textViewCount.setEnabled(isChecked);
            _textViewCountValue.setEnabled(isChecked);
        });
        // Reads the argument again because _notificationDays may already have been raised from -1
        // to 1. It is set after the listener, so a change of state here also sets whether the
        // labels are enabled.
        _switchNotification.setChecked(getArguments().getInt("NotificationDays") >= 0);

        return alertDialog;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        FragmentManager fm = getFragmentManager();
        BillFragment billFragment = (BillFragment)fm.findFragmentByTag("BillFragment");
        // The listener is found only by the tag "BillFragment" and cast to BillFragment, so that
        // fragment must be in the same fragment manager; if it is not found, a ClassCastException
        // is thrown.
        if(billFragment == null)
        {
            throw new ClassCastException(activity.toString() + " must implement NotificationDialog.INotificationListener");
        }
        else
        {
            _notificationListener = billFragment;
        }
    }
}
