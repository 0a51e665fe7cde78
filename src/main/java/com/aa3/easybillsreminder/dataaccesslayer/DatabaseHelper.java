/*
 * Turns repeat rules into concrete Bill rows and handles bills that need a notification or
 * automatic payment. CreateRepeatedBills moves a RepeatedBill's LastUpdateDate forward one period
 * at a time. For each date, it inserts an unpaid copy of the template bill until the generation
 * window, the rule's end date or its X_TIMES count stops it. It then saves the advanced date so
 * the next run resumes from there. The no-argument overload does this for each id from
 * GetIdsToRepeat, using that rule's last bill as template. CreateNotifications auto-pays due
 * auto-pay bills and posts a notification for each other bill, keyed by bill id, which
 * RemoveNotification cancels.
 */
package com.aa3.easybillsreminder.dataaccesslayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.aa3.easybillsreminder.NotificationActivity;
import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.model.Bill;
import com.aa3.easybillsreminder.model.Payment;
import com.aa3.easybillsreminder.model.RepeatedBill;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;

import java.util.Calendar;
import java.util.List;

public class DatabaseHelper {
    /**
     * With createOnEqual true, a bill is still created at the current LastUpdateDate, and its
     * attachments recreated, even when the loop produces nothing.
     */
    public static void CreateRepeatedBills(Context context, Bill bill) {
        CreateRepeatedBills(context, bill, true);
    }

    public static void CreateRepeatedBills(Context context) {
        BillRepository billRepository = new BillRepository(context);
        RepeatedBillRepository repeatedBillRepository = new RepeatedBillRepository(context);
        List<Integer> ids = repeatedBillRepository.GetIdsToRepeat();

        for (int id : ids) {
            Bill b = billRepository.GetLastBillForRepeated(id);

            // create till present date
            if (b != null) {
                // Catch-up mode: only dates the loop reaches are created, with no forced extra
                // bill.
                CreateRepeatedBills(context, b, false);
            }
        }
    }

    /**
     * The passed bill object serves as the template and is mutated and re-added for every
     * occurrence. lastUpdateDate is advanced in place and then written back with
     * setLastUpdateDate.
     */
    private static void CreateRepeatedBills(Context context, Bill bill, boolean createOnEqual) {
        RepeatedBillRepository repeatedBillRepository = new RepeatedBillRepository(context);
        BillRepository billRepository = new BillRepository(context);
        BillAttachmentRepository attachmentRepository = new BillAttachmentRepository(context);

        RepeatedBill rp = bill.getRepeatedBill();
        Calendar lastUpdateDate = rp.getLastUpdateDate();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string; a value that is not an integer makes parseInt
        // throw.
        int generationPeriod = Integer.parseInt(sp.getString("generationPeriod", "366"));

        // Generate bills up to the configured number of days ahead
        Calendar dateTo = Calendar.getInstance();
        // The window ends generationPeriod days from the current moment, including the current
        // time of day.
        dateTo.add(Calendar.DATE, generationPeriod);

        boolean created = false;

        // Continues while three conditions hold: the date is before the window end, it is before
        // the rule's end date (if one is set), and, for X_TIMES rules, fewer bills have been made
        // than RepeatEndTimes.
        while (lastUpdateDate.before(dateTo)
                && ((rp.getEndDate() != null && lastUpdateDate.before(rp.getEndDate())) || (rp.getEndDate() == null))
                && (rp.getRepeatUntil() != RepeatedBill.REPEAT_UNTIL.X_TIMES
                || (rp.getRepeatUntil() == RepeatedBill.REPEAT_UNTIL.X_TIMES && rp.getRepeatEndTimes() > rp.getLastEndTimes()))
            ) {

            switch (rp.getRepeatPeriod()) {
                case DAY:
                    created = true;
                    // create bill for lastupdatedate
                    CreateBillFromRepeated(billRepository, bill, rp, lastUpdateDate);
                    lastUpdateDate.add(Calendar.DATE, rp.getRepeatFrequency());
                    break;
                case WEEK:
                    // DAY_OF_WEEK runs from 1 for Sunday, so dow runs from 0. (i + dow) % 7 gives
                    // the weekday index of each of the next seven days; starting on a Wednesday
                    // (dow 3), i = 0 tests slot 3 and i = 4 wraps to slot 0. Each day is tested
                    // against the RepeatOn bitmask and the same stop rules as the outer loop.
                    int dow = lastUpdateDate.get(Calendar.DAY_OF_WEEK) - 1;
                    for (int i = 0; i < 7; i++) {
                        // test for each day if it valid or not to create bill
                        if ((rp.getRepeatOn() & EasyConstants.repeat_weekly_values[(i + dow) % 7]) != 0
                            && lastUpdateDate.before(dateTo)
                            && ((rp.getEndDate() != null && lastUpdateDate.before(rp.getEndDate())) || (rp.getEndDate() == null))
                            && (rp.getRepeatUntil() != RepeatedBill.REPEAT_UNTIL.X_TIMES
                                || (rp.getRepeatUntil() == RepeatedBill.REPEAT_UNTIL.X_TIMES && rp.getRepeatEndTimes() > rp.getLastEndTimes()))
                        ) {
                            created = true;
                            CreateBillFromRepeated(billRepository, bill, rp, lastUpdateDate);
                        }
                        lastUpdateDate.add(Calendar.DATE, 1);
                    }
                    // we have advanced by all days in week we need to jump the number of weeks remaining
                    lastUpdateDate.add(Calendar.DATE, (rp.getRepeatFrequency() - 1) * 7);
                    break;
                case MONTH:
                    created = true;
                    // create bill for lastupdatedate
                    CreateBillFromRepeated(billRepository, bill, rp, lastUpdateDate);
                    // Calendar.add clamps to the month's length, so Jan 31 plus one month gives
                    // the last day of February, and later months continue from that clamped day.
                    lastUpdateDate.add(Calendar.MONTH, rp.getRepeatFrequency());
                    break;
                case YEAR:
                    created = true;
                    // create bill for lastupdatedate
                    CreateBillFromRepeated(billRepository, bill, rp, lastUpdateDate);
                    lastUpdateDate.add(Calendar.YEAR, rp.getRepeatFrequency());
                    break;
            }
        }

        if (createOnEqual && !created) {
            CreateBillFromRepeated(billRepository, bill, rp, lastUpdateDate);
            // Recreate the attachments for the new bill
            attachmentRepository.RecreateForBill(bill);
        }

        // Update last update date
        rp.setLastUpdateDate(lastUpdateDate);
        // Saves both the advanced date and any LastEndTimes increments made in
        // CreateBillFromRepeated.
        repeatedBillRepository.Update(rp);
    }

    /**
     * Resets the per-occurrence fields so each copy starts unpaid and unnotified at the given due
     * date. For X_TIMES rules, it also raises LastEndTimes, which the loop checks: with
     * RepeatEndTimes 5 and LastEndTimes 3, two more bills are created.
     */
    private static void CreateBillFromRepeated(BillRepository repository, Bill bill, RepeatedBill rp, Calendar due) {
        // set bill data
        bill.setID(0);
        bill.setDueDate(due);
        bill.setPaidDate(null);
        bill.setPaidAmount(0.0);
        bill.setNotificationDone(false);
        bill.setStatus(EasyConstants.BILL_STATUS.UNPAID.ordinal());
        // add bill in db
        repository.Add(bill, true);

        if (rp.getRepeatUntil() == RepeatedBill.REPEAT_UNTIL.X_TIMES) {
            rp.setLastEndTimes(rp.getLastEndTimes() + 1);
        }
    }

    public static void CreateNotifications(Context context) {
        BillRepository billRepository = new BillRepository(context);
        PaymentRepository paymentRepository = new PaymentRepository(context);
        // Each bill returned here either gets paid automatically (auto-pay and due today or
        // earlier) or gets a notification; an auto-pay bill due later gets neither.
        List<Bill> bills = billRepository.GetNotifications(false);
        int defaults;

        Intent notificationIntent = new Intent(context, NotificationActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Lights are always on; sound and vibration follow preferences that default to true.
        if (sharedPref.getBoolean("sound", true)) {
            defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
        } else {
            defaults = Notification.DEFAULT_LIGHTS;
        }

        if (sharedPref.getBoolean("vibrate", true)) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        Calendar today = Calendar.getInstance();
        // Clearing every time-of-day field leaves midnight of today, so the comparisons below work
        // on whole days.
        today.clear(Calendar.MILLISECOND);
        today.clear(Calendar.SECOND);
        today.clear(Calendar.MINUTE);
        today.clear(Calendar.HOUR_OF_DAY);
        today.clear(Calendar.HOUR);
        today.clear(Calendar.AM_PM);

        for (int i = 0; i < bills.size(); i++) {
            Bill bill = bills.get(i);
            if (bill.getAutoPay()) {
                if (bill.getDueDate().compareTo(today) <= 0) {
                    // Records a payment of the full bill amount, dated today.
                    Payment payment = new Payment(today, bill.getAmount(), context.getString(R.string.bill_paid_automatically), bill.getID());
                    paymentRepository.Add(payment);

                    bill.setStatus(EasyConstants.BILL_STATUS.PAID.ordinal());

                    // Keep the latest payment date
                    if (bill.getPaidDate() == null || bill.getPaidDate().before(payment.getDate())) {
                        bill.setPaidDate(payment.getDate());
                    }

                    bill.setPaidAmount(bill.getPaidAmount() + payment.getAmount());
                    billRepository.Update(bill, false);
                    // Refreshes the home-screen widgets after each auto-paid bill.
                    EasyBillsHelper.updateWidgets(context);
                }
            } else {
                notificationIntent.putExtra("BillId", bill.getID());
                // Using the bill id as request code gives each bill its own PendingIntent, because
                // extras do not make intents distinct; FLAG_UPDATE_CURRENT replaces the BillId
                // extra on reuse.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, bill.getID(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, EasyConstants.NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(bill.getName())
                        .setSmallIcon(bill.getDueDate().before(today) ?
                                R.drawable.ic_easy_bills_notification_overdue :
                                (bill.getDueDate().equals(today) ? R.drawable.ic_easy_bills_notification_duetoday : R.drawable.ic_easy_bills_notification))
                        .setAutoCancel(true) // Automatically dismiss the notification when someone clicks on it
                        .setDefaults(defaults)
                        .setContentText(EasyBillsHelper.GetNotificationDisplayDate(bill, context));

                // Pending intent tells the Notification Manager what to do when the user clicks the notification
                builder.setContentIntent(pendingIntent);

                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setColor(ContextCompat.getColor(context, bill.getDueDate().before(today) ? R.color.notification_overdue : (bill.getDueDate().equals(today) ? R.color.notification_due_today : R.color.notification_upcomig)));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On Android 8.0 and later, a notification posted to a channel that does not
                    // exist is not shown, so the channel is created before notify.
                    NotificationChannel channel = new NotificationChannel(EasyConstants.NOTIFICATION_CHANNEL_ID, EasyConstants.NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                    manager.createNotificationChannel(channel);
                }

                // Build and issue the notification
                // Because we're building multiple notifications, we need a unique id so we don't overwrite the existing ones.
                // The bill ID is unique, so it's safe to use it.
                manager.notify(bill.getID(), builder.build());
            }
        }
    }

    /**
     * Pass the bill id, since CreateNotifications posts each notification under its bill id.
     */
    public static void RemoveNotification(Context context, int notificationID) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationID);
    }
}
