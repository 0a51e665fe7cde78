/*
 * Seeds three categories, three bills and nine payments over the last five months, then opens each
 * chart screen from the main menu. It checks the bar and pie values, what a tap on a bar or slice
 * lists, how range presets and a custom range change the totals, export of a chart to a PNG, and
 * when the ad banner shows. Charts are read through their MPAndroidChart data sets and the payment
 * list through its ExpandableListAdapter; both are reduced to strings so one assertEquals checks
 * order and values together. Taps are sent as down/up touch events at points computed from the
 * chart's size, and every interaction is followed by idling the main looper.
 */
package com.aa3.easybillsreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.aa3.easybillsreminder.adapter.PaymentListHeader;
import com.aa3.easybillsreminder.chart.PaymentsByCategory;
import com.aa3.easybillsreminder.chart.PaymentsByMonthChartActivity;
import com.aa3.easybillsreminder.chart.PaymentsIncomeVsExpense;
import com.aa3.easybillsreminder.dataaccesslayer.BillRepository;
import com.aa3.easybillsreminder.dataaccesslayer.CategoryRepository;
import com.aa3.easybillsreminder.dataaccesslayer.PaymentRepository;
import com.aa3.easybillsreminder.model.Bill;
import com.aa3.easybillsreminder.model.Category;
import com.aa3.easybillsreminder.model.ChartPayment;
import com.aa3.easybillsreminder.model.Payment;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.PieDataSet;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Charts from MainActivity's menu, over payments of both types in several months before now:
 * month 0 (this month): Rent 100, Food 50 payable, Salary 400 receivable; month -1: Rent 200,
 * Food 20, Salary 300; month -2: Food 30; month -3: Salary 500; month -4: Rent 1000.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartsTest {
    private Context context;
    private BillRepository bills;
    /**
     * Kept so the banner test can add more bills to an existing category.
     */
    private Category rentCategory;
    /**
     * Bill ids that the payments in setUp refer to.
     */
    private int rent, food, salary;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        context = RuntimeEnvironment.getApplication();
        bills = new BillRepository(context);
        // The numbers 0, 1 and 2 are passed as both icon and colour. Bills of type 0 are payable
        // and type 1 receivable, and every payment falls on the first of its month.
        rentCategory = addCategory("Rent", Category.CATEGORY_TYPE.EXPENSE, 0);
        rent = addBill("Rent bill", rentCategory, 0);
        food = addBill("Food bill", addCategory("Food", Category.CATEGORY_TYPE.EXPENSE, 1), 0);
        salary = addBill("Salary bill", addCategory("Salary", Category.CATEGORY_TYPE.INCOME, 2), 1);
        pay(rent, 0, 100); pay(food, 0, 50); pay(salary, 0, 400);
        pay(rent, -1, 200); pay(food, -1, 20); pay(salary, -1, 300);
        pay(food, -2, 30); pay(salary, -3, 500); pay(rent, -4, 1000);
    }

    // ---------------------------------------------------------------- helpers

    private Category addCategory(String name, Category.CATEGORY_TYPE type, int color) {
        Category category = new Category(0, name, color, color);
        category.setType(type);
        category.setID(new CategoryRepository(context).Add(category));
        return category;
    }

    private int addBill(String name, Category category, int type) {
        // Each bill is due today with amount 10. The sums asserted below are the payment amounts
        // from setUp.
        Bill bill = new Bill();
        bill.setName(name);
        bill.setAmount(10);
        bill.setDueDate(Calendar.getInstance());
        bill.setCategory(category);
        bill.setType(type);
        return bills.Add(bill, false);
    }

    private static Calendar month(int months, int day) {
        // Goes to day 1 before shifting months, then sets the day; the time of day stays that of
        // now. Example: on 31 March, month(-1, 15) goes to 1 March, then 1 February, then 15
        // February. A day past the month's end rolls over through Calendar's lenient default.
        Calendar date = Calendar.getInstance();
        date.set(Calendar.DAY_OF_MONTH, 1);
        date.add(Calendar.MONTH, months);
        date.set(Calendar.DAY_OF_MONTH, day);
        return date;
    }

    private void pay(int billId, int months, double amount) {
        // Each payment is dated on the 1st, months away from the current month.
        new PaymentRepository(context).Add(new Payment(month(months, 1), amount, "", billId));
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Chooses a menu entry of the main screen and returns the intent it starts. */
    private static Intent fromMainMenu(int itemId) {
        // A fresh MainActivity is built on every call. The click only records the intent, which
        // start() then launches.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(itemId);
        return shadowOf(main).getNextStartedActivity();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails early if the menu entry targets a different screen than the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static void tap(View view, float x, float y) {
        // Sends a down and an up at the same point and time, then idles so whatever the tap
        // started has run.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Bars stand in equal columns, receivable left and payable right in each. */
    private static void tapBar(BarChart chart, int column, boolean payable) {
        // The column count is the receivable set's entry count. Example: three columns on a 300 px
        // wide chart, column 1 payable, gives x = 300 × 1.75 / 3 = 175, vertically centred.
        int columns = chart.getData().getDataSetByIndex(0).getEntryCount();
        tap(chart, chart.getWidth() * (column + (payable ? 0.75f : 0.25f)) / columns, chart.getHeight() / 2f);
    }

    /** Slices run clockwise from twelve o'clock. */
    private static void tapPie(PieChart chart, double degrees) {
        // r is a quarter of the shorter side, halfway from the centre to that side's edge. 0°
        // points up and angles grow clockwise, so x adds r·sin and y subtracts r·cos. Example:
        // with Rent's 66.7% covering 0–240°, 300° lands on Food.
        float r = Math.min(chart.getWidth(), chart.getHeight()) / 4f;
        tap(chart, (float) (chart.getWidth() / 2f + r * Math.sin(Math.toRadians(degrees))),
                (float) (chart.getHeight() / 2f - r * Math.cos(Math.toRadians(degrees))));
    }

    private static float[] bars(BarChart chart, int dataSet) {
        BarData data = chart.getData();
        float[] values = new float[data.getDataSetByIndex(dataSet).getEntryCount()];
        for (int i = 0; i < values.length; i++)
            values[i] = data.getDataSetByIndex(dataSet).getEntryForIndex(i).getY();
        return values;
    }

    private static String slices(PieChart chart) {
        // The US locale fixes the decimal point, so two thirds always formats as "66.7".
        PieDataSet set = chart.getData().getDataSet();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < set.getEntryCount(); i++)
            text.append(String.format(java.util.Locale.US, "%s %.1f;", set.getEntryForIndex(i).getLabel(), set.getEntryForIndex(i).getY()));
        return text.toString();
    }

    /** The listed group's name and total, then its payments' bill names and amounts. */
    private static String listed(Activity activity) {
        // Only group 0 is read. Amounts are appended as doubles, giving for example "Payable
        // 220.0: Food bill 20.0 Rent bill 200.0".
        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.expandableListViewPayment)).getExpandableListAdapter();
        PaymentListHeader header = (PaymentListHeader) adapter.getGroup(0);
        StringBuilder text = new StringBuilder(header.getName() + " " + header.getTotal() + ":");
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            ChartPayment payment = (ChartPayment) adapter.getChild(0, i);
            text.append(" ").append(payment.getName()).append(" ").append(payment.getAmount());
        }
        return text.toString();
    }

    private static void choosePreset(Activity activity, int item) {
        // The item is the preset's position in the selector's list.
        activity.findViewById(R.id.textViewDateSelector).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private static void findPickers(View view, List<DatePicker> pickers) {
        // The walk is depth-first in child order, so the first picker found is the start and the
        // second the end.
        if (view instanceof DatePicker)
            pickers.add((DatePicker) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                findPickers(((ViewGroup) view).getChildAt(i), pickers);
    }

    /** Custom range: the range picker opened by the last preset entry, set to from..to, then OK. */
    private static void chooseCustomRange(Activity activity, int item, Calendar from, Calendar to) {
        choosePreset(activity, item);
        // The range picker is a framework DialogFragment tagged Datepickerdialog, so it is found
        // through getFragmentManager, not the support manager.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("Datepickerdialog")).getDialog();
        List<DatePicker> pickers = new ArrayList<>();
        findPickers(dialog.getWindow().getDecorView(), pickers);
        assertEquals(2, pickers.size());
        pickers.get(0).updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        pickers.get(1).updateDate(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void monthlyBarsByType_tapOpensThatMonthsPaymentList_sortedByPaymentSort() {
        PaymentsByMonthChartActivity activity = start(PaymentsByMonthChartActivity.class,
                fromMainMenu(R.id.action_monthly_payments_by_type));
        BarChart chart = activity.findViewById(R.id.barChart);
        // Last three months, oldest first: receivable set first, then payable.
        assertEquals(context.getString(R.string.receivable), chart.getData().getDataSetByIndex(0).getLabel());
        // Receivable per month, oldest first: month -2 has none, month -1 has 300 and this month
        // 400. Payable: 30, 200 + 20, 100 + 50.
        assertEquals("[0.0, 300.0, 400.0]", java.util.Arrays.toString(bars(chart, 0)));
        assertEquals("[30.0, 220.0, 150.0]", java.util.Arrays.toString(bars(chart, 1)));

        // Column 1 is last month. The started list must cover its first through its last day.
        tapBar(chart, 1, true);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EasyBillsHelper.GetDate(month(-1, 1)), intent.getStringExtra("StartDate"));
        Calendar last = month(-1, 1);
        assertEquals(EasyBillsHelper.GetDate(month(-1, last.getActualMaximum(Calendar.DAY_OF_MONTH))), intent.getStringExtra("EndDate"));

        PaymentListActivity list = start(PaymentListActivity.class, intent);
        // A payable list's header is coloured red_200.
        assertEquals(ContextCompat.getColor(context, R.color.red_200),
                ((PaymentListHeader) ((ExpandableListView) list.findViewById(R.id.expandableListViewPayment)).getExpandableListAdapter().getGroup(0)).getBackgroundColor());
        // Sort choices 4 and 5 are tried in turn. The second number says which order is expected:
        // Food 20 before Rent 200, or the reverse. The choice is also saved as the PaymentSort
        // preference.
        for (int[] sortAndOrder : new int[][]{{4, 0}, {5, 1}}) {
            shadowOf(list).clickMenuItem(R.id.action_sort);
            idle();
            ListView choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            choices.performItemClick(null, sortAndOrder[0], sortAndOrder[0]);
            idle();
            assertEquals(sortAndOrder[0], EasyBillsHelper.GetSharedPreferencesInt("PaymentSort", -1, context));
            assertEquals(sortAndOrder[1] == 0 ? "Payable 220.0: Food bill 20.0 Rent bill 200.0"
                    : "Payable 220.0: Rent bill 200.0 Food bill 20.0", listed(list));
        }

        // A receivable bar lists that month's receivable payments.
        tapBar(chart, 2, false);
        // Column 2 receivable is this month's 400 from Salary.
        assertEquals("Receivable 400.0: Salary bill 400.0",
                listed(start(PaymentListActivity.class, shadowOf(activity).getNextStartedActivity())));
    }

    @Test
    public void paymentsByCategory_slicesWithPercentages_tapListsThatCategory() {
        PaymentsByCategory activity = start(PaymentsByCategory.class, fromMainMenu(R.id.action_payable_payments_by_category));
        PieChart chart = activity.findViewById(R.id.pieChart);
        // The opening range counts this month's payable payments only, Rent 100 and Food 50:
        // 100/150 = 66.7%. The centre shows the total of 150, and the list starts on the first
        // slice.
        assertEquals("Rent 66.7;Food 33.3;", slices(chart));
        assertTrue(chart.getCenterText().toString().contains(EasyBillsHelper.DisplayDoubleWithCurrency(150, context)));
        assertEquals("Rent 100.0: Rent bill 100.0", listed(activity));

        // 300° lies in Food's slice, which spans 240–360°.
        tapPie(chart, 300);
        assertEquals("Food 50.0: Food bill 50.0", listed(activity));

        PaymentsByCategory receivable = start(PaymentsByCategory.class, fromMainMenu(R.id.action_receivable_payments_by_category));
        // The receivable chart has only Salary, so its one slice is 100%.
        assertEquals("Salary 100.0;", slices((PieChart) receivable.findViewById(R.id.pieChart)));
    }

    @Test
    public void payableVsReceivable_twoTotalsAndRemaining_tapListsThatType() {
        PaymentsIncomeVsExpense activity = start(PaymentsIncomeVsExpense.class, fromMainMenu(R.id.action_payable_vs_receivable_payments));
        PieChart chart = activity.findViewById(R.id.pieChart);
        // This month has payable 150 and receivable 400, so 150/550 = 27.3% and 400/550 = 72.7%.
        // The centre shows 400 − 150 = 250.
        assertEquals("Payable 27.3;Receivable 72.7;", slices(chart));
        assertTrue(chart.getCenterText().toString().contains(EasyBillsHelper.DisplayDoubleWithCurrency(250, context)));
        // Both payable payments share a date, so the names decide and Food comes before Rent.
        assertEquals("Payable 150.0: Food bill 50.0 Rent bill 100.0", listed(activity)); // date, then name

        // Payable spans about 0–98°, so 200° falls in the receivable slice.
        tapPie(chart, 200);
        assertEquals("Receivable 400.0: Salary bill 400.0", listed(activity));
    }

    @Test
    public void rangePresetsAndCustomRange_changeWhatIsCounted() {
        PaymentsByMonthChartActivity bars = start(PaymentsByMonthChartActivity.class, fromMainMenu(R.id.action_monthly_payments_by_type));
        BarChart chart = bars.findViewById(R.id.barChart);
        choosePreset(bars, 2); // last 6 months
        // Six months, oldest first, from month -5 to this month.
        assertEquals("[0.0, 0.0, 500.0, 0.0, 300.0, 400.0]", java.util.Arrays.toString(bars(chart, 0)));
        assertEquals("[0.0, 1000.0, 0.0, 30.0, 220.0, 150.0]", java.util.Arrays.toString(bars(chart, 1)));

        // From the 1st two months back to the 15th of last month: payable 30 and 220.
        chooseCustomRange(bars, 4, month(-2, 1), month(-1, 15));
        assertEquals("[30.0, 220.0]", java.util.Arrays.toString(bars(chart, 1)));
        // An end before the start ends the range on the start day.
        chooseCustomRange(bars, 4, month(-1, 1), month(-2, 1));
        assertEquals("[220.0]", java.util.Arrays.toString(bars(chart, 1)));

        PaymentsByCategory byCategory = start(PaymentsByCategory.class, fromMainMenu(R.id.action_payable_payments_by_category));
        choosePreset(byCategory, 4); // last month
        // Last month only: Rent 200 and Food 20, so 200/220 = 90.9%.
        assertEquals("Rent 90.9;Food 9.1;", slices((PieChart) byCategory.findViewById(R.id.pieChart)));

        // Only receivable payments in the range: one green receivable slice.
        PaymentsIncomeVsExpense versus = start(PaymentsIncomeVsExpense.class, fromMainMenu(R.id.action_payable_vs_receivable_payments));
        // Month -3 holds only Salary 500. The lone slice is receivable and coloured green_200, and
        // the centre's 500 is receivable minus no payable.
        chooseCustomRange(versus, 5, month(-3, 1), month(-3, 20));
        PieChart pie = versus.findViewById(R.id.pieChart);
        assertEquals("Receivable 100.0;", slices(pie));
        assertEquals(ContextCompat.getColor(context, R.color.green_200), pie.getData().getDataSet().getColor(0));
        assertTrue(pie.getCenterText().toString().contains(EasyBillsHelper.DisplayDoubleWithCurrency(500, context)));
    }

    @Test
    public void exportChart_writesPngIntoBackups_disabledWithoutData() throws Exception {
        PaymentsIncomeVsExpense activity = start(PaymentsIncomeVsExpense.class, fromMainMenu(R.id.action_payable_vs_receivable_payments));
        // With payments in range, the toolbar's export item is enabled.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_export_chart).isEnabled());
        shadowOf(activity).clickMenuItem(R.id.action_export_chart);
        idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextFileName)).setText("MyChart");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The name typed, with .png appended, is written into the app's external files directory
        // "backups".
        File file = new File(context.getExternalFilesDir("backups"), "MyChart.png");
        // The export runs in an AsyncTask; its result dialog follows the progress dialog.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog() != dialog); i++) {
            // The loop waits up to 500 × 10 ms, about five seconds, for an AppCompat dialog newer
            // than the file-name dialog. Sleeping gives the background work time, and idling
            // delivers its result to the main thread.
            Thread.sleep(10);
            idle();
        }
        assertTrue(file.length() > 0);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(context.getString(R.string.chart_exported, "MyChart.png"), message.getText().toString());

        // A range without payments shows the no-data text and offers no export.
        chooseCustomRange(activity, 5, month(-1, 2), month(-1, 20)); // payments fall on the 1st
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewNoData).getVisibility());
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_export_chart).isEnabled());
    }

    @Test
    public void banner_forFreeUserWithMoreThanFiveBills_notForPremium() {
        // One intent is reused for all three launches, so only the bill count and the app status
        // differ between them.
        Intent intent = fromMainMenu(R.id.action_payable_vs_receivable_payments);
        LinearLayout ads = start(PaymentsIncomeVsExpense.class, intent).findViewById(R.id.linearLayoutAds);
        assertEquals(View.GONE, ads.getVisibility()); // three bills

        // Three more bills make six, more than five, so the banner is shown with an AdView that
        // carries an ad unit id.
        for (int i = 0; i < 3; i++)
            addBill("Bill " + i, rentCategory, 0);
        Activity chart = start(PaymentsIncomeVsExpense.class, intent);
        ads = chart.findViewById(R.id.linearLayoutAds);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertNotNull(((AdView) ads.getChildAt(0)).getAdUnitId());
        // A banner's height on this 470 dp high screen; the payments list keeps the rest
        assertEquals(Math.round(50 * chart.getResources().getDisplayMetrics().density), ads.getHeight());
        assertTrue(chart.findViewById(R.id.expandableListViewPayment).getHeight() > 0);

        // The premium status is stored in the AppStatus preference. With it, the banner is hidden
        // and no AdView is added.
        EasyBillsHelper.SetSharedPreferencesValue("AppStatus", EasyConstants.APP_STATUS.PREMIUM.ordinal(), context);
        ads = start(PaymentsIncomeVsExpense.class, intent).findViewById(R.id.linearLayoutAds);
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());
    }
}
