/*
 * Robolectric tests that drive the bill edit screen as a user would and then check what reached
 * the database through BillRepository. Tests open BillActivity with the intent extras the app
 * uses, fill fields through views and the betterpickers number and calendar dialogs, and save,
 * delete or attach through menu items. Each interaction is followed by idling the main looper so
 * posted fragment and dialog work runs before the next lookup. Repeating series are built with
 * RepeatedBillRepository and DatabaseHelper.CreateRepeatedBills, and later assertions index the
 * stored list by position. Every test starts from a reset database.
 */
package com.aa3.easybillsreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.aa3.easybillsreminder.dataaccesslayer.BillRepository;
import com.aa3.easybillsreminder.dataaccesslayer.DatabaseHelper;
import com.aa3.easybillsreminder.dataaccesslayer.RepeatedBillRepository;
import com.aa3.easybillsreminder.model.Bill;
import com.aa3.easybillsreminder.model.Category;
import com.aa3.easybillsreminder.model.RepeatedBill;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillTest {
    /**
     * Context shared by the activities, the repositories and the preference lookups.
     */
    private Application _app;
    /**
     * Read side of every assertion; set up fresh in setUp so it sees the database reset just
     * before it.
     */
    private BillRepository _bills;

    @Before
    public void setUp() throws Exception {
        // Runs before the repository is made so each test starts with no stored bills and no
        // series.
        TestSupport.resetDatabase();
        _app = ApplicationProvider.getApplicationContext();
        _bills = new BillRepository(_app);
    }

    /**
     * Robolectric holds posted main-thread work until the looper is idled, so fragment commits,
     * dialog shows and click handlers only take effect after this call.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Due dates in the tests all come from here, so a bill's expected date is day(i, 0) for the
     * i-th bill of a series.
     */
    private static Calendar day(int months, int days) {
        Calendar result = EasyBillsHelper.GetDate(EasyBillsHelper.GetDate(Calendar.getInstance()));
        // Month by month, as a series is made: from the 30th, February's 28th is followed by the 28th
        for (int i = 0; i < months; i++)
            result.add(Calendar.MONTH, 1);
        // Days are added after the months, so day(1, 3) from 30 January gives 28 February plus 3,
        // which is 3 March; adding two months at once from 31 January would give 31 March instead
        // of the 28 March the stepwise loop gives.
        result.add(Calendar.DATE, days);
        return result;
    }

    /** As BillListFragment starts it: no extra, "selectedDate" (calendar view) or "Bill" (edit). */
    private BillActivity open(String extra, java.io.Serializable value) {
        Intent intent = new Intent(_app, BillActivity.class);
        if (extra != null) intent.putExtra(extra, value);
        // setup() takes the activity through create, start and resume before the looper is idled.
        BillActivity activity = Robolectric.buildActivity(BillActivity.class, intent).setup().get();
        // Without this the bill fragment and its views may not be attached yet when the test looks
        // them up.
        idle();
        return activity;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Calls the selection handler directly with a RoboMenuItem of that id, so the menu need not be
     * inflated or shown.
     */
    private static void menu(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /**
     * Gives null when no fragment has that tag, so callers must first open the dialog.
     */
    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Types digits on the betterpickers number pad that is showing, then taps its done button. */
    private static void typeNumber(FragmentActivity activity, String digits) {
        // The pad must already be showing under the "number_dialog" tag, or this lookup fails.
        View pad = dialog(activity, "number_dialog").getView();
        int[] rows = {R.id.first, R.id.second, R.id.third};
        int[] keys = {R.id.key_left, R.id.key_middle, R.id.key_right};
        for (char c : digits.toCharArray()) {
            // Only the characters 0 to 9 map to a key; any other character gives an index outside
            // the arrays.
            int d = c - '0';
            // Keys 1 to 9 sit three to a row, so digit d is on row (d - 1) / 3 at column (d - 1) %
            // 3; 5 gives row index 1 and column 1, the middle key of the second row, while 0 is
            // the middle key of the fourth row.
            View row = pad.findViewById(d == 0 ? R.id.fourth : rows[(d - 1) / 3]);
            row.findViewById(d == 0 ? R.id.key_middle : keys[(d - 1) % 3]).performClick();
        }
        // The typed value only reaches the form once done is tapped, and the looper is idled so
        // the result is shown.
        pad.findViewById(R.id.done_button).performClick();
        idle();
    }

    private static void setName(Activity activity, String name) {
        ((EditText) activity.findViewById(R.id.editTextName)).setText(name);
    }

    /** Amount through the bill form's number picker */
    private static void setAmount(BillActivity activity, String amount) {
        // Tapping the amount row opens the number pad that typeNumber then fills.
        click(activity, R.id.linearLayoutAmount);
        typeNumber(activity, amount);
    }

    /**
     * An empty search returns every stored bill; the tests read this list in due-date order,
     * position i being the i-th bill of a series.
     */
    private List<Bill> stored() { return _bills.Search(""); }

    /** A stored monthly series from today on (`times` bills, or until `end`), made as the app makes them. */
    private List<Bill> series(int times, Calendar end) {
        Bill bill = new Bill();
        bill.setName("Rent"); bill.setAmount(100); bill.setDueDate(day(0, 0));
        // The category is built in memory and not stored here.
        bill.setCategory(new Category(20, "Other", 102, 35));
        RepeatedBill repeat = new RepeatedBill();
        repeat.setRepeatFrequency(1); repeat.setRepeatPeriod(RepeatedBill.REPEAT_PERIOD.MONTH);
        // With no end date the series stops after `times` bills; with an end date the count is
        // still set but END_DATE decides.
        repeat.setRepeatUntil(end == null ? RepeatedBill.REPEAT_UNTIL.X_TIMES : RepeatedBill.REPEAT_UNTIL.END_DATE);
        repeat.setRepeatEndTimes(times); repeat.setRepeatEndDate(end);
        // The series counts from the first bill's due date.
        repeat.setLastUpdateDate(bill.getDueDate());
        bill.setRepeatedBill(repeat);
        // The series is stored first so its ID is set on the RepeatedBill that the bill holds
        // before the bills of the series are written.
        repeat.setID(new RepeatedBillRepository(_app).Add(repeat));
        DatabaseHelper.CreateRepeatedBills(_app, bill);
        return stored();
    }

    @Test
    public void newBill_isSavedWithTheEnteredFields() {
        // The "selectedDate" extra sets the initial due date, checked against the shown text
        // before it is changed.
        BillActivity activity = open("selectedDate", day(0, 2));
        assertEquals(EasyBillsHelper.GetDisplayDate(day(0, 2).getTime(), activity),
                ((TextView) activity.findViewById(R.id.textViewDueDateValue)).getText().toString());
        setName(activity, "Salary");
        ((EditText) activity.findViewById(R.id.editTextNote)).setText("May");
        setAmount(activity, "1250");
        click(activity, R.id.radioButtonReceivable);

        // due date through the betterpickers calendar: a day tap, then done
        click(activity, R.id.linearLayoutDueDate);
        // The date picker is a child of the bill fragment, not of the activity, so it is found
        // through the fragment tagged "BillFragment".
        CalendarDatePickerDialogFragment picker = (CalendarDatePickerDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("BillFragment").getChildFragmentManager().findFragmentByTag("fragment_date_picker");
        Calendar due = day(1, 3);
        // Selecting the day alone does not commit it; the done button below does.
        picker.onDayOfMonthSelected(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        picker.getView().findViewById(R.id.done_button).performClick();
        idle();

        // category from the list of receivable categories
        click(activity, R.id.linearLayoutCategory);
        ExpandableListView categories = dialog(activity, "CategoryListDialog").getDialog().findViewById(R.id.expandableListViewCategory);
        // The first child of the first group is kept so its ID can be compared with the saved
        // bill's category.
        Category chosen = (Category) categories.getExpandableListAdapter().getChild(0, 0);
        // The click needs the flat list position, which is worked out from the packed group 0,
        // child 0 position.
        categories.performItemClick(null, categories.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        idle();

        // reminder 5 days before
        click(activity, R.id.linearLayoutNotification);
        androidx.appcompat.app.AlertDialog reminder = (androidx.appcompat.app.AlertDialog) dialog(activity, "NotificationDialog").getDialog();
        reminder.findViewById(R.id.textViewCountValue).performClick();
        idle();
        // Tapping the count value opened a number pad over the reminder dialog; its typed 5
        // becomes the days before the due date.
        typeNumber(activity, "5");
        reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Saving writes the bill and closes the screen, which the final isFinishing check
        // confirms.
        menu(activity, R.id.action_save_bill);

        List<Bill> bills = stored();
        assertEquals(1, bills.size());
        Bill bill = bills.get(0);
        assertEquals("Salary", bill.getName());
        assertEquals("May", bill.getNote());
        assertEquals(1250, bill.getAmount(), 0.001);
        assertEquals(EasyBillsHelper.GetDate(due), EasyBillsHelper.GetDate(bill.getDueDate()));
        assertEquals(chosen.getID(), bill.getCategory().getID());
        // The first category is income only because receivable was selected earlier, so the list
        // offered receivable categories.
        assertEquals(Category.CATEGORY_TYPE.INCOME, chosen.getType());
        assertEquals(5, bill.getNotificationDays());
        // The test expects receivable to be stored as type 1.
        assertEquals(1, bill.getType());
        assertNull(bill.getRepeatedBill());
        // No repeat was set, so the bill is saved on its own with no series.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reminderConfirmedUnchanged_staysNoneOrOnTheDueDate() {
        BillActivity activity = open(null, null);
        TextView shown = activity.findViewById(R.id.textViewNotificationValue);
        String[] expected = {activity.getString(R.string.none), activity.getString(R.string.on_due_date)};
        // Round 0 turns the reminder off and expects "none"; round 1 turns it on with 0 days and
        // expects the due-date text.
        for (int i = 0; i < 2; i++) {
            // the switch off, then on with 0 days
            click(activity, R.id.linearLayoutNotification);
            androidx.appcompat.app.AlertDialog reminder = (androidx.appcompat.app.AlertDialog) dialog(activity, "NotificationDialog").getDialog();
            ((android.widget.Switch) reminder.findViewById(R.id.switchNotification)).setChecked(i == 1);
            // The count is only typed when the switch is on.
            if (i == 1) {
                reminder.findViewById(R.id.textViewCountValue).performClick();
                idle();
                typeNumber(activity, "0");
            }
            reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // A 0-day reminder must read as "on the due date", not as none.
            assertEquals(expected[i], shown.getText().toString());
            // opened again and confirmed as it is
            click(activity, R.id.linearLayoutNotification);
            ((androidx.appcompat.app.AlertDialog) dialog(activity, "NotificationDialog").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // Confirming the reopened dialog untouched must keep the value just set, for both the
            // off case and the 0-day case.
            assertEquals(expected[i], shown.getText().toString());
        }
    }

    @Test
    public void newMonthlyBillRepeatingThreeTimes_makesThreeBillsOfOneSeries() {
        BillActivity activity = open(null, null);
        setName(activity, "Rent");
        setAmount(activity, "100");
        // auto-pay on a new bill: no reminder
        click(activity, R.id.switchAutoPay);
        // Auto-pay hides the reminder row, and the saved bills are later expected to carry -1
        // notification days.
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutNotification).getVisibility());
        click(activity, R.id.linearLayoutRepeat);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) dialog(activity, "RepeatDialog").getDialog();
        // The dialog opens on a monthly period; the spinnerUntil selection below is made by enum
        // ordinal, so its entries must follow the order of REPEAT_UNTIL.
        assertEquals("Month", ((Spinner) dialog.findViewById(R.id.spinnerPeriod)).getSelectedItem());
        ((Spinner) dialog.findViewById(R.id.spinnerUntil)).setSelection(RepeatedBill.REPEAT_UNTIL.X_TIMES.ordinal());
        dialog.findViewById(R.id.textViewTimesValue).performClick();
        idle();
        typeNumber(activity, "3");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The summary names the period, the day of the month taken from today and the count, in
        // three lines.
        assertEquals("Every 1 Month\nOn " + day(0, 0).get(Calendar.DAY_OF_MONTH) + "\nRepeat for 3 times",
                ((TextView) activity.findViewById(R.id.textViewRepeatValue)).getText().toString());

        menu(activity, R.id.action_save_bill);

        List<Bill> bills = stored();
        // Three times means three bills in all, the first included, due today and one and two
        // months on.
        assertEquals(3, bills.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(EasyBillsHelper.GetDate(day(i, 0)), EasyBillsHelper.GetDate(bills.get(i).getDueDate()));
            // All bills must share the one series ID, and that ID is checked to be stored and
            // positive after the loop.
            assertEquals(bills.get(0).getRepeatedBill().getID(), bills.get(i).getRepeatedBill().getID());
            assertEquals(100, bills.get(i).getAmount(), 0.001);
            assertTrue(bills.get(i).getAutoPay());
            // -1 is what the test expects for a bill that has no reminder.
            assertEquals(-1, bills.get(i).getNotificationDays());
        }
        assertTrue(bills.get(0).getRepeatedBill().getID() > 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editingASeriesBill_asksThisBillOnlyOrFutureBillsAlso() {
        // Four monthly bills due today and one, two and three months on, all in one series.
        List<Bill> bills = series(4, null);
        // this bill only: the third bill alone
        BillActivity activity = open("Bill", bills.get(2));
        setName(activity, "Flat");
        menu(activity, R.id.action_save_bill);
        // Saving a bill of a series first asks how far the change reaches; the positive button is
        // "this bill only".
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.this_bill_only), question.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Only the third bill was renamed.
        assertEquals("Rent Rent Flat Rent ", names());

        // future bills also: the second bill and every later one, amount included
        activity = open("Bill", stored().get(1));
        setName(activity, "House");
        setAmount(activity, "120");
        menu(activity, R.id.action_save_bill);
        // The negative button applies the change to this bill and every later one in the series.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The third bill's earlier "Flat" is overwritten too, because it comes after the edited
        // second bill.
        assertEquals("Rent House House House ", names());
        bills = stored();
        // The first bill is before the edited one, so it keeps its amount of 100.
        assertEquals(100, bills.get(0).getAmount(), 0.001);
        for (int i = 1; i < 4; i++) {
            assertEquals(120, bills.get(i).getAmount(), 0.001);
            assertEquals(EasyBillsHelper.GetDate(day(i, 0)), EasyBillsHelper.GetDate(bills.get(i).getDueDate()));
            assertEquals(bills.get(0).getRepeatedBill().getID(), bills.get(i).getRepeatedBill().getID());
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void untilADateSeries_unchangedRepeatStillAsks() {
        // The assertion expects two bills for an end date two months out.
        assertEquals(2, series(0, day(2, 0)).size());
        BillActivity activity = open("Bill", stored().get(0));
        setName(activity, "Flat");
        // the repeat dialog confirmed as it is
        click(activity, R.id.linearLayoutRepeat);
        ((androidx.appcompat.app.AlertDialog) dialog(activity, "RepeatDialog").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Though the repeat dialog was confirmed, the series was not changed, so the save still
        // asks the question.
        menu(activity, R.id.action_save_bill);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // "This bill only" renames the first bill and leaves the second bill as it was.
        assertEquals("Flat Rent ", names());
        assertEquals(stored().get(0).getRepeatedBill().getID(), stored().get(1).getRepeatedBill().getID());
    }

    @Test
    public void untilADateSeries_switchedToTimesInARecreatedDialog_takesTheShownCount() {
        series(0, day(2, 0));
        org.robolectric.android.controller.ActivityController<BillActivity> controller =
                Robolectric.buildActivity(BillActivity.class, new Intent(_app, BillActivity.class).putExtra("Bill", stored().get(0))).setup();
        idle();
        click(controller.get(), R.id.linearLayoutRepeat);
        // the screen is recreated with the dialog open
        controller.recreate();
        // After recreate the dialog is looked up again in the new activity, since the old
        // references belong to the destroyed one.
        idle();
        BillActivity activity = controller.get();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) dialog(activity, "RepeatDialog").getDialog();
        // The count shown after recreation is 1.
        assertEquals("1", ((TextView) dialog.findViewById(R.id.textViewTimesValue)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.spinnerUntil)).setSelection(RepeatedBill.REPEAT_UNTIL.X_TIMES.ordinal());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the recreated dialog must still close it and pass its values to the screen.
        assertFalse(dialog.isShowing());
        String repeat = ((TextView) activity.findViewById(R.id.textViewRepeatValue)).getText().toString();
        // The summary must take the count that was shown, 1.
        assertTrue(repeat, repeat.endsWith("Repeat for 1 times"));
    }

    /**
     * Names of all stored bills in list order, each followed by a space, so "Flat" then "Rent"
     * gives "Flat Rent ".
     */
    private String names() {
        StringBuilder text = new StringBuilder();
        for (Bill bill : stored()) text.append(bill.getName()).append(' ');
        return text.toString();
    }

    @Test
    public void changedRepeat_recreatesTheFutureOfTheSeries() {
        List<Bill> bills = series(4, null);
        // Kept so the series made on save can be shown to have a new ID.
        int oldSeries = bills.get(0).getRepeatedBill().getID();
        BillActivity activity = open("Bill", bills.get(1));
        setName(activity, "House");
        // every 2 months, twice
        click(activity, R.id.linearLayoutRepeat);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) dialog(activity, "RepeatDialog").getDialog();
        dialog.findViewById(R.id.textViewFrequencyValue).performClick();
        idle();
        typeNumber(activity, "2");
        dialog.findViewById(R.id.textViewTimesValue).performClick();
        idle();
        typeNumber(activity, "2");
        // The repeat is now every 2 months, 2 times, starting from the edited second bill.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A changed repeat skips the this-bill-or-future question and rebuilds the series from the
        // edited bill on.
        menu(activity, R.id.action_save_bill);

        // no question: the earlier bill leaves the old series, the rest is made again
        bills = stored();
        assertEquals("Rent House House ", names());
        // The bill before the edited one loses its series.
        assertNull(bills.get(0).getRepeatedBill());
        assertEquals(EasyBillsHelper.GetDate(day(1, 0)), EasyBillsHelper.GetDate(bills.get(1).getDueDate()));
        // The third bill is two months after the second, so the expected date is day(1, 0) with
        // two months added at once.
        Calendar third = day(1, 0);
        third.add(Calendar.MONTH, 2);
        assertEquals(EasyBillsHelper.GetDate(third), EasyBillsHelper.GetDate(bills.get(2).getDueDate()));
        RepeatedBill repeat = bills.get(1).getRepeatedBill();
        // The rebuilt bills belong to a new series, not the old one.
        assertTrue(repeat.getID() != oldSeries);
        assertEquals(repeat.getID(), bills.get(2).getRepeatedBill().getID());
        assertEquals(2, repeat.getRepeatFrequency());
        assertTrue(activity.isFinishing());

        // the repeat removed: the bill stays alone, its later bills go
        activity = open("Bill", bills.get(1));
        // The second run opens the bill that now heads the new series.
        click(activity, R.id.linearLayoutRepeat);
        dialog = (androidx.appcompat.app.AlertDialog) dialog(activity, "RepeatDialog").getDialog();
        ((android.widget.Switch) dialog.findViewById(R.id.switchRepeat)).setChecked(false);
        // With the repeat switched off, saving keeps the bill and removes its later bills.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        menu(activity, R.id.action_save_bill);
        bills = stored();
        // Only the first bill and the edited one are left, and the edited one has no series.
        assertEquals("Rent House ", names());
        assertNull(bills.get(1).getRepeatedBill());
    }

    @Test
    public void blankNameOrZeroAmount_showsTheMessageAndSavesNothing() {
        BillActivity activity = open(null, null);
        // A name of spaces counts as blank, even with a valid amount.
        setName(activity, "  ");
        setAmount(activity, "40");
        menu(activity, R.id.action_save_bill);
        assertEquals(activity.getString(R.string.bill_name_required), ShadowToast.getTextOfLatestToast());

        setName(activity, "Phone");
        // A zero amount is refused even with a valid name.
        setAmount(activity, "0");
        menu(activity, R.id.action_save_bill);
        assertEquals(activity.getString(R.string.bill_amount_required), ShadowToast.getTextOfLatestToast());
        // Neither save wrote a bill, and the screen stays open for correction.
        assertEquals(0, stored().size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void delete_removesTheBill() {
        // Two bills with the same due date are stored straight through the repository, not through
        // the screen.
        for (String name : new String[]{"Gym", "Rent"}) {
            Bill bill = new Bill();
            bill.setName(name); bill.setAmount(30); bill.setDueDate(day(0, 5));
            bill.setCategory(new Category(20, "Other", 102, 35));
            _bills.Add(bill, false);
        }
        // The first listed bill is the one opened and deleted; "Rent" must remain.
        Bill gym = stored().get(0);

        BillActivity activity = open("Bill", gym);
        menu(activity, R.id.action_delete_bill);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After the confirmed delete the repository no longer finds the bill by ID.
        assertNull(_bills.Get(gym.getID()));
        assertEquals("Rent ", names());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void capturedImage_isKeptWithTheBill() {
        // Storage permission and a camera feature are granted so the attach flow does not stop
        // before launching the camera.
        shadowOf(_app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // A component in the shadow package manager answers the image capture intent.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(_app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Implicit activity intents match only filters that carry the default category, so the
        // filter includes it.
        shadowOf(_app.getPackageManager()).addIntentFilterForActivity(camera, filter);

        BillActivity activity = open(null, null);
        setName(activity, "Water");
        setAmount(activity, "20");
        menu(activity, R.id.action_attach_bill);
        // The first item of the attach choice leads to the camera, as the capture intent checked
        // below confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The image file name is kept in shared preferences before the camera starts, and the file
        // already exists in the attachment folder.
        String file = EasyBillsHelper.GetSharedPreferencesString("TempAttachmentFilePath", "", activity);
        assertTrue(new File(EasyBillsHelper.GetAttachmentFolder(activity), file).exists());
        // The result carries no data, so the attachment must come from the file prepared before
        // capture.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, ((GridView) activity.findViewById(R.id.gridViewAttachments)).getAdapter().getCount());

        menu(activity, R.id.action_save_bill);
        Bill bill = stored().get(0);
        assertEquals(1, bill.getBillAttachments().size());
        // The saved attachment keeps the file name that was stored in preferences.
        assertEquals(file, bill.getBillAttachments().get(0).getFilename());
    }
}
