/*
 * onCreateDialog starts a new Payment with the bill's outstanding amount, the current date and the
 * bill's ID, and shows the last payment recorded for the bill or for its repeated bill. The date
 * and amount rows open pickers whose callbacks, onDateSet and onDialogNumberSet, update both the
 * label and _payment. Adding an attachment goes through a storage permission request, an action
 * list dialog, and a camera or gallery activity. onActivityResult then adds the file path to _bill
 * and to _currentAttachments, and refreshAttachmentsGrid redraws the grid from that list. OK
 * copies the note in, runs Validate, and either shows the error or passes bill, payment and switch
 * state to the listener.
 */
package com.aa3.easybillsreminder.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.adapter.AttachmentAdapter;
import com.aa3.easybillsreminder.dataaccesslayer.PaymentRepository;
import com.aa3.easybillsreminder.model.BaseAttachment;
import com.aa3.easybillsreminder.model.Bill;
import com.aa3.easybillsreminder.model.BillAttachment;
import com.aa3.easybillsreminder.model.Payment;
import com.aa3.easybillsreminder.support.DynamicGridView;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.aa3.easybillsreminder.support.ThemeHelper;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Records one payment against a bill: date, amount, note, attachments, and a paid-in-full flag.
 * The payment is validated on OK and reported through the listener.
 */
public class PaymentDialog extends AppCompatDialogFragment implements
        CalendarDatePickerDialogFragment.OnDateSetListener, NumberPickerDialogFragment.NumberPickerDialogHandlerV2,
        AttachmentActionListDialog.IAttachmentActionListListener,
        AttachmentAdapter.IAttachmentActionsListener
{
    public interface IPaymentListener
    {
        void onPaymentSelected(Bill bill, Payment payment, boolean paidInFull);
    }
    /**
     * Set by newInstance, or looked up again in onAttach when the dialog is recreated.
     */
    private IPaymentListener _paymentListener;
    /**
     * Read from the "Bill" argument in onCreateDialog; attachments added or removed here change
     * this object, which is the one handed to the listener.
     */
    private Bill _bill;
    /**
     * Built anew in each onCreateDialog and filled by the pickers and, on OK, by the note.
     */
    private Payment _payment;
    private TextView _textViewPaymentDateValue, _textViewPaidAmountValue, _editTextNote;
    private DynamicGridView _gridViewAttachments;

    /**
     * Holds only attachments added while this dialog is open; the grid shows this list, not the
     * attachments the bill already had.
     */
    private List<BillAttachment> _currentAttachments = new ArrayList<>();
    private PaymentRepository _paymentRepository;

    /**
     * The bill is serialized into the arguments under "Bill". The listener is kept on the returned
     * dialog; a dialog that Android recreates takes it again in onAttach.
     */
    public PaymentDialog newInstance(IPaymentListener paymentListener, Bill bill)
    {
        PaymentDialog paymentDialog = new PaymentDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("Bill", bill);
        paymentDialog.setArguments(bundle);
        paymentDialog._paymentListener = paymentListener;

        return paymentDialog;
    }

    /**
     * Without a listener (the dialog was recreated), the listener is the fragment tagged
     * "BillListFragment", else the activity, as for BillActionListDialog.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        if (_paymentListener == null)
        {
            Fragment fragment = getFragmentManager().findFragmentByTag("BillListFragment");
            // The cast throws ClassCastException when the fragment found, or else the activity,
            // does not implement IPaymentListener.
            _paymentListener = (IPaymentListener) (fragment != null ? fragment : activity);
        }
    }

    @Override
    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth)
    {
        // Starts from the current moment, so the time of day stays as it is now and only year,
        // month and day change; monthOfYear goes straight into Calendar.MONTH, matching how
        // setPreselectedDate is given Calendar.MONTH below.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH,monthOfYear);
        cal.set(Calendar.DAY_OF_MONTH,dayOfMonth);

        _textViewPaymentDateValue.setText(EasyBillsHelper.GetDisplayDate(cal.getTime(), getContext()));
        // Both the label and _payment change, so OK sees the picked date.
        _payment.setDate(cal);
    }

    /**
     * Rebuilds the whole grid with a new adapter on each call, and the adapter reports add and
     * remove actions back to this dialog. Example: two attachments give an array of three with the
     * placeholder at index 2; an empty list gives only the placeholder.
     */
    private void refreshAttachmentsGrid(List<BillAttachment> attachmentList)
    {
        //The last cell is a placeholder used to add a new attachment
        BaseAttachment[] grAttachments = new BaseAttachment[attachmentList.size()+1];
        for(int i=0; i<attachmentList.size(); i++)
            grAttachments[i] = attachmentList.get(i);

        grAttachments[attachmentList.size()] = new BaseAttachment(-1,"");


        AttachmentAdapter attachmentAdapter = new AttachmentAdapter(getActivity(), grAttachments);
        attachmentAdapter.setActionListListener(this);
        attachmentAdapter.notifyDataSetChanged();
        _gridViewAttachments.setAdapter(attachmentAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request codes are the ordinals of ATTACHMENT_TYPE values, the same ones the launch
        // methods below pass; any result other than RESULT_OK, such as a cancelled pick, changes
        // nothing.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == EasyConstants.ATTACHMENT_TYPE.UPLOAD_IMAGE.ordinal() && data != null)
            {
                Uri uri = data.getData();
                // The picked image is copied by copyAttachment and the returned path stored; an
                // empty path leaves the bill and the grid unchanged.
                String path = EasyBillsHelper.copyAttachment(getContext(), uri);
                if (!path.equals(""))
                {
                    // The path goes both into the bill, which reaches the listener, and into the
                    // list the grid shows.
                    _bill.addAttachment(path);
                    BillAttachment billAttachment = new BillAttachment();
                    billAttachment.setFilename(path);

                    _currentAttachments.add(billAttachment);
                    refreshAttachmentsGrid(_currentAttachments);
                }
            }
            else if (requestCode == EasyConstants.ATTACHMENT_TYPE.CAPTURE_IMAGE.ordinal())
            {
                // The intent data is not read for a capture; the photo's path comes from the
                // "TempAttachmentFilePath" preference, and an empty value adds nothing.
                String currentPhotoPath = EasyBillsHelper.GetSharedPreferencesString("TempAttachmentFilePath", "", getContext());
                if (!currentPhotoPath.equals(""))
                {
                    _bill.addAttachment(currentPhotoPath);

                    BillAttachment billAttachment = new BillAttachment();
                    billAttachment.setFilename(currentPhotoPath);

                    _currentAttachments.add(billAttachment);
                    refreshAttachmentsGrid(_currentAttachments);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // Does what onAddAttachment does directly: after a grant the same action list dialog
            // is shown, and a denial shows nothing.
            case EasyConstants.PERMISSIONS_ATTACHMENT_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    AttachmentActionListDialog attachmentActionListDialog = new AttachmentActionListDialog()
                            .newInstance(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY));
                    attachmentActionListDialog.setAttachmentActionListListener(this);
                    attachmentActionListDialog.show(getActivity().getSupportFragmentManager(), "AttachmentActions");
                }
                return;
            }
        }
    }

    @Override
    public void onDialogNumberSet(int reference, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber)
    {
        // The full decimal value is used, so entering 12.50 sets the amount to 12.5 and shows it
        // through DisplayDoubleWithCurrency.
        _textViewPaidAmountValue.setText(EasyBillsHelper.DisplayDoubleWithCurrency(fullNumber.doubleValue(), getActivity()));
        _payment.setAmount(fullNumber.doubleValue());
    }

    @Override
    public void onCaptureImageClicked()
    {
        Intent imageCapture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        // resolveActivity returns null when no app handles image capture, and then nothing is
        // launched.
        if (imageCapture.resolveActivity(getActivity().getPackageManager()) != null)
        {
            // Create the File where the photo should go
            File photoFile = null;
            try
            {
                photoFile = EasyBillsHelper.createImageFile(getActivity());
            }
            catch (IOException ex)
            {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null)
            {
                // The authority string must match a FileProvider declared in the app manifest; the
                // content URI lets the camera app write into this file.
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        "com.aa3.easybillsreminder.provider",
                        photoFile);
                imageCapture.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Started from the activity with the CAPTURE_IMAGE ordinal as the request code,
                // which onActivityResult matches.
                getActivity().startActivityForResult(imageCapture, EasyConstants.ATTACHMENT_TYPE.CAPTURE_IMAGE.ordinal());
            }
        }
    }

    @Override
    public void onUploadImageClicked()
    {
        Intent getAttachment = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Uses the UPLOAD_IMAGE ordinal; on success the result's data carries the picked image's
        // URI.
        getActivity().startActivityForResult(getAttachment, EasyConstants.ATTACHMENT_TYPE.UPLOAD_IMAGE.ordinal());
    }

    @Override
    public void onAddAttachment()
    {
        // When RequestPermission returns false the action list is shown at once; when it returns
        // true it is shown only later, from onRequestPermissionsResult after a grant.
        if (!EasyBillsHelper.RequestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, EasyConstants.PERMISSIONS_ATTACHMENT_REQUEST))
        {
            AttachmentActionListDialog attachmentActionListDialog = new AttachmentActionListDialog()
                    .newInstance(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY));
            attachmentActionListDialog.setAttachmentActionListListener(this);
            attachmentActionListDialog.show(getActivity().getSupportFragmentManager(), "AttachmentActions");
        }
    }

    @Override
    public void onRemoveAttachment(int attachmentID)
    {
        // Stays -1 when no shown attachment has this ID, and then nothing changes.
        int billAttachmentToRemoveIndex = -1;
        for (int i = 0; i < _currentAttachments.size(); i++)
        {
            // The first attachment with a matching ID is the one removed.
            if (_currentAttachments.get(i).getID() == attachmentID)
            {
                billAttachmentToRemoveIndex = i;
                break;
            }
        }

        // The path leaves the shown list and the bill's attachments, so it is not stored.
        if (billAttachmentToRemoveIndex >= 0)
        {
            //remove the attachment from the current list
            String filename = _currentAttachments.remove(billAttachmentToRemoveIndex).getFilename();
            // Walks the bill's list from the end and removes only the last entry with ID 0 and the
            // same filename, then stops; entries with any other ID are kept.
            for (int i = _bill.getBillAttachments().size() - 1; i >= 0; i--)
            {
                if (_bill.getBillAttachments().get(i).getID() == 0 && _bill.getBillAttachments().get(i).getFilename().equals(filename))
                {
                    _bill.getBillAttachments().remove(i);
                    break;
                }
            }

            //refresh the attachments grid
            refreshAttachmentsGrid(_currentAttachments);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        _bill = (Bill) getArguments().getSerializable("Bill");

        _payment = new Payment();

        // Fills in the outstanding amount. Example: amount 100 and paid 30 give 70; amount 100 and
        // paid 100 fail both tests and leave the amount as new Payment() set it; an amount of 0
        // always enters, giving 0 minus the paid amount.
        if(_bill.getAmount()==0 || _bill.getAmount()>_bill.getPaidAmount())
        {
            _payment.setAmount(_bill.getAmount() - _bill.getPaidAmount());
        }
        // Defaults to now; onDateSet later replaces only the date part.
        _payment.setDate(Calendar.getInstance());
        _payment.setBillID(_bill.getID());


        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), ThemeHelper.GetDialogTheme(getContext()));

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.dialog_payment, null);
        builder.setView(dialogView);

        //Show the last payment, if one exists
        TextView textViewLastPaid = (TextView) dialogView.findViewById(R.id.textViewLastPaid);

        _paymentRepository = new PaymentRepository(getContext());
        Payment lastPayment;
        // A bill with a repeated bill looks up its last payment by that repeated bill's ID, any
        // other bill by its own ID; null hides the line.
        if (_bill.getRepeatedBill() != null)
        {
            lastPayment = _paymentRepository.GetLastPaymentByRecurrigBill(_bill.getRepeatedBill().getID());
        }
        else
        {
            lastPayment = _paymentRepository.GetLastPaymentByBill(_bill.getID());
        }

        if(lastPayment != null)
        {
            textViewLastPaid.setVisibility(View.VISIBLE);
            // The last_paid_on text is formatted with the amount with currency first and the date
            // second.
            String lastPaidOn =String.format(getResources().getText(R.string.last_paid_on).toString(), EasyBillsHelper.DisplayDoubleWithCurrency(lastPayment.getAmount(), getContext()),EasyBillsHelper.GetDisplayDate(lastPayment.getDate().getTime(),getContext()));
            textViewLastPaid.setText(lastPaidOn);

        }
        else
        {
            textViewLastPaid.setVisibility(View.GONE);
        }



        _textViewPaymentDateValue = (TextView) dialogView.findViewById(R.id.textViewPaymentDateValue);
        _textViewPaymentDateValue.setText(EasyBillsHelper.GetDisplayDate(_payment.getDate().getTime(), getContext()));

        LinearLayout linearLayoutPaymentDate = (LinearLayout) dialogView.findViewById(R.id.linearLayoutPaymentDate);
        linearLayoutPaymentDate.setClickable(true);
        linearLayoutPaymentDate.setOnClickListener(v ->
        {
            CalendarDatePickerDialogFragment cdp = new CalendarDatePickerDialogFragment()
                    .setOnDateSetListener(PaymentDialog.this)
                    .setPreselectedDate(_payment.getDate().get(Calendar.YEAR), _payment.getDate().get(Calendar.MONTH), _payment.getDate().get(Calendar.DAY_OF_MONTH));
            cdp.setThemeCustom(ThemeHelper.GetDatePickerDialogStyle(getContext()));
            // Shown through this dialog's child fragment manager; the chosen date comes back
            // through onDateSet.
            cdp.show(getChildFragmentManager(), "fragment_date_picker");
        });

        _textViewPaidAmountValue = (TextView) dialogView.findViewById(R.id.textViewPaidAmountValue);
        _textViewPaidAmountValue.setText(EasyBillsHelper.DisplayDoubleWithCurrency(
                _payment.getAmount(),
                getActivity()));

        LinearLayout linearLayoutPaidAmount = (LinearLayout) dialogView.findViewById(R.id.linearLayoutPaidAmount);
        linearLayoutPaidAmount.setClickable(true);
        linearLayoutPaidAmount.setOnClickListener(v ->
        {
            int style = ThemeHelper.GetNumberPickerDialogStyle(getContext());
            NumberPickerBuilder npb = new NumberPickerBuilder();
            // Only the plus/minus key is hidden, and no bounds are set, so decimals can be
            // entered.
            npb.setFragmentManager(getActivity().getSupportFragmentManager())
                    .setStyleResId(style)
                    .addNumberPickerDialogHandler(PaymentDialog.this)
                    .setPlusMinusVisibility(View.INVISIBLE);

            npb.show();
        });

        _gridViewAttachments = (DynamicGridView) dialogView.findViewById(R.id.gridViewAttachments);
        // Starts empty, with only the placeholder cell for adding.
        refreshAttachmentsGrid(new ArrayList<BillAttachment>());

        final Switch switchFullyPaid = (Switch) dialogView.findViewById(R.id.switchFullyPaid);
        ImageView imageViewHelp = (ImageView) dialogView.findViewById(R.id.imageViewHelp);
        _editTextNote = (EditText)dialogView.findViewById(R.id.editTextNote);

        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), ThemeHelper.GetDialogTheme(getActivity()))
                .setView(dialogView)
                .setTitle(R.string.add_payment)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // The buttons exist only once the dialog is shown, so the OK and Cancel handlers and the
        // help icon's click are set up here.
        alertDialog.setOnShowListener(dialogInterface ->
        {
            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

            imageViewHelp.setClickable(true);
            imageViewHelp.setOnClickListener(v ->
            {
                AlertDialog.Builder helpBuilder = new AlertDialog.Builder(v.getContext(), ThemeHelper.GetDialogTheme(v.getContext()));
                helpBuilder.setCancelable(true);
                helpBuilder.setTitle(v.getContext().getResources().getText(R.string.information));
                helpBuilder.setMessage(v.getContext().getResources().getText(R.string.paid_in_full_help_message).toString());
                helpBuilder.setPositiveButton(
                        v.getContext().getResources().getText(android.R.string.ok),
                        (dialog, which) -> dialog.dismiss());
                helpBuilder.create().show();
            });

            // Replacing the default handler keeps the dialog open when validation fails.
            button.setOnClickListener(v ->
            {
                _payment.setNote(_editTextNote.getText().toString());
                // A positive code is a string resource ID for the toast message; zero or less
                // counts as valid.
                int validationCode = _payment.Validate();

                if (validationCode > 0)
                {
                    Toast.makeText(getActivity(), getResources().getText(validationCode).toString(), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The listener gets _bill with any attachment changes, the filled payment and
                    // the state of the paid-in-full switch.
                    _paymentListener.onPaymentSelected(_bill, _payment,switchFullyPaid.isChecked());
                    alertDialog.dismiss();
                }
            });

            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> alertDialog.dismiss());
        });

        return alertDialog;
    }
}
