/*
 * Shows and edits one bill on a form and keeps every change in a single working Bill that GetBill
 * returns to the host. onCreateView takes the bill from the activity intent, or builds a new one
 * from defaults, then fills the views and wires click handlers that open the picker and dialog
 * fragments. Those dialogs report back through the listener methods below, and each listener
 * writes into _bill and refreshes only its own text view. Attachment results come back through
 * onActivityResult and rebuild the grid adapter. Status decides which fields stay editable, and
 * auto-pay and a preference decide whether the notification row shows.
 */
package com.aa3.easybillsreminder;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.aa3.easybillsreminder.adapter.AttachmentAdapter;
import com.aa3.easybillsreminder.dialog.CategoryListDialog;
import com.aa3.easybillsreminder.dialog.NotificationDialog;
import com.aa3.easybillsreminder.dialog.RepeatDialog;
import com.aa3.easybillsreminder.model.BaseAttachment;
import com.aa3.easybillsreminder.model.Bill;
import com.aa3.easybillsreminder.model.Category;
import com.aa3.easybillsreminder.model.Payment;
import com.aa3.easybillsreminder.model.RepeatedBill;
import com.aa3.easybillsreminder.support.DynamicGridView;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.aa3.easybillsreminder.support.ThemeHelper;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;

/**
 * Acts as the listener for every picker and dialog it opens, so all edits come back to this one
 * instance.
 */
public class BillFragment extends BaseFragment implements CalendarDatePickerDialogFragment.OnDateSetListener, RepeatDialog.IRepeatListener,
        NumberPickerDialogFragment.NumberPickerDialogHandlerV2, CategoryListDialog.ICategoryListListener, AttachmentAdapter.IAttachmentActionsListener,
        NotificationDialog.INotificationListener {
    private EditText _editTextName;
    private EditText _editTextNote;
    private TextView _textViewAmountValue;
    private TextView _textViewDueDateValue;
    private TextView _textViewNotificationValue;
    private TextView _textViewRepeatValue;
    private TextView _textViewCategoryValue;
    private LinearLayout _linearLayoutNotification;
    private LinearLayout _linearLayoutDueDate;
    private LinearLayout _linearLayoutRepeat;
    /**
     * The working bill that all callbacks change, either the bill passed in to edit or a new one.
     */
    private Bill _bill;
    private ImageView _imageViewCategory;
    private SwitchCompat _switchAutoPay;
    private DynamicGridView _gridViewAttachments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_bill, container, false);
        _editTextName = view.findViewById(R.id.editTextName);
        _editTextNote = view.findViewById(R.id.editTextNote);
        _textViewAmountValue = view.findViewById(R.id.textViewAmountValue);
        RadioGroup radioGroup = view.findViewById(R.id.radioGroupBillType);
        RadioButton radioButtonRecievable = view.findViewById(R.id.radioButtonReceivable);
        RadioButton radioButtonPayable = view.findViewById(R.id.radioButtonPayable);
        _textViewDueDateValue = view.findViewById(R.id.textViewDueDateValue);
        _textViewNotificationValue = view.findViewById(R.id.textViewNotificationValue);
        _textViewRepeatValue = view.findViewById(R.id.textViewRepeatValue);
        _textViewCategoryValue = view.findViewById(R.id.textViewCategoryValue);
        _imageViewCategory = view.findViewById(R.id.imageViewCategory);
        TextView textViewPaymentsDate = view.findViewById(R.id.textViewPaymentDate);
        TextView textViewPaymentAmount = view.findViewById(R.id.textViewPaymentAmount);
        TextView textViewAmountDue = view.findViewById(R.id.textViewAmountDue);
        TextView textViewAmountDueValue = view.findViewById(R.id.textViewAmountDueValue);
        _switchAutoPay = view.findViewById(R.id.switchAutoPay);
        ImageView imageViewHelp = view.findViewById(R.id.imageViewHelp);
        ImageView imageViewBillTypeHelp = view.findViewById(R.id.imageViewBillTypeHelp);

        _gridViewAttachments = view.findViewById(R.id.gridViewAttachments);

        imageViewBillTypeHelp.setClickable(true);
        imageViewBillTypeHelp.setOnClickListener((v) -> EasyBillsHelper.DisplayMessage(v.getContext(),
                R.string.information, R.string.bill_type_message));
        imageViewHelp.setClickable(true);
        imageViewHelp.setOnClickListener((v) -> EasyBillsHelper.DisplayMessage(v.getContext(),
                R.string.information, R.string.auto_pay_help_message));

        // The "Bill" extra decides the mode: when it is present the form edits that bill, and when
        // it is absent a new bill is built in the else branch.
        _bill = (Bill) this.getActivity().getIntent().getSerializableExtra("Bill");
        if (_bill != null) { //edit existing bill
            _editTextName.setText(_bill.getName());
            _editTextNote.setText(_bill.getNote());
            _switchAutoPay.setChecked(_bill.getAutoPay());
            _textViewDueDateValue.setText(_bill.getDueDate() != null ?
                    EasyBillsHelper.GetDisplayDate(_bill.getDueDate().getTime(), getActivity()) :
                    getResources().getText(R.string.none));

            // An edited bill needs a category here, because the icon and colour lookups below
            // index the constant arrays with its values.
            _textViewCategoryValue.setText(_bill.getCategory().getName());

            _imageViewCategory.setImageResource(EasyConstants.CATEGORY_ICONS[_bill.getCategory().getIcon()]);
            EasyBillsHelper.SetCircleColor(getContext(), _imageViewCategory, true,
                    EasyConstants.CATEGORY_COLORS[_bill.getCategory().getColor()]);

            //bill attachments
            refreshAttachmentsGrid();

            LinearLayout linearLayoutPaymentsHistory = view.findViewById(R.id.linearLayoutPaymentsHistory);
            // Dates and amounts go into two text views side by side, one line per payment, so both
            // builders must receive the same number of line breaks.
            if (_bill.hasPayments()) {
                linearLayoutPaymentsHistory.setVisibility(View.VISIBLE);

                StringBuilder strDates = new StringBuilder();
                StringBuilder strAmounts = new StringBuilder();
                for (Payment p : _bill.GetPayments()) {
                    strDates.append(EasyBillsHelper.GetDisplayDate(p.getDate().getTime(), getActivity().getApplicationContext()));
                    strDates.append(System.getProperty("line.separator"));
                    strAmounts.append(EasyBillsHelper.DisplayDoubleWithCurrency(p.getAmount(), getActivity().getApplicationContext()));
                    strAmounts.append(System.getProperty("line.separator"));

                    // A note adds a line under the date, so the amounts column gets a blank line
                    // as well to keep the next payment level. For example, one payment noted
                    // "late" yields dates "d\n  Note: late\n" and amounts "$x\n\n".
                    if (!p.getNote().isEmpty()) {
                        strDates.append("  ");
                        strDates.append(getResources().getText(R.string.note_colon));
                        strDates.append(" ");
                        strDates.append(p.getNote());
                        strDates.append(System.getProperty("line.separator"));

                        strAmounts.append(System.getProperty("line.separator"));
                    }
                }
                textViewPaymentsDate.setText(strDates.toString());
                textViewPaymentAmount.setText(strAmounts.toString());

                // The amount due shows only for a partly paid bill, as amount minus paid amount.
                // For example, 100 with 40 paid shows 60, and any other status leaves both labels
                // empty.
                textViewAmountDue.setText(_bill.getStatus() == EasyConstants.BILL_STATUS.PARTIALLY_PAID.ordinal() ?
                        getResources().getText(R.string.amount_due) : "");
                textViewAmountDueValue.setText(_bill.getStatus() == EasyConstants.BILL_STATUS.PARTIALLY_PAID.ordinal() ?
                        EasyBillsHelper.DisplayDoubleWithCurrency(_bill.getAmount() - _bill.getPaidAmount(), getActivity().getApplicationContext()) : "");
            } else {
                linearLayoutPaymentsHistory.setVisibility(View.GONE);
            }
        } else {  //new bill
            _bill = new Bill();

            //get passed in selected date
            java.util.Calendar selectedDate = (java.util.Calendar) getActivity().getIntent().getSerializableExtra("selectedDate");
            // A "selectedDate" extra from the caller becomes the due date; without one the due
            // date is the current moment.
            if (selectedDate != null) {
                _bill.setDueDate(selectedDate);
            } else {
                java.util.Calendar today = Calendar.getInstance();
                _bill.setDueDate(today);
            }
            // The default category is picked from the type the new Bill was built with, before
            // setType below marks it payable.
            onCategoryItemSelected(_bill.getType() == EasyConstants.ENTITY_TYPE.PAYABLE.ordinal() ?
                    new Category(EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ID,
                            getActivity().getResources().getStringArray(R.array.sub_category)[0],
                            EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ICON,
                            EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_COLOR)
                    : new Category(EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_ID,
                    getActivity().getResources().getStringArray(R.array.sub_category)[35],
                    EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_ICON,
                    EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_COLOR));
            _textViewDueDateValue.setText(EasyBillsHelper.GetDisplayDate(_bill.getDueDate().getTime(), getActivity()));
            // The type is set after the category call above, so that call read the constructor's
            // type.
            _bill.setType(EasyConstants.ENTITY_TYPE.PAYABLE.ordinal());

            //set notification with default value
            _bill.setNotificationDays(Integer.parseInt(
                    EasyBillsHelper.GetSharedPreferencesString("defaultNotification",
                            "2",
                            getActivity())));
        }

        // Registered for new and stored bills, after the edit's setChecked above, so loading the
        // stored auto-pay state does not rewrite notification days. Turning auto-pay on sets days
        // to -1 (none) because the notification section is hidden for auto-pay bills. Turning it
        // off restores 0 (on due date) only when days is -1, so any other stored value is kept.
        _switchAutoPay.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                _bill.setNotificationDays(-1);
                _textViewNotificationValue.setText(getResources().getText(R.string.none));
            } else {
                if (_bill.getNotificationDays() == -1) {
                    _bill.setNotificationDays(0);
                    _textViewNotificationValue.setText(getResources().getText(R.string.on_due_date));
                }
            }
            _bill.setAutoPay(isChecked);
            ManageNotificationSectionDisplay();
        });

        // The amount label is filled for both modes from the bill's current amount.
        _textViewAmountValue.setText(EasyBillsHelper.DisplayDoubleWithCurrency(_bill.getAmount(), getActivity()));

        // The listener acts only when the checked button differs from the stored type. A real
        // switch stores the new type and resets the category to the matching "other" sub-category,
        // because a category of the old type would not fit.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (!((_bill.getType() == EasyConstants.ENTITY_TYPE.PAYABLE.ordinal() && checkedId == R.id.radioButtonPayable)
                    || (_bill.getType() == EasyConstants.ENTITY_TYPE.RECEIVABLE.ordinal() && checkedId == R.id.radioButtonReceivable))) {
                _bill.setType(checkedId == R.id.radioButtonReceivable ? EasyConstants.ENTITY_TYPE.RECEIVABLE.ordinal() : EasyConstants.ENTITY_TYPE.PAYABLE.ordinal());

                onCategoryItemSelected(checkedId == R.id.radioButtonPayable ?
                        new Category(EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ID,
                                getActivity().getResources().getStringArray(R.array.sub_category)[0],
                                EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ICON,
                                EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_COLOR)
                        : new Category(EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_ID,
                        getActivity().getResources().getStringArray(R.array.sub_category)[35],
                        EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_ICON,
                        EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_COLOR));
            }
        });

        // These calls come after the listener is registered, so they fire it. The guard above sees
        // the stored type already matches, so an edited bill keeps its category.
        radioButtonPayable.setChecked(_bill.getType() == EasyConstants.ENTITY_TYPE.PAYABLE.ordinal());
        radioButtonRecievable.setChecked(_bill.getType() == EasyConstants.ENTITY_TYPE.RECEIVABLE.ordinal());

        LinearLayout linearLayoutAmount = view.findViewById(R.id.linearLayoutAmount);
        linearLayoutAmount.setClickable(true);
        // Each tap builds a new number picker with the plus/minus control hidden; the value comes
        // back in onDialogNumberSet.
        linearLayoutAmount.setOnClickListener(v -> {
            NumberPickerBuilder npb = new NumberPickerBuilder();
            npb.setFragmentManager(getActivity().getSupportFragmentManager())
                    .setStyleResId(ThemeHelper.GetNumberPickerDialogStyle(getContext()))
                    .addNumberPickerDialogHandler(BillFragment.this).setPlusMinusVisibility(View.INVISIBLE);
            npb.show();
        });

        // Maps the stored days to a label: -1 shows none, 0 shows on due date, and any other n is
        // formatted, so 3 fills "3" into the days-before string.
        if (_bill.getNotificationDays() == -1)
            _textViewNotificationValue.setText(getResources().getText(R.string.none));
        else if (_bill.getNotificationDays() == 0)
            _textViewNotificationValue.setText(getResources().getText(R.string.on_due_date));
        else
            _textViewNotificationValue.setText
                    (String.format(getResources().getText(R.string.N_days_before_due_date).toString(),
                            Integer.toString(_bill.getNotificationDays())));

        _linearLayoutDueDate = view.findViewById(R.id.linearLayoutDueDate);
        _linearLayoutDueDate.setClickable(true);
        _linearLayoutDueDate.setOnClickListener(v -> {
            // The picker opens on the bill's current due date, and the chosen day comes back in
            // onDateSet.
            CalendarDatePickerDialogFragment cdp = new CalendarDatePickerDialogFragment().setOnDateSetListener(BillFragment.this)
                    .setPreselectedDate(_bill.getDueDate().get(java.util.Calendar.YEAR), _bill.getDueDate().get(java.util.Calendar.MONTH), _bill.getDueDate().get(java.util.Calendar.DAY_OF_MONTH));
            cdp.setThemeCustom(ThemeHelper.GetDatePickerDialogStyle(getContext()));
            cdp.show(getChildFragmentManager(), "fragment_date_picker");
        });

        _linearLayoutNotification = view.findViewById(R.id.linearLayoutNotification);
        _linearLayoutNotification.setClickable(true);
        _linearLayoutNotification.setOnClickListener(v -> {
            // The notification and repeat dialogs both need a due date, so a bill without one only
            // gets a toast.
            if (_bill.getDueDate() == null) {
                Toast.makeText(BillFragment.this.getActivity().getApplicationContext(),
                        getResources().getText(R.string.set_due_date_before_notification).toString(), Toast.LENGTH_SHORT).show();
            } else {
                new NotificationDialog().newInstance(_bill.getNotificationDays())
                        .show(BillFragment.this.getActivity().getSupportFragmentManager(), "NotificationDialog");
            }
        });

        LinearLayout linearLayoutCategory = view.findViewById(R.id.linearLayoutCategory);
        linearLayoutCategory.setClickable(true);
        // The bill's type ordinal indexes Category.CATEGORY_TYPE.values(), so the list is limited
        // to categories of the bill's type as long as both enums keep the same order.
        linearLayoutCategory.setOnClickListener(v -> new CategoryListDialog().newInstance(BillFragment.this,
                Category.CATEGORY_TYPE.values()[_bill.getType()], false)
                .show(BillFragment.this.getActivity().getSupportFragmentManager(), "CategoryListDialog"));

        _linearLayoutRepeat = view.findViewById(R.id.linearLayoutRepeat);
        _linearLayoutRepeat.setClickable(true);
        _linearLayoutRepeat.setOnClickListener(v -> {
            if (_bill.getDueDate() == null) {
                Toast.makeText(BillFragment.this.getActivity().getApplicationContext(),
                        getResources().getText(R.string.set_due_date_before_repeat).toString(), Toast.LENGTH_SHORT).show();
            } else {
                // The repeat dialog receives the whole bill, and its result arrives in
                // onRepeatSelected.
                RepeatDialog repeatDialog = new RepeatDialog().newInstance(_bill);
                repeatDialog.setRepeatListener(BillFragment.this);
                repeatDialog.show(BillFragment.this.getActivity().getSupportFragmentManager(), "RepeatDialog");
            }
        });

        // These run last because they read fields set above, such as _linearLayoutNotification,
        // _textViewRepeatValue and the layouts that EnableFields turns off.
        ManageNotificationSectionDisplay();
        DisplayInformation();

        EnableFields();
        return view;
    }

    /**
     * The notification row shows only when the "notificationsEnabled" preference (default true) is
     * on and the bill is not on auto-pay; both the switch listener and onCreateView call this
     * method.
     */
    private void ManageNotificationSectionDisplay() {
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("notificationsEnabled", true) &&
                !_bill.getAutoPay())
            _linearLayoutNotification.setVisibility(View.VISIBLE);
        else
            _linearLayoutNotification.setVisibility(View.GONE);
    }

    /**
     * The dialog callbacks have already written most fields into _bill, so only the typed name,
     * note and switch state are copied in here. The same instance is returned, not a copy.
     */
    Bill GetBill() {
        _bill.setName(_editTextName.getText().toString());
        _bill.setNote(_editTextNote.getText().toString());
        _bill.setAutoPay(_switchAutoPay.isChecked());

        return _bill;
    }

    /**
     * Builds the multi-line repeat summary: "every N periods" first, then a line for the repeat
     * day, then a line for the end rule. Without a repeat it shows none.
     */
    private void DisplayInformation() {
        StringBuilder strParsedRepeatedInfo;
        RepeatedBill repeatedBill = _bill.getRepeatedBill();
        String[] repeatedPeriod = getContext().getResources().getStringArray(R.array.repeat_period);
        String[] repeatedWeekDay = getContext().getResources().getStringArray(R.array.repeat_week_day);

        if (repeatedBill != null) {
            String strEveryNPeriods = String.format(
                    getResources().getText(R.string.EveryNN).toString(),
                    Integer.toString(repeatedBill.getRepeatFrequency()),
                    repeatedPeriod[repeatedBill.getRepeatPeriod().ordinal()]);
            strParsedRepeatedInfo = new StringBuilder(strEveryNPeriods);

            // Only WEEK and MONTH add a day line, and any other period goes straight to the end
            // rule.
            switch (repeatedBill.getRepeatPeriod()) {
                case WEEK:
                    strParsedRepeatedInfo.append("\n");
                    strParsedRepeatedInfo.append(getResources().getText(R.string.on));
                    // repeatOn works as a bit mask over seven days. Each day whose constant from
                    // repeat_weekly_values is set adds its name, so a mask holding entries 1 and 3
                    // appends those two names in index order.
                    for (int i = 0; i < 7; i++) {
                        if ((repeatedBill.getRepeatOn() & EasyConstants.repeat_weekly_values[i]) != 0) {
                            strParsedRepeatedInfo.append(" ");
                            strParsedRepeatedInfo.append(repeatedWeekDay[i]);
                        }
                    }
                    break;
                case MONTH:
                    // A repeatOn of 0 appends the due date's day of the month. Any other value
                    // appends Calendar's numeric DAY_OF_WEEK for the due date, which runs from 1
                    // for Sunday to 7 for Saturday.
                    if (repeatedBill.getRepeatOn() == 0) {
                        strParsedRepeatedInfo.append("\n");
                        strParsedRepeatedInfo.append(getResources().getText(R.string.on));
                        strParsedRepeatedInfo.append(" ");
                        strParsedRepeatedInfo.append(_bill.getDueDate().get(java.util.Calendar.DAY_OF_MONTH));
                    } else {
                        strParsedRepeatedInfo.append("\n");
                        strParsedRepeatedInfo.append(getResources().getText(R.string.on));
                        strParsedRepeatedInfo.append(" ");
                        strParsedRepeatedInfo.append(_bill.getDueDate().get(java.util.Calendar.DAY_OF_WEEK));
                    }
                    break;
            }

            // END_DATE adds the formatted end date and X_TIMES adds the count; any other value
            // adds no line.
            switch (repeatedBill.getRepeatUntil()) {
                case END_DATE:
                    strParsedRepeatedInfo.append("\n");
                    strParsedRepeatedInfo.append(getResources().getText(R.string.until));
                    strParsedRepeatedInfo.append(" ");
                    strParsedRepeatedInfo.append(EasyBillsHelper.GetDisplayDate(repeatedBill.getRepeatEndDate().getTime(), getContext()));
                    break;
                case X_TIMES:
                    strParsedRepeatedInfo.append("\n");
                    strParsedRepeatedInfo.append(getResources().getText(R.string.repeat_for));
                    strParsedRepeatedInfo.append(" ");
                    strParsedRepeatedInfo.append(repeatedBill.getRepeatEndTimes());
                    strParsedRepeatedInfo.append(" ");
                    strParsedRepeatedInfo.append(getResources().getText(R.string.times_2));
                    break;
            }
        } else {
            String strNone = getActivity().getApplicationContext().getString(R.string.none);
            strParsedRepeatedInfo = new StringBuilder(strNone);
        }
        _textViewRepeatValue.setText(strParsedRepeatedInfo.toString());
    }

    /**
     * Fields stay editable only while the bill is unpaid. The due date also stays editable on a
     * paid bill that does not repeat.
     */
    private void EnableFields() {
        boolean isEnabled = _bill.getStatus() == EasyConstants.BILL_STATUS.UNPAID.ordinal();

        boolean enableDueDate = isEnabled || _bill.getRepeatedBill() == null;
        _linearLayoutDueDate.setEnabled(enableDueDate);
        if (!enableDueDate) {
            // Greyed text is applied once and never reset, which works because this method runs
            // only from onCreateView.
            _textViewDueDateValue.setTextColor(ContextCompat.getColor(getContext(), R.color.field_disabled));
        }

        _linearLayoutRepeat.setEnabled(isEnabled);
        _textViewRepeatValue.setEnabled(isEnabled);
        if (!isEnabled)
            _textViewRepeatValue.setTextColor(ContextCompat.getColor(getContext(), R.color.field_disabled));

    }

    @Override
    public void onRepeatSelected(RepeatedBill repeatedBill) {
        // Stores the new repeat rule and rebuilds the summary text from it.
        _bill.setRepeatedBill(repeatedBill);

        DisplayInformation();
    }

    @Override
    public void onCategoryItemSelected(Category category) {
        // A null category changes nothing, so the current category and its icon stay as they are.
        if (category != null) {
            _bill.setCategory(category);

            _textViewCategoryValue.setText(_bill.getCategory().getName());

            // The icon and colour are indexes into the constant arrays, and the same lookup as the
            // edit branch keeps the two paths consistent.
            _imageViewCategory.setImageResource(EasyConstants.CATEGORY_ICONS[_bill.getCategory().getIcon()]);
            EasyBillsHelper.SetCircleColor(getContext(), _imageViewCategory, true,
                    EasyConstants.CATEGORY_COLORS[_bill.getCategory().getColor()]);
        }
    }

    @Override
    public void onNotificationSelected(int days) {
        // Stores the days chosen in the dialog and relabels with the same -1, 0, n mapping used in
        // onCreateView.
        _bill.setNotificationDays(days);

        if (_bill.getNotificationDays() == -1)
            _textViewNotificationValue.setText(getResources().getText(R.string.none));
        else if (_bill.getNotificationDays() == 0)
            _textViewNotificationValue.setText(getResources().getText(R.string.on_due_date));
        else
            _textViewNotificationValue.setText
                    (String.format(getResources().getText(R.string.N_days_before_due_date).toString(),
                            Integer.toString(_bill.getNotificationDays())));
    }

    @Override
    public void onDateSet(CalendarDatePickerDialogFragment datePickerDialogFragment, int year, int monthOfYear, int dayOfMonth) {
        // Starting from getInstance keeps the current time of day, and only the date fields are
        // replaced. monthOfYear is zero-based, the same as Calendar.MONTH.
        java.util.Calendar newDate = java.util.Calendar.getInstance();
        newDate.set(java.util.Calendar.YEAR, year);
        newDate.set(java.util.Calendar.MONTH, monthOfYear);
        newDate.set(java.util.Calendar.DAY_OF_MONTH, dayOfMonth);
        _textViewDueDateValue.setText(EasyBillsHelper.GetDisplayDate(newDate.getTime(), getActivity()));

        // The bill holds this new Calendar. The repeat summary is not rebuilt here, even though
        // MONTH text reads the due date.
        _bill.setDueDate(newDate);
    }

    @Override
    public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
        // fullNumber carries the whole entered value, and it is converted to a double for both the
        // label and the bill.
        _textViewAmountValue.setText(EasyBillsHelper.DisplayDoubleWithCurrency(fullNumber.doubleValue(), getActivity()));
        _bill.setAmount(fullNumber.doubleValue());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes are ATTACHMENT_TYPE ordinals, and results that are not RESULT_OK are
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == EasyConstants.ATTACHMENT_TYPE.UPLOAD_IMAGE.ordinal()) {
                if (data != null) {
                    Uri uri = data.getData();
                    // A picked image is copied by the helper, and only a non-empty returned path
                    // is added to the bill.
                    String newFilePath = EasyBillsHelper.copyAttachment(getActivity(), uri);

                    if (!newFilePath.equals("")) {
                        _bill.addAttachment(newFilePath);
                        refreshAttachmentsGrid();
                    }
                }
            } else if (requestCode == EasyConstants.ATTACHMENT_TYPE.CAPTURE_IMAGE.ordinal()) {
                // A captured image arrives with no data in the intent, so its path is read from
                // the "TempAttachmentFilePath" preference instead.
                String newFilePath = EasyBillsHelper.
                        GetSharedPreferencesString("TempAttachmentFilePath", "", getContext());

                if (!newFilePath.equals("")) {
                    _bill.addAttachment(newFilePath);
                    refreshAttachmentsGrid();
                }
            }
        }
    }

    @Override
    public void onAddAttachment() {

    }

    @Override
    public void onRemoveAttachment(int fileID) {
        // A linear search finds the first attachment with the given ID. An ID that is not found
        // leaves index at -1, and nothing is removed.
        int index = -1;
        for (int i = 0; i < _bill.getBillAttachments().size(); i++) {
            if (_bill.getBillAttachments().get(i).getID() == fileID) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            _bill.getBillAttachments().remove(index);
            refreshAttachmentsGrid();
        }
    }

    /**
     * Copies the bill's attachment list into an array and sets a new adapter each time, with this
     * fragment as its listener, so the grid always matches _bill.
     */
    private void refreshAttachmentsGrid() {
        BaseAttachment[] attachments = new BaseAttachment[_bill.getBillAttachments().size()];
        for (int i = 0; i < _bill.getBillAttachments().size(); i++) {
            attachments[i] = _bill.getBillAttachments().get(i);
        }

        AttachmentAdapter adapter = new AttachmentAdapter(getActivity(),
                attachments);
        adapter.setActionListListener(this);
        adapter.notifyDataSetChanged();
        _gridViewAttachments.setAdapter(adapter);
    }
}
