/*
 * Carries out the bill actions a host activity offers: opening a bill in the editor, deleting it,
 * marking it unpaid and recording a payment. The constructor requires the activity to implement
 * IBillManagerListener and builds the three repositories on it. Deleting and unpaying go through a
 * confirmation dialog. Its button handlers write through the repositories, refresh the widgets,
 * show a toast and then call the listener. PaymentSelected writes at once and calls no listener
 * method.
 */
package com.aa3.easybillsreminder.servicelayer;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Toast;

import com.aa3.easybillsreminder.BaseActivity;
import com.aa3.easybillsreminder.BillActivity;
import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.dataaccesslayer.BillRepository;
import com.aa3.easybillsreminder.dataaccesslayer.DatabaseHelper;
import com.aa3.easybillsreminder.dataaccesslayer.PaymentRepository;
import com.aa3.easybillsreminder.dataaccesslayer.RepeatedBillRepository;
import com.aa3.easybillsreminder.model.Bill;
import com.aa3.easybillsreminder.model.Payment;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.aa3.easybillsreminder.support.ThemeHelper;

public class BillManager {

    private BaseActivity _activity;

    private IBillManagerListener _billManagerListener = null;
    private BillRepository _billRepository;
    private PaymentRepository _paymentRepository;
    private RepeatedBillRepository _repeatedBillRepository;

    public BillManager(BaseActivity activity) {
        _activity = activity;

        // The check comes before the cast, so a host without the interface fails at construction
        // with a message naming it. Otherwise it would fail later, when a dialog button calls
        // onBillDeleted or onBillUnpaid.
        if (!(_activity instanceof BillManager.IBillManagerListener)) {
            throw new ClassCastException(_activity.toString()
                    + " must implement BillManager.IBillManagerListener");
        } else {
            _billManagerListener = (BillManager.IBillManagerListener) activity;
        }

        _billRepository = new BillRepository(_activity);
        _paymentRepository = new PaymentRepository(_activity);
        _repeatedBillRepository = new RepeatedBillRepository(_activity);
    }

    /**
     * The bill travels as an intent extra under the key "Bill", so Bill must be Parcelable or
     * Serializable for this putExtra overload to apply.
     */
    public void EditBill(Bill bill) {
        Intent intent = new Intent(_activity, BillActivity.class);
        intent.putExtra("Bill", bill);
        _activity.startActivity(intent);
    }

    public void DeleteBill(Bill bill) {
        // The builder is made before the null check. For a null bill it is never shown, and only a
        // not-found toast appears.
        AlertDialog.Builder alert = new AlertDialog.Builder(_activity, ThemeHelper.GetDialogTheme(_activity));

        if (bill == null) {
            Toast.makeText(_activity, _activity.getResources().getText(R.string.bill_not_found), Toast.LENGTH_SHORT).show();
        } else {
            alert.setTitle(_activity.getResources().getText(R.string.delete_bill));

            // The three-way choice is offered only for an unpaid bill tied to a repeated bill. A
            // paid or partially paid recurring bill gets the plain yes/no dialog below, like any
            // one-off bill.
            if (bill.getRepeatedBill() != null && bill.getStatus() == EasyConstants.BILL_STATUS.UNPAID.ordinal()) {
                alert.setMessage(_activity.getResources().getText(R.string.delete_reccurent_bill_question));
                alert.setNeutralButton(_activity.getResources().getText(R.string.this_bill_only),
                        (dialog, whichButton) -> {
                            // Removes only this occurrence and leaves the repeated-bill record in
                            // place.
                            _billRepository.Delete(bill.getID());
                            dialog.dismiss();
                            EasyBillsHelper.updateWidgets(_activity.getApplicationContext());
                            Toast.makeText(_activity, String.format(_activity.getResources().getText(R.string.bill_deleted).toString(), bill.getName()), Toast.LENGTH_SHORT).show();
                            // The host is compared by its simple class name. When it is
                            // BillActivity it is finished, and the listener is still called after
                            // finish().
                            if (_activity.getClass().getSimpleName().equals("BillActivity")) _activity.finish();
                            _billManagerListener.onBillDeleted();
                        });
                alert.setPositiveButton(_activity.getResources().getText(R.string.future_bills_also),
                        (dialog, whichButton) -> {
                            // The series' bills are removed first, with this bill's due date
                            // passed along, and only then the repeated-bill record they point to.
                            _billRepository.DeleteRepeatedBills(bill.getRepeatedBill().getID(), bill.getDueDate());
                            _repeatedBillRepository.Delete(bill.getRepeatedBill().getID());
                            dialog.dismiss();
                            EasyBillsHelper.updateWidgets(_activity.getApplicationContext());
                            Toast.makeText(_activity, String.format(_activity.getResources().getText(R.string.bill_deleted).toString(), bill.getName()), Toast.LENGTH_SHORT).show();
                            if (_activity.getClass().getSimpleName().equals("BillActivity")) _activity.finish();
                            _billManagerListener.onBillDeleted();
                        });
                alert.setNegativeButton(_activity.getResources().getText(R.string.cancel),
                        (dialog, whichButton) -> dialog.dismiss());
                alert.show();
            } else {
                // Unlike the recurring branch, this path does not close the host activity itself;
                // BillActivity closes in onBillDeleted.
                alert.setMessage(_activity.getResources().getText(R.string.delete_bill_question))
                        .setPositiveButton(_activity.getResources().getText(android.R.string.yes).toString(),
                                (dialog, whichButton) -> {
                                    _billRepository.Delete(bill.getID());
                                    dialog.dismiss();
                                    EasyBillsHelper.updateWidgets(_activity.getApplicationContext());
                                    Toast.makeText(_activity, String.format(_activity.getResources().getText(R.string.bill_deleted).toString(), bill.getName()), Toast.LENGTH_SHORT).show();
                                    _billManagerListener.onBillDeleted();
                                });
                alert.setNegativeButton(_activity.getResources().getText(android.R.string.no).toString(),
                        (dialog, whichButton) -> dialog.dismiss());
                alert.show();
            }
        }
    }

    public void UnpayBill(Bill bill) {
        AlertDialog.Builder alert = new AlertDialog.Builder(_activity, ThemeHelper.GetDialogTheme(_activity));

        if (bill == null) {
            Toast.makeText(_activity, _activity.getResources().getText(R.string.bill_not_found), Toast.LENGTH_SHORT).show();
        } else {
            alert.setTitle(_activity.getResources().getText(R.string.mark_as_unpaid));
            // PAYABLE bills get the unpaid wording and any other type gets the not-received
            // wording. The toast below picks its text the same way.
            alert.setMessage(_activity.getResources().getText(bill.getType() == EasyConstants.ENTITY_TYPE.PAYABLE.ordinal() ? R.string.mark_as_unpaid_question : R.string.mark_as_not_received_question))
                    .setPositiveButton(_activity.getResources().getText(android.R.string.yes).toString(),
                            (dialog, whichButton) -> {
                                // Related payments are deleted first. Then the paid amount is set
                                // to 0.0, the paid date to null, the notification flag is cleared
                                // and the status becomes UNPAID, so the saved bill agrees with its
                                // deleted payments.
                                _paymentRepository.DeleteRelatedPayments(bill.getID());
                                bill.setPaidAmount(0.0);
                                bill.setPaidDate(null);
                                bill.setNotificationDone(false);
                                bill.setStatus(EasyConstants.BILL_STATUS.UNPAID.ordinal());
                                _billRepository.Update(bill, true);
                                EasyBillsHelper.updateWidgets(_activity.getApplicationContext());
                                Toast.makeText(_activity,
                                        String.format(_activity.getResources().getText(bill.getType() == EasyConstants.ENTITY_TYPE.PAYABLE.ordinal() ? R.string.marked_as_unpaid : R.string.marked_as_not_received).toString(), bill.getName()),
                                        Toast.LENGTH_SHORT).show();
                                _billManagerListener.onBillUnpaid();
                            });
            alert.setNegativeButton(_activity.getResources().getText(android.R.string.no).toString(),
                    (dialog, whichButton) -> dialog.dismiss());
            alert.show();
        }
    }

    /**
     * Records a payment without asking. The payment row is stored first, and then the bill's
     * status, paid date and paid amount are worked out from it and saved in one Update.
     */
    public void PaymentSelected(Bill bill, Payment payment, boolean isReceiveAll) {

        _paymentRepository.Add(payment);

        // The status uses the paid amount from before this payment. With amount 100, already paid
        // 40 and a payment of 60, 100 - 40 - 60 = 0, so the bill is PAID. A payment of 50 leaves
        // 10 and gives PARTIALLY_PAID. isReceiveAll makes it PAID whatever the sums.
        boolean isFullAmount = isReceiveAll || ((bill.getAmount() - bill.getPaidAmount() - payment.getAmount()) <= 0);
        bill.setStatus(isFullAmount ? EasyConstants.BILL_STATUS.PAID.ordinal() : EasyConstants.BILL_STATUS.PARTIALLY_PAID.ordinal());

        // The paid date only moves forward. A payment dated before the stored paid date leaves it
        // as is, while the first payment sets it.
        if (bill.getPaidDate() == null || bill.getPaidDate().before(payment.getDate())) {
            bill.setPaidDate(payment.getDate());
        }
        // Adding the payment must come after the status test above, which relies on the old paid
        // amount.
        bill.setPaidAmount(bill.getPaidAmount() + payment.getAmount());

        _billRepository.Update(bill, true);

        EasyBillsHelper.updateWidgets(_activity.getApplicationContext());
        // The bill's notification is removed even when the payment is only partial.
        DatabaseHelper.RemoveNotification(_activity, bill.getID());

        Toast.makeText(_activity, String.format(_activity.getResources().getText(isFullAmount ? R.string.bill_marked_as_paid : R.string.bill_marked_as_partially_paid).toString(), bill.getName()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Implemented by the host activity. Each method is called once per confirmed delete or unpay,
     * after the toast is shown.
     */
    public interface IBillManagerListener {
        void onBillUnpaid();

        void onBillDeleted();
    }
}
