/*
 * Robolectric tests for the main bill list and the search screen. Each test seeds bills through
 * BillRepository, launches MainActivity or SearchActivity, and drives menus, list taps, dialogs
 * and preferences. It then checks the rendered list, flattened by list() into "Section: name, name
 * | " text, along with the stored bill, payment and preference state. The helpers share _app and
 * _bills, and setUp rebuilds them for every test. idle() must follow each UI step so that posted
 * refreshes and dialogs exist before the next lookup. tearDown restores the default time zone,
 * which one test changes.
 */
package com.aa3.easybillsreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.aa3.easybillsreminder.adapter.BillListAdapter;
import com.aa3.easybillsreminder.adapter.BillListHeader;
import com.aa3.easybillsreminder.adapter.CalendarAdapter;
import com.aa3.easybillsreminder.dataaccesslayer.BillRepository;
import com.aa3.easybillsreminder.dataaccesslayer.PaymentRepository;
import com.aa3.easybillsreminder.dataaccesslayer.RepeatedBillRepository;
import com.aa3.easybillsreminder.dialog.PaymentDialog;
import com.aa3.easybillsreminder.model.Bill;
import com.aa3.easybillsreminder.model.BillAttachment;
import com.aa3.easybillsreminder.model.Category;
import com.aa3.easybillsreminder.model.RepeatedBill;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.borax12.materialdaterangepicker.date.DatePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Status codes as passed to setStatus and compared with getStatus; addBill gives every status
     * other than UNPAID a paid date of today.
     */
    private static final int UNPAID = 0, PARTIAL = 1, PAID = 2;
    /**
     * The overview expected from addBills(). Rent (-3) is overdue and Phone (0) is due today.
     * Salary (+2), Gym (+5) and Far (+40) are upcoming in due order. Water, though due at -10,
     * shows as paid today because addBill stamps its paid date with day(0).
     */
    private static final String OVERVIEW = "Overdue: Rent | Due today: Phone | Upcoming: Salary, Gym, Far | Paid today: Water | ";
    /**
     * The fixture as the custom upcoming view shows it: Far (+40) falls past the period, and
     * overdue Rent and paid Water are left out.
     */
    private static final String NEXT_30 = "Due today: Phone | Upcoming: Salary, Gym | ";
    /**
     * Captured when the test instance is built, before any test replaces the default zone, so
     * tearDown can put it back.
     */
    private final TimeZone _zone = TimeZone.getDefault();
    private Application _app;
    private BillRepository _bills;

    @Before
    public void setUp() throws Exception {
        // Runs before the repository is created, so every test seeds only its own bills.
        TestSupport.resetDatabase();
        _app = ApplicationProvider.getApplicationContext();
        _bills = new BillRepository(_app);
    }

    @After
    public void tearDown() {
        // sectionsAndDayLabelsHoldBeforeAndAfterNoon sets fixed-offset default zones; without
        // this, later tests would run in the last of them.
        TimeZone.setDefault(_zone);
    }

    /**
     * Builds today through EasyBillsHelper.GetDate twice and then shifts it by whole days. Every
     * expected section depends on these offsets; for example, day(-3) must land in Overdue and
     * day(0) in Due today.
     */
    private static Calendar day(int offset) {
        Calendar result = EasyBillsHelper.GetDate(EasyBillsHelper.GetDate(Calendar.getInstance()));
        result.add(Calendar.DATE, offset);
        return result;
    }

    /**
     * Stores one bill with due date day(due). Any non-UNPAID status also gets today as its paid
     * date, which puts such bills in the "Paid today" section. series is null for stand-alone
     * bills; otherwise it links the bill to an already-stored RepeatedBill.
     */
    private Bill addBill(String name, int due, double amount, int status, double paid, String note, RepeatedBill series) {
        Bill bill = new Bill();
        bill.setName(name); bill.setNote(note); bill.setDueDate(day(due));
        bill.setAmount(amount); bill.setStatus(status); bill.setPaidAmount(paid);
        if (status != UNPAID) bill.setPaidDate(day(0));
        bill.setCategory(new Category(20, "Other", 102, 35));
        bill.setRepeatedBill(series);
        _bills.Add(bill, false);
        return bill;
    }

    /**
     * The shared fixture. The expected strings, OVERVIEW and NEXT_30, are written against these
     * exact names, offsets and statuses.
     */
    private void addBills() {
        addBill("Rent", -3, 100, UNPAID, 0, "", null);
        addBill("Phone", 0, 50, UNPAID, 0, "mobile plan", null);
        addBill("Gym", 5, 30, UNPAID, 0, "", null);
        addBill("Salary", 2, 300, PARTIAL, 100, "", null);
        addBill("Water", -10, 20, PAID, 20, "", null);
        addBill("Far", 40, 10, UNPAID, 0, "", null);
    }

    /**
     * Runs everything queued on the main looper, so list refreshes and dialogs posted by a click
     * have happened before the next assertion.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private MainActivity startMain() {
        // Starts through the package's launch intent, and the assertion checks that the launcher
        // entry points at MainActivity.
        Intent launch = _app.getPackageManager().getLaunchIntentForPackage(_app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, and idle() then lets its
        // first list load finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return activity;
    }

    /**
     * Calls onOptionsItemSelected directly with a RoboMenuItem carrying only the id, so the menu
     * does not have to be inflated or shown.
     */
    private static void menu(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /** The list as the user reads it: "Section: bill, bill | ..." */
    private static String list(Activity activity, int listId) {
        // A list with no adapter yet yields an empty string, because the loop condition checks for
        // null.
        BillListAdapter adapter = (BillListAdapter) ((ExpandableListView) activity.findViewById(listId)).getExpandableListAdapter();
        StringBuilder text = new StringBuilder();
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            text.append(((BillListHeader) adapter.getGroup(g)).getName()).append(": ");
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                text.append(c > 0 ? ", " : "").append(((Bill) adapter.getChild(g, c)).getName());
            // Every group, including the last, ends with " | ". For example, Overdue[Rent]
            // followed by Due today[Phone] gives "Overdue: Rent | Due today: Phone | ".
            text.append(" | ");
        }
        return text.toString();
    }

    private static String list(Activity activity) { return list(activity, R.id.expandableListViewBill); }

    /** Taps the bill's row, then the action list's row actionRow */
    private static void action(Activity activity, String name, int actionRow) {
        action(activity, R.id.expandableListViewBill, name, actionRow);
    }

    /**
     * Expands each group before searching so that the child has a flat position to click. It then
     * treats the latest alert dialog as the bill's action list and clicks row actionRow. In the
     * tests, row 1 deletes, row 2 opens the payment dialog and row 3 marks the bill unpaid.
     */
    private static void action(Activity activity, int listId, String name, int actionRow) {
        ExpandableListView listView = activity.findViewById(listId);
        BillListAdapter adapter = (BillListAdapter) listView.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            listView.expandGroup(g);
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((Bill) adapter.getChild(g, c)).getName().equals(name)) {
                    // The packed child position is turned into the flat position the list view
                    // clicks on; the view argument is null and the id 0.
                    listView.performItemClick(null, listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                    idle();
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(actionRow);
                    idle();
                    return;
                }
            }
        }
        // A bill missing from every group fails the test here rather than clicking the wrong row.
        throw new AssertionError(name + " not listed");
    }

    private static void clickAlert(int button) {
        // Presses a button of the most recent alert dialog and lets the resulting work run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /**
     * Returns the first Search match for the name, or null when none is stored; the deletion tests
     * assert on that null.
     */
    private Bill find(String name) {
        List<Bill> found = _bills.Search(name);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Returns the name only when its due day falls in the current month, and null otherwise, so
     * the monthly expectation holds on any date. On the 2nd, for example, Rent at -3 falls in the
     * previous month and is dropped.
     */
    private static String inMonth(String name, int due) {
        return day(due).get(Calendar.MONTH) == day(0).get(Calendar.MONTH) ? name : null;
    }

    /**
     * Joins the non-null names and returns "" when all are null, so an empty section adds no
     * header. For example, section("Unpaid", null, "Phone") gives "Unpaid: Phone | ".
     */
    private static String section(String title, String... names) {
        StringBuilder text = new StringBuilder();
        for (String name : names)
            if (name != null) text.append(text.length() > 0 ? ", " : "").append(name);
        return text.length() == 0 ? "" : title + ": " + text + " | ";
    }

    @Test
    public void sixViewsListTheirBillsInSections() {
        addBills();
        MainActivity activity = startMain();
        assertEquals(OVERVIEW, list(activity));

        menu(activity, R.id.action_view_overdue);
        assertEquals("Overdue: Rent | ", list(activity));
        menu(activity, R.id.action_view_paid);
        assertEquals("Partially paid bills: Salary | Paid bills: Water | ", list(activity));
        menu(activity, R.id.action_view_monthly);
        assertEquals(section("Unpaid", inMonth("Rent", -3), "Phone", inMonth("Gym", 5), inMonth("Far", 40))
                + section("Partially paid bills", inMonth("Salary", 2)) + section("Paid bills", inMonth("Water", -10)), list(activity));
        menu(activity, R.id.action_view_calendar);
        // The calendar view starts on today, so only Phone, which is due at day 0, is listed.
        assertEquals("Unpaid: Phone | ", list(activity));
        menu(activity, R.id.action_view_custom);
        assertEquals(NEXT_30, list(activity));
        menu(activity, R.id.action_view_overview);
        assertEquals(OVERVIEW, list(activity));
    }

    /**
     * Collects DatePickers depth-first in view order; the range dialog below relies on the first
     * being the start date and the second the end date.
     */
    private static void pickers(View view, List<DatePicker> found) {
        if (view instanceof DatePicker) found.add((DatePicker) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            pickers(((ViewGroup) view).getChildAt(i), found);
    }

    @Test
    public void periodArrowsPresetsAndCustomRange() {
        addBills();
        MainActivity activity = startMain();
        menu(activity, R.id.action_view_custom);
        activity.findViewById(R.id.imageButtonNextPeriod).performClick();
        assertEquals("Upcoming: Far | ", list(activity));
        activity.findViewById(R.id.imageButtonPreviousPeriod).performClick();
        assertEquals(NEXT_30, list(activity));
        activity.findViewById(R.id.imageButtonPreviousPeriod).performClick();
        assertEquals("Overdue: Rent | Paid bills: Water | ", list(activity));

        // Preset "next week", saved for the next start
        activity.findViewById(R.id.linearLayoutSelectedPeriod).performClick();
        // After row 0 is chosen, Gym (+5) still fits before day(7), so the list equals NEXT_30,
        // and the end date is stored as the GetDate text of day(7).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(NEXT_30, list(activity));
        assertEquals(EasyBillsHelper.GetDate(day(7)), EasyBillsHelper.GetSharedPreferencesString("UpcomingEndDate", "", activity));

        // Custom period through the range picker
        activity.findViewById(R.id.linearLayoutSelectedPeriod).performClick();
        // Row 5 opens the range picker fragment; executePendingTransactions commits it so it can
        // be found by its tag.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        activity.getFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag("Datepickerdialog");
        List<DatePicker> dates = new ArrayList<>();
        pickers(picker.getDialog().getWindow().getDecorView(), dates);
        // A range from +35 to +45 encloses only Far (+40).
        Calendar from = day(35), to = day(45);
        dates.get(0).updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        dates.get(1).updateDate(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
        ((AlertDialog) picker.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Upcoming: Far | ", list(activity));
        assertEquals(EasyBillsHelper.GetDate(from), EasyBillsHelper.GetSharedPreferencesString("UpcomingStartDate", "", activity));
        // Confirming a picked range stores its start and sets UpcomingCustomPeriod to 1.
        assertEquals(1, EasyBillsHelper.GetSharedPreferencesInt("UpcomingCustomPeriod", 0, activity));

        // A saved 10-day period reopened on the last day of the second one shows that one
        EasyBillsHelper.SetSharedPreferencesValue("UpcomingStartDate", EasyBillsHelper.GetDate(day(-19)), activity);
        EasyBillsHelper.SetSharedPreferencesValue("UpcomingEndDate", EasyBillsHelper.GetDate(day(-10)), activity);
        // Switching away and back makes the custom view read the period from preferences again.
        menu(activity, R.id.action_view_overview);
        menu(activity, R.id.action_view_custom);
        assertEquals("Overdue: Rent | Due today: Phone | ", list(activity));
    }

    @Test
    public void calendarDayTapListsThatDay() {
        // Uses the 1st, or the 2nd when today is the 1st, so Tax never shares today's cell with
        // Phone. Tax's offset is that day minus today's day of the month.
        int dayOfMonth = day(0).get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
        addBills();
        addBill("Tax", dayOfMonth - day(0).get(Calendar.DAY_OF_MONTH), 5, UNPAID, 0, "", null);
        MainActivity activity = startMain();
        menu(activity, R.id.action_view_calendar);
        GridView grid = activity.findViewById(R.id.gridViewCalendar);
        CalendarAdapter adapter = (CalendarAdapter) grid.getAdapter();
        int position = 0;
        // Scans the grid's items until it reaches the cell for dayOfMonth.
        while (adapter.getItem(position).getDay() != dayOfMonth) // no leading day is a 1st or 2nd
            position++;
        // Binds a fresh cell view for that position and taps its inner layout, which filters the
        // list to that day.
        adapter.getView(position, null, grid).findViewById(R.id.linearLayoutCell).performClick();
        assertEquals("Unpaid: Tax | ", list(activity));
        // Binding the cells again, as a layout pass does, keeps the tapped day
        for (int i = 0; i < adapter.getCount(); i++)
            adapter.getView(i, null, grid);
        assertEquals("Unpaid: Tax | ", list(activity));
    }

    @Test
    public void sortReordersTheList() {
        addBills();
        MainActivity activity = startMain();
        menu(activity, R.id.action_sort);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals(2, EasyBillsHelper.GetSharedPreferencesInt("Sort", 0, activity));
        assertEquals("Overdue: Rent | Due today: Phone | Upcoming: Far, Gym, Salary | Paid today: Water | ", list(activity));
    }

    @Test
    public void deleteSingleBillAndFutureBillsOfASeries() {
        addBills();
        RepeatedBill series = new RepeatedBill();
        // The series is stored first, and its returned id is set before any bill links to it.
        series.setID(new RepeatedBillRepository(_app).Add(series));
        addBill("Loan 1", 1, 10, UNPAID, 0, "", series);
        addBill("Loan 2", 3, 10, UNPAID, 0, "", series);
        addBill("Loan 3", 4, 10, UNPAID, 0, "", series);
        MainActivity activity = startMain();

        action(activity, "Rent", 1);
        // Row 1 followed by the positive button removes a stand-alone bill from storage and from
        // the list.
        clickAlert(AlertDialog.BUTTON_POSITIVE);
        assertNull(find("Rent"));
        assertEquals("Due today: Phone | Upcoming: Loan 1, Salary, Loan 2, Loan 3, Gym, Far | Paid today: Water | ", list(activity));

        // "Future bills also" on the series' second bill: it, the later one and the series go
        action(activity, "Loan 2", 1);
        clickAlert(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Due today: Phone | Upcoming: Loan 1, Salary, Gym, Far | Paid today: Water | ", list(activity));
        // A count of 0 shows that the series record itself was deleted along with Loan 2 and Loan
        // 3, while Loan 1 stays.
        assertEquals(0, new RepeatedBillRepository(_app).GetCount());
    }

    /**
     * idle() first lets the shown DialogFragment be committed; the fragment is then found by its
     * tag.
     */
    private PaymentDialog payment(MainActivity activity) {
        idle();
        return (PaymentDialog) activity.getSupportFragmentManager().findFragmentByTag("PaymentDialog");
    }

    /**
     * Types the payment note and presses the positive button of the payment dialog.
     */
    private static void confirmPayment(PaymentDialog dialog, String note) {
        ((EditText) dialog.getDialog().findViewById(R.id.editTextNote)).setText(note);
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void payPartlyThenFullyThenUnpay() {
        addBills();
        MainActivity activity = startMain();
        PaymentRepository payments = new PaymentRepository(_app);

        action(activity, "Phone", 2);
        PaymentDialog dialog = payment(activity);
        // Feeds a zero amount as if set on the number picker; the toast, the still-open dialog and
        // the UNPAID status show that nothing was saved.
        dialog.onDialogNumberSet(0, BigInteger.ZERO, 0, false, BigDecimal.ZERO);
        confirmPayment(dialog, "nothing");
        assertEquals(activity.getString(R.string.bill_amount_required), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(UNPAID, find("Phone").getStatus());
        // Paying 20 of 50 gives PARTIAL and a paid amount of 20, and the note "first" is stored on
        // the payment.
        dialog.onDialogNumberSet(0, BigInteger.valueOf(20), 0, false, new BigDecimal("20"));
        confirmPayment(dialog, "first");
        Bill phone = find("Phone");
        assertEquals(PARTIAL, phone.getStatus());
        assertEquals(20, phone.getPaidAmount(), 0.001);
        assertEquals("first", payments.GetLastPaymentByBill(phone.getID()).getNote());
        // A partly paid bill keeps its place under Due today, so the list still equals OVERVIEW.
        assertEquals(OVERVIEW, list(activity));

        // The rest (30) is offered by the dialog
        action(activity, "Phone", 2);
        confirmPayment(payment(activity), "rest");
        phone = find("Phone");
        assertEquals(PAID, phone.getStatus());
        assertEquals(50, phone.getPaidAmount(), 0.001);
        // Once fully paid, Phone joins Water under Paid today, since addBill dated Water's payment
        // today as well.
        assertEquals("Overdue: Rent | Upcoming: Salary, Gym, Far | Paid today: Water, Phone | ", list(activity));

        // Row 3 is the unpay action; confirming it clears the status, the amount and the payments.
        action(activity, "Phone", 3);
        clickAlert(AlertDialog.BUTTON_POSITIVE);
        phone = find("Phone");
        assertEquals(UNPAID, phone.getStatus());
        assertEquals(0, phone.getPaidAmount(), 0.001);
        assertNull(payments.GetLastPaymentByBill(phone.getID()));
        assertEquals(OVERVIEW, list(activity));
    }

    @Test
    public void paymentDialogRestoredWithItsScreenStillPays() throws Exception {
        addBills();
        Intent launch = _app.getPackageManager().getLaunchIntentForPackage(_app.getPackageName());
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        action(controller.get(), "Phone", 2);
        // The screen goes with the dialog open; Android restores both, in a new process
        android.os.Bundle state = new android.os.Bundle();
        // The state must be saved before destroy, so that the bundle holds the open dialog
        // fragment.
        controller.saveInstanceState(state).pause().stop().destroy();
        TestSupport.resetDatabase();
        // setup(state) recreates the activity from the saved bundle, which brings back the dialog
        // under its tag.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup(state).get();
        PaymentDialog dialog = payment(activity);
        dialog.onDialogNumberSet(0, BigInteger.valueOf(20), 0, false, new BigDecimal("20"));
        confirmPayment(dialog, "restored");
        assertEquals(PARTIAL, find("Phone").getStatus());
        assertEquals(activity.getString(R.string.bill_marked_as_partially_paid, "Phone"), ShadowToast.getTextOfLatestToast());
    }

    /** The media store, as far as the picker's result needs */
    public static class FakeMediaStore extends ContentProvider {
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pickedImageIsAttachedToThePayment() throws Exception {
        File picked = new File(_app.getCacheDir(), "holiday.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        FakeMediaStore.path = picked.getAbsolutePath();
        Robolectric.buildContentProvider(FakeMediaStore.class).create("media");
        shadowOf(_app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        addBills();
        MainActivity activity = startMain();

        action(activity, "Gym", 2);
        PaymentDialog dialog = payment(activity);
        GridView grid = dialog.getDialog().findViewById(R.id.gridViewAttachments);
        // A removed image is not stored; the one picked after it is
        for (int i = 0; i < 2; i++) {
            if (i > 0) {
                grid.getAdapter().getView(0, null, grid).findViewById(R.id.textViewAttachmentAction).performClick();
                assertEquals(1, grid.getAdapter().getCount());
            }
            // The last cell is the add action, so getCount() - 1 always addresses it.
            grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).findViewById(R.id.textViewAttachmentAction).performClick();
            idle();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            // Row 0 of the source choice starts an activity for result; its intent is answered
            // with RESULT_OK and the content URI.
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
            assertEquals(2, grid.getAdapter().getCount());
        }
        confirmPayment(dialog, "");

        // One attachment is stored for Gym, and its file exists in the attachment folder.
        assertEquals(1, find("Gym").getBillAttachments().size());
        BillAttachment attachment = find("Gym").getBillAttachments().get(0);
        assertTrue(new File(EasyBillsHelper.GetAttachmentFolder(activity), attachment.getFilename()).exists());
    }

    /** Share of the dialog's drawn, opaque pixels that are dark */
    private static double darkShare(Dialog dialog) {
        View decor = dialog.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        int opaque = 0, dark = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) == 255) {
                    opaque++;
                    if (Color.luminance(pixel) < 0.5f) dark++;
                }
            }
        }
        return (double) dark / opaque;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dialogsDrawTheirTextsOnAPanelOfTheThemesShade() {
        addBills();
        MainActivity activity = startMain(); // dark theme, the default
        ExpandableListView listView = activity.findViewById(R.id.expandableListViewBill);
        listView.expandGroup(0);
        // After group 0 is expanded, flat position 0 is its header and 1 its first child, Rent.
        listView.performItemClick(null, 1, 0); // Rent
        idle();
        // Under the default theme the action list, and then the delete question, must both be more
        // than 80% dark.
        assertTrue(darkShare(ShadowAlertDialog.getLatestAlertDialog()) > 0.8); // the action list
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertTrue(darkShare(ShadowAlertDialog.getLatestAlertDialog()) > 0.8); // the delete question

        // After the theme preference is set to "0", a newly started activity's message dialog must
        // be less than 20% dark.
        EasyBillsHelper.SetSharedPreferencesValue("theme", "0", _app);
        EasyBillsHelper.DisplayMessage(startMain(), R.string.bill_list_empty);
        idle();
        assertTrue(darkShare(ShadowAlertDialog.getLatestAlertDialog()) < 0.2);
    }

    @Test
    public void searchFindsByNameAndNote() {
        addBills();
        MainActivity activity = startMain();
        menu(activity, R.id.action_search);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        EditText box = search.findViewById(R.id.editTextSearch);
        box.setText("mobile");
        assertEquals("Due today: Phone | ", list(search, R.id.expandableListViewBills));
        box.setText("r");
        assertEquals("Overdue: Rent | Upcoming: Far | Partially paid: Salary | Paid today: Water | ", list(search, R.id.expandableListViewBills));
    }

    @Test
    public void searchActionsPayAndUnpayThroughBillManager() {
        addBills();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.editTextSearch)).setText("Phone");
        action(search, R.id.expandableListViewBills, "Phone", 2);
        PaymentDialog dialog = (PaymentDialog) search.getSupportFragmentManager().findFragmentByTag("PaymentDialog");
        confirmPayment(dialog, "from search");
        assertEquals(PAID, find("Phone").getStatus());
        assertEquals("Paid today: Phone | ", list(search, R.id.expandableListViewBills));

        action(search, R.id.expandableListViewBills, "Phone", 3);
        clickAlert(AlertDialog.BUTTON_POSITIVE);
        assertEquals(UNPAID, find("Phone").getStatus());
        assertEquals("Due today: Phone | ", list(search, R.id.expandableListViewBills));
    }

    @Test
    public void sectionsAndDayLabelsHoldBeforeAndAfterNoon() throws Exception {
        for (int hour : new int[]{9, 15, 23}) {
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Picks a whole-hour offset in -12..11 that turns the current UTC hour into the
            // target. For example, at UTC 20 with a target of 9: (9 - 20) % 24 = -11, and (-11 +
            // 36) % 24 - 12 = -11, so UTC-11 gives hour 9.
            int offset = ((hour - utc.get(Calendar.HOUR_OF_DAY)) % 24 + 36) % 24 - 12;
            TimeZone.setDefault(new SimpleTimeZone(offset * 3600000, "Test"));
            TestSupport.resetDatabase();
            // Each pass starts from an empty store, with a repository created after the reset, so
            // bills from the previous zone do not carry over.
            _app.deleteDatabase("EasyBillsDB");
            _bills = new BillRepository(_app);
            addBill("Yesterday", -1, 1, UNPAID, 0, "bill", null);
            addBill("Today", 0, 1, UNPAID, 0, "bill", null);
            addBill("Tomorrow", 1, 1, UNPAID, 0, "bill", null);
            String expected = "Overdue: Yesterday | Due today: Today | Upcoming: Tomorrow | ";

            MainActivity activity = startMain();
            // Confirms that the chosen zone really puts the local time at the target hour.
            assertEquals(hour, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            assertEquals(expected, list(activity));
            ExpandableListView listView = activity.findViewById(R.id.expandableListViewBill);
            // Each of the three groups holds one bill, and its due-date label must read exactly as
            // the bill's name, "Yesterday", "Today" or "Tomorrow".
            for (int g = 0; g < 3; g++) {
                View row = listView.getExpandableListAdapter().getChildView(g, 0, false, null, listView);
                assertEquals(((Bill) listView.getExpandableListAdapter().getChild(g, 0)).getName(), ((TextView) row.findViewById(R.id.textViewDueDate)).getText().toString());
            }

            // The note "bill" on all three makes the search list show the same three sections as
            // the main list.
            SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
            ((EditText) search.findViewById(R.id.editTextSearch)).setText("bill");
            assertEquals(expected, list(search, R.id.expandableListViewBills));
        }
    }
}
