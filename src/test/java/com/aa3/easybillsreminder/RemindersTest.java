/*
 * Robolectric tests that drive the reminder, recurring-bill and widget paths from start to end.
 * Bills are written through BillRepository and the real alarms are scheduled through AlarmHelper.
 * fireAlarm then sends an alarm's PendingIntent, lets its receiver queue a JobIntentService job,
 * and runs that service's onHandleWork directly on the test thread. The assertions read the shadow
 * NotificationManager, the repositories, the activities that were started, or the widget's views.
 * setUp must run before each test: it resets the database and empties JobIntentService's static
 * enqueuer cache so that jobs reach this test's JobScheduler.
 */
package com.aa3.easybillsreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.test.core.app.ApplicationProvider;

import com.aa3.easybillsreminder.alarm.AlarmHelper;
import com.aa3.easybillsreminder.alarm.NotificationAlarmReceiver;
import com.aa3.easybillsreminder.alarm.RecurringAlarmReceiver;
import com.aa3.easybillsreminder.dataaccesslayer.BillRepository;
import com.aa3.easybillsreminder.dataaccesslayer.PaymentRepository;
import com.aa3.easybillsreminder.dataaccesslayer.RepeatedBillRepository;
import com.aa3.easybillsreminder.model.Bill;
import com.aa3.easybillsreminder.model.Category;
import com.aa3.easybillsreminder.model.Payment;
import com.aa3.easybillsreminder.model.RepeatedBill;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private Application app;
    /**
     * Shared by the helpers and the assertions, and rebuilt in setUp after the database reset so
     * each test sees only its own bills.
     */
    private BillRepository bills;

    @Before
    public void setUp() throws Exception {
        // The reset comes before the repository below is created, so no bill from an earlier test
        // shows up in counts or notifications.
        TestSupport.resetDatabase();
        // JobIntentService keeps its enqueuer (holding an earlier test's JobScheduler) in a static map
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The field is private and static, so it is opened up and read with a null receiver.
        // Clearing it makes the next enqueue build a new enqueuer bound to this test's
        // JobScheduler; without that, getPendingJob in fireAlarm would find no job.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        app = ApplicationProvider.getApplicationContext();
        bills = new BillRepository(app);
    }

    /** Midnight of today + days, as the repositories read dates back. */
    private static Calendar day(int days) {
        // Formatting to yyyy-MM-dd and parsing back through GetDate drops the time of day: today
        // at 15:30 with days=2 becomes the bare date two days on. Locale.US keeps the digits ASCII
        // whatever the default locale is.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return EasyBillsHelper.GetDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime()));
    }

    /**
     * Saves a bill due dueIn days from today and returns the same object. The tests read getID()
     * from it afterwards, so they rely on Add setting the ID on it.
     */
    private Bill addBill(String name, double amount, int dueIn, int notificationDays, boolean autoPay, int type, RepeatedBill rb) {
        Bill bill = new Bill();
        bill.setName(name);
        bill.setAmount(amount);
        bill.setDueDate(day(dueIn));
        bill.setNotificationDays(notificationDays);
        bill.setAutoPay(autoPay);
        bill.setType(type);
        // A type of 0 gets the payable catch-all sub-category; any other type gets the receivable
        // one.
        bill.setCategory(new Category(type == 0 ? EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ID : EasyConstants.OTHER_RECEIVABLE_SUB_CATEGORY_ID));
        bill.setRepeatedBill(rb);
        bills.Add(bill, false);
        return bill;
    }

    /**
     * Matches alarms by the receiver class named in each PendingIntent's saved intent. If several
     * alarms match, the last one in the list wins; if none match, the result is null.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                found = alarm;
            }
        }
        return found;
    }

    /** Fires the alarm's broadcast, then runs the job its receiver queued, as JobScheduler would. */
    private void fireAlarm(Class<?> receiver, int jobId) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(receiver);
        assertNotNull(alarm);
        // The broadcast is only queued here; the receiver runs once the main looper is idled.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        // The receiver must have enqueued its work under jobId. That works only because setUp
        // cleared the cached enqueuers.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(jobId);
        assertNotNull("receiver queued no job", job);
        @SuppressWarnings("unchecked")
        Class<? extends JobIntentService> serviceClass = (Class<? extends JobIntentService>) Class.forName(job.getService().getClassName());
        // create() runs the service's onCreate. onHandleWork is protected, so it is looked up on
        // JobIntentService and invoked by reflection with an empty intent, running synchronously.
        JobIntentService service = Robolectric.buildService(serviceClass).create().get();
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, new Intent());
    }

    @Test
    public void startingMainActivitySchedulesBothDailyAlarms() {
        // The time is stored as H:mm text, which launching MainActivity is expected to turn into a
        // daily 07:45 alarm.
        EasyBillsHelper.SetSharedPreferencesValue("reminderTime", "7:45", app);

        Robolectric.buildActivity(MainActivity.class).setup();

        ShadowAlarmManager.ScheduledAlarm reminder = alarmFor(NotificationAlarmReceiver.class);
        ShadowAlarmManager.ScheduledAlarm recurring = alarmFor(RecurringAlarmReceiver.class);
        assertNotNull(reminder);
        assertNotNull(recurring);
        // The expected trigger is today at 07:45:00.000 local time, repeating daily. The recurring
        // alarm reuses the calendar, whose seconds and milliseconds are already zero, for 00:01
        // the same day.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 7);
        at.set(Calendar.MINUTE, 45);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        assertEquals(at.getTimeInMillis(), reminder.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, reminder.interval);
        at.set(Calendar.HOUR_OF_DAY, 0);
        at.set(Calendar.MINUTE, 1);
        assertEquals(at.getTimeInMillis(), recurring.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, recurring.interval);
    }

    @Test
    public void reminderAlarmNotifiesDueBillsAndPaysAutoPayBills() throws Exception {
        // Arguments are name, amount, days until due, notification days, auto-pay, type and
        // series. Rent (3 days late), Phone (due today) and Power (due in 2 with a 3-day window)
        // should notify. Water, due in 10, is outside its 3-day window, and the two bills with -1
        // get no notification.
        Bill overdue = addBill("Rent", 500, -3, 0, false, 0, null);
        Bill today = addBill("Phone", 40, 0, 0, false, 0, null);
        Bill soon = addBill("Power", 75.5, 2, 3, false, 0, null);
        Bill later = addBill("Water", 20, 10, 3, false, 0, null);
        Bill silent = addBill("Gym", 30, 0, -1, false, 0, null);
        Bill auto = addBill("Internet", 60, 0, -1, true, 0, null);
        // Schedules the real reminder alarm so that fireAlarm can find and send it.
        AlarmHelper.SetNotificationAlarm(app, 8, 0, false);

        fireAlarm(NotificationAlarmReceiver.class, EasyConstants.NOTIFICATION_ALARM_JOB_ID);

        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
        // Exactly three notifications, so Water, Gym and the auto-paid Internet post nothing.
        assertEquals(3, nm.size());
        // Each row holds the bill, its text resource, the day count formatted into that text, and
        // the small icon. Notifications are looked up by the bill's ID.
        Object[][] expected = {
                {overdue, R.string.xamount_overdue_xdays_ago, 3, R.drawable.ic_easy_bills_notification_overdue},
                {today, R.string.xamount_due_today, 0, R.drawable.ic_easy_bills_notification_duetoday},
                {soon, R.string.xamount_due_in_xdays, 2, R.drawable.ic_easy_bills_notification}};
        for (Object[] e : expected) {
            Bill bill = (Bill) e[0];
            Notification n = nm.getNotification(bill.getID());
            assertNotNull(bill.getName(), n);
            assertEquals(bill.getName(), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // The expected text is rebuilt from the same resource, for example Rent with its
            // currency-formatted 500 and the day count 3.
            assertEquals(app.getString((int) e[1], EasyBillsHelper.DisplayDoubleWithCurrency(bill.getAmount(), app), (int) e[2]),
                    n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(bill.getName(), (int) e[3], n.getSmallIcon().getResId());
        }
        assertNull(nm.getNotification(later.getID()));
        assertNull(nm.getNotification(silent.getID()));

        // The auto-pay bill is read back from the store: it is marked paid for its full 60 and has
        // one payment carrying the automatic-payment note.
        Bill paid = bills.Get(auto.getID());
        assertEquals(EasyConstants.BILL_STATUS.PAID.ordinal(), paid.getStatus());
        assertEquals(60, paid.getPaidAmount(), 0.001);
        List<Payment> payments = paid.GetPayments();
        assertEquals(1, payments.size());
        assertEquals(app.getString(R.string.bill_paid_automatically), payments.get(0).getNote());
    }

    @Test
    public void reminderCountsCalendarDaysAcrossADaylightSavingChange() throws Exception {
        // The default zone is saved so that finally can restore it; the zone is process-wide and
        // would leak into later tests.
        TimeZone zone = TimeZone.getDefault();
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        start.add(Calendar.DATE, 1);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 60);
        // Clocks go forward an hour at 02:00 tomorrow, so tomorrow has 23 hours
        TimeZone.setDefault(new SimpleTimeZone(0, "Test", start.get(Calendar.MONTH), start.get(Calendar.DATE), 0, 7200000,
                end.get(Calendar.MONTH), end.get(Calendar.DATE), 0, 7200000));
        try {
            // Due in 2 days, with a 23-hour day in between, so only 47 hours pass. Dividing
            // elapsed milliseconds by a day would give 1, so seeing 2 in the text shows that
            // calendar days are counted.
            Bill soon = addBill("Power", 75.5, 2, 3, false, 0, null);
            AlarmHelper.SetNotificationAlarm(app, 8, 0, false);

            fireAlarm(NotificationAlarmReceiver.class, EasyConstants.NOTIFICATION_ALARM_JOB_ID);

            Notification n = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(soon.getID());
            assertEquals(app.getString(R.string.xamount_due_in_xdays, EasyBillsHelper.DisplayDoubleWithCurrency(75.5, app), 2),
                    n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void tappingAReminderOpensThatBillOverTheMainScreen() throws Exception {
        // Due tomorrow with a 2-day window, so a notification is posted and its contentIntent can
        // be tapped.
        Bill bill = addBill("Phone", 40, 1, 2, false, 0, null);
        AlarmHelper.SetNotificationAlarm(app, 8, 0, false);
        fireAlarm(NotificationAlarmReceiver.class, EasyConstants.NOTIFICATION_ALARM_JOB_ID);
        PendingIntent tap = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getNotification(bill.getID()).contentIntent;

        // The PendingIntent starts NotificationActivity, which in turn is expected to start
        // MainActivity and then BillActivity.
        tap.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, opened).setup().get();
        // Most recent first: the bill screen on top of the main screen
        Intent billScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(BillActivity.class.getName(), billScreen.getComponent().getClassName());
        // The bill travels as a serializable extra under "Bill"; it is compared by ID rather than
        // by object.
        assertEquals(bill.getID(), ((Bill) billScreen.getSerializableExtra("Bill")).getID());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The bill deleted after the reminder was posted: a message and the main screen only
        bills.Delete(bill.getID());
        // The same PendingIntent is sent again, this time for a bill that no longer exists.
        tap.send();
        activity = Robolectric.buildActivity(NotificationActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.bill_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Null here proves that no BillActivity followed the main screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Saves a monthly series that starts today, with one bill already made (lastEndTimes 1) and
     * the next one due a month on, then saves its first bill, due today, linked to it. until
     * chooses whether endDate or endTimes applies; the unused one is passed as null or 0.
     */
    private RepeatedBill addMonthlySeries(String name, RepeatedBill.REPEAT_UNTIL until, Calendar endDate, int endTimes) {
        // A series whose first bill (today) was made when it was saved: the next one is a month on
        RepeatedBill rb = new RepeatedBill();
        rb.setRepeatPeriod(RepeatedBill.REPEAT_PERIOD.MONTH);
        rb.setRepeatFrequency(1);
        rb.setRepeatUntil(until);
        rb.setRepeatStartDate(day(0));
        rb.setRepeatEndDate(endDate);
        rb.setRepeatEndTimes(endTimes);
        rb.setLastEndTimes(1);
        Calendar next = day(0);
        next.add(Calendar.MONTH, 1);
        rb.setLastUpdateDate(next);
        // The ID returned by the repository is set on the series before the bill that references
        // it is saved.
        rb.setID(new RepeatedBillRepository(app).Add(rb));
        addBill(name, 10, 0, 2, false, 0, rb);
        return rb;
    }

    /**
     * Counts only bills whose name equals the argument, whatever else Search returns.
     */
    private int countBills(String name) {
        int count = 0;
        for (Bill bill : bills.Search(name)) {
            if (bill.getName().equals(name)) count++;
        }
        return count;
    }

    @Test
    public void recurringAlarmAddsTheNextBillsOfMonthlySeries() throws Exception {
        // A generation window of 100 days, stored as text.
        EasyBillsHelper.SetSharedPreferencesValue("generationPeriod", "100", app);
        addMonthlySeries("Forever", RepeatedBill.REPEAT_UNTIL.FOREVER, null, 0);
        addMonthlySeries("EndDate", RepeatedBill.REPEAT_UNTIL.END_DATE, day(50), 0);
        addMonthlySeries("ThreeTimes", RepeatedBill.REPEAT_UNTIL.X_TIMES, null, 3);
        // This series ended yesterday, so no bill after its first should be generated.
        addMonthlySeries("Ended", RepeatedBill.REPEAT_UNTIL.END_DATE, day(-1), 0);
        AlarmHelper.SetRecurringAlarm(app);

        fireAlarm(RecurringAlarmReceiver.class, EasyConstants.RECURRING_ALARM_JOB_ID);

        // 100 days ahead: months +1..+3; the end date (50 days) allows +1; three times allows +1, +2
        assertEquals(4, countBills("Forever"));
        assertEquals(2, countBills("EndDate"));
        assertEquals(3, countBills("ThreeTimes"));
        assertEquals(1, countBills("Ended"));
    }

    @Test
    public void widgetShowsPayableTotalsAndLastPaymentAndOpensTheApp() throws Exception {
        // The payables are Overdue 10 (one day late), Today 20, Soon 30 (in 5 days) and Later 40
        // (in 20 days). Income is a receivable of type 1 and Paid is settled, and the expected
        // totals count neither.
        addBill("Overdue", 10, -1, 0, false, 0, null);
        addBill("Income", 1000, -1, 0, false, 1, null);
        addBill("Today", 20, 0, 0, false, 0, null);
        addBill("Soon", 30, 5, 0, false, 0, null);
        addBill("Later", 40, 20, 0, false, 0, null);
        Bill paid = addBill("Paid", 15, -10, 0, false, 0, null);
        // The status is set after Add and saved with Update. The 15 payment dated ten days ago
        // then becomes the widget's last payment.
        paid.setStatus(EasyConstants.BILL_STATUS.PAID.ordinal());
        bills.Update(paid, false);
        new PaymentRepository(app).Add(new Payment(day(-10), 15, "", paid.getID()));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        // Resized tall enough for all three rows: the provider refreshes the widget
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 250);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
        widgets.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));

        View view = widgets.getViewFor(id);
        // Each row holds the view-id stem, label, amount and bill count. The next-30-days figure
        // is 70 = Soon 30 + Later 40, with count 2; today's and the overdue bill are not in it.
        String[][] expected = {
                {"Overdue", app.getString(R.string.overdue), money(10), "1"},
                {"DueToday", app.getString(R.string.due_today), money(20), "1"},
                {"Next7Days", app.getString(R.string.next_7days), money(30), "1"},
                {"Next30Days", app.getString(R.string.next_30days), money(70), "2"}};
        for (String[] e : expected) {
            assertEquals(e[1], text(view, "textView" + e[0]));
            assertEquals(e[0], e[2], text(view, "textView" + e[0] + "Value"));
            assertEquals(e[0], app.getString(R.string.n_bills, e[3]), text(view, "textView" + e[0] + "Info"));
        }
        assertEquals(app.getString(R.string.last_payment), text(view, "textViewLastPayment"));
        assertEquals(money(15), text(view, "textViewLastPaymentValue"));
        // The info line is the bill name, a dash, and the payment date in yyyy/MM/dd.
        assertEquals("Paid - " + new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(day(-10).getTime()), text(view, "textViewLastPaymentInfo"));
        // Which rows are visible depends on the height sent in the options broadcast above.
        assertEquals(View.VISIBLE, view.findViewById(R.id.linearLayoutRow2).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.linearLayoutRow3).getVisibility());

        // The click fires the widget's PendingIntent; the looper is idled before the started
        // activity is read.
        view.findViewById(R.id.linearLayoutContainer).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    private String money(double value) {
        // Uses the app's own formatter, so the expected strings follow the current currency
        // setting.
        return EasyBillsHelper.DisplayDoubleWithCurrency(value, app);
    }

    private String text(View root, String idName) {
        // The view is looked up by resource name so the loop above can build IDs such as
        // textViewOverdueValue. An unknown name gives ID 0, and the cast then hits a null view.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
