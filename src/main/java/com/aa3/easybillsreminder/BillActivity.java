package com.aa3.easybillsreminder;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.aa3.easybillsreminder.dataaccesslayer.BillRepository;
import com.aa3.easybillsreminder.dataaccesslayer.DatabaseHelper;
import com.aa3.easybillsreminder.dataaccesslayer.RepeatedBillRepository;
import com.aa3.easybillsreminder.dialog.AttachmentActionListDialog;
import com.aa3.easybillsreminder.model.Bill;
import com.aa3.easybillsreminder.model.RepeatedBill;
import com.aa3.easybillsreminder.servicelayer.BillManager;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.aa3.easybillsreminder.support.ThemeHelper;

import java.io.File;
import java.io.IOException;

/**
 * Screen for a new or an existing bill. The form is BillFragment, tagged "BillFragment", which
 * reads the "Bill" and "selectedDate" extras itself. The toolbar menu saves the bill (with its
 * series), deletes it through BillManager and attaches an image to it.
 */
public class BillActivity extends BaseActivity implements BillManager.IBillManagerListener,
        AttachmentActionListDialog.IAttachmentActionListListener {

    private BillFragment _billFragment;
    private BillRepository _billRepository;
    private RepeatedBillRepository _repeatedBillRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill);

        //Set toolbar and its title
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().hasExtra("Bill") ? R.string.edit_bill : R.string.bill_new);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _billRepository = new BillRepository(this);
        _repeatedBillRepository = new RepeatedBillRepository(this);

        // NotificationDialog and DatePickerDialog find the form by its tag.
        _billFragment = (BillFragment) getSupportFragmentManager().findFragmentByTag("BillFragment");
        if (_billFragment == null) {
            _billFragment = new BillFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.frameLayoutBill, _billFragment, "BillFragment").commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bill, menu);
        // Only a stored bill can be deleted.
        menu.findItem(R.id.action_delete_bill).setVisible(getIntent().hasExtra("Bill"));
        return true;
    }

    //This method handles the toolbar's actions
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_save_bill:
                SaveBill();
                return true;
            case R.id.action_delete_bill:
                // The stored bill is deleted, not the form's edited copy.
                new BillManager(this).DeleteBill(_billRepository.Get(_billFragment.GetBill().getID()));
                return true;
            case R.id.action_attach_bill:
                // When the permission is asked for, the action list opens from onRequestPermissionsResult.
                if (!EasyBillsHelper.RequestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, EasyConstants.PERMISSIONS_ATTACHMENT_REQUEST))
                    ShowAttachmentActions();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void SaveBill() {
        Bill bill = _billFragment.GetBill();

        // Validate() returns 0 when valid, otherwise a string resource id, which is shown as the
        // error.
        int errorCode = bill.Validate();
        if (errorCode != 0) {
            Toast.makeText(this, getResources().getString(errorCode), Toast.LENGTH_SHORT).show();
            return;
        }

        // ID 0 marks a bill not yet stored.
        if (bill.getID() == 0) {
            AddBill(bill);
            BillSaved();
            return;
        }

        Bill storedBill = _billRepository.Get(bill.getID());
        RepeatedBill repeatedBill = bill.getRepeatedBill();
        RepeatedBill storedRepeatedBill = storedBill.getRepeatedBill();

        if (repeatedBill == null && storedRepeatedBill == null) {
            _billRepository.Update(bill, true);
            BillSaved();
        } else if (repeatedBill != null && storedRepeatedBill != null && repeatedBill.IsSameAs(storedRepeatedBill)) {
            // Same repeat: the user chooses whether the later bills of the series change too.
            new AlertDialog.Builder(this, ThemeHelper.GetDialogTheme(this))
                    .setTitle(R.string.edit_bill)
                    .setMessage(R.string.bill_edit_recurrent_question)
                    .setPositiveButton(R.string.this_bill_only, (dialog, whichButton) -> {
                        _billRepository.Update(bill, true);
                        BillSaved();
                    })
                    .setNegativeButton(R.string.future_bills_also, (dialog, whichButton) -> {
                        _billRepository.Update(bill, true);
                        _billRepository.UpdateAllNext(bill, repeatedBill.getID());
                        BillSaved();
                    })
                    .setNeutralButton(R.string.cancel, (dialog, whichButton) -> dialog.dismiss())
                    .show();
        } else {
            // The repeat was added, changed or removed: this bill and the later unpaid bills of
            // its series are made again from the form, and the earlier bills leave the old series
            // so it stops repeating.
            if (storedRepeatedBill != null) {
                _billRepository.DeleteRepeatedBills(storedRepeatedBill.getID(), storedBill.getDueDate());
                _billRepository.UpdateAllNextWithRepetition(bill, storedRepeatedBill.getID());
            } else {
                _billRepository.Delete(bill.getID());
            }
            AddBill(bill);
            BillSaved();
        }
    }

    /**
     * A bill without a repeat is one row. A repeat is stored as a new series that starts at the
     * bill's due date; CreateRepeatedBills then adds the bill and its later occurrences.
     */
    private void AddBill(Bill bill) {
        RepeatedBill repeatedBill = bill.getRepeatedBill();
        if (repeatedBill == null) {
            _billRepository.Add(bill, true);
        } else {
            repeatedBill.setID(0);
            repeatedBill.setLastEndTimes(0);
            repeatedBill.setLastUpdateDate(bill.getDueDate());
            repeatedBill.setID(_repeatedBillRepository.Add(repeatedBill));
            DatabaseHelper.CreateRepeatedBills(this, bill);
        }
    }

    private void BillSaved() {
        EasyBillsHelper.updateWidgets(getApplicationContext());
        finish();
    }

    private void ShowAttachmentActions() {
        AttachmentActionListDialog attachmentActionListDialog = new AttachmentActionListDialog()
                .newInstance(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY));
        attachmentActionListDialog.setAttachmentActionListListener(this);
        attachmentActionListDialog.show(getSupportFragmentManager(), "AttachmentActions");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If the request is cancelled, the result arrays are empty.
        if (requestCode == EasyConstants.PERMISSIONS_ATTACHMENT_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            ShowAttachmentActions();
    }

    @Override
    public void onCaptureImageClicked() {
        Intent imageCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // With no app able to capture, the tap does nothing.
        if (imageCapture.resolveActivity(getPackageManager()) != null) {
            // The file name is kept in "TempAttachmentFilePath", where BillFragment reads it back.
            File photoFile = null;
            try {
                photoFile = EasyBillsHelper.createImageFile(this);
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this, "com.aa3.easybillsreminder.provider", photoFile);
                imageCapture.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(imageCapture, EasyConstants.ATTACHMENT_TYPE.CAPTURE_IMAGE.ordinal());
            }
        }
    }

    @Override
    public void onUploadImageClicked() {
        Intent getAttachment = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(getAttachment, EasyConstants.ATTACHMENT_TYPE.UPLOAD_IMAGE.ordinal());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The capture and pick results (ATTACHMENT_TYPE request codes) belong to the form.
        _billFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBillUnpaid() {
    }

    @Override
    public void onBillDeleted() {
        // BillManager closes this screen itself only after a series delete.
        finish();
    }
}
