/*
 * Robolectric tests that walk through the settings screen as a user would: open it from
 * MainActivity's menu, pick entries in list dialogs, then check both the stored preferences and
 * what later screens show. Nothing is started by the framework here. next() takes the last intent
 * an activity started and builds that activity by hand, and relaunched() does the same after a
 * setting change makes SettingsActivity finish and restart itself. The passcode tests pass
 * PinActivity results back to their caller through pinStep, which pauses the caller and resumes it
 * around the PIN screen. setUp resets the database so every test starts from empty data.
 */
package com.aa3.easybillsreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.test.core.app.ApplicationProvider;

import com.aa3.easybillsreminder.alarm.NotificationAlarmReceiver;
import com.aa3.easybillsreminder.dataaccesslayer.BillRepository;
import com.aa3.easybillsreminder.model.Bill;
import com.aa3.easybillsreminder.model.Category;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The reset comes before any screen reads bills.
        TestSupport.resetDatabase();
        context = ApplicationProvider.getApplicationContext();
    }

    // ---------------------------------------------------------------- helpers

    private static void idle() {
        // Runs the tasks queued on the main looper, where dialogs and click handlers post their
        // work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity startMain() {
        // setup() takes the activity through create, start, resume and visible, so its menu and
        // the activities it started are ready to inspect.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts, as Android would, the activity the given one asked for last (class checked). */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // Takes the most recent start; a wrong class fails here rather than deep inside a later
        // step.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static void drain(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    private ActivityController<SettingsActivity> openSettings() {
        MainActivity main = startMain();
        drain(main);
        // clickMenuItem returns false when the item is not in the menu, so a missing entry fails
        // here.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        return next(main, SettingsActivity.class);
    }

    private static Preference pref(ActivityController<SettingsActivity> settings, String key) {
        // Reads the settingsFragment field directly from the activity; findPreference gives null
        // for an unknown key.
        return settings.get().settingsFragment.findPreference(key);
    }

    /** Taps a list setting and picks the entry with the given value, as a user does. */
    private static void choose(ActivityController<SettingsActivity> settings, String key, String value) {
        pref(settings, key).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The entry is located by its stored value, not its label: the position in the values
        // array is the row position in the dialog list.
        String[] values = settings.get().getResources().getStringArray(valuesArray(key));
        int index = java.util.Arrays.asList(values).indexOf(value);
        ListView list = dialog.getListView();
        // A row view is built for that position and clicked, with the position also passed as the
        // item ID. A value not in the array gives index -1 and fails.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        idle();
    }

    private static int valuesArray(String key) {
        // Maps each list key to its values array. Every other key, which is "theme" in these
        // tests, falls through to the theme values.
        switch (key) {
            case "listCurrency": return R.array.currency_values;
            case "dateFormat": return R.array.date_format_values;
            case "sectionHeaderTotals": return R.array.header_total_values;
            case "defaultView": return R.array.default_view_values;
            default: return R.array.theme_values;
        }
    }

    /** Settings relaunches itself after a change: the old one goes away, the new one starts. */
    private static ActivityController<SettingsActivity> relaunched(ActivityController<SettingsActivity> settings) {
        // Checks that the old instance is finishing, runs it through pause, stop and destroy, then
        // builds the instance it started.
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();
        return next(settings.get(), SettingsActivity.class);
    }

    private static void texts(View view, List<String> out) {
        // A depth-first walk over visible views only, so a hidden parent hides its whole subtree.
        // Buttons are TextViews, so their labels are collected too.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    private static List<String> shownTexts(Activity activity) {
        List<String> out = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void tap(PinActivity pin, String digits) {
        int[] ids = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        // Each character c taps ids[c - '0'], so "1234" taps buttons 1, 2, 3 and 4; a non-digit
        // would index outside the array.
        for (char c : digits.toCharArray()) pin.findViewById(ids[c - '0']).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void setPremium() {
        // The status is stored as the enum's ordinal under AppStatus.
        EasyBillsHelper.SetSharedPreferencesValue("AppStatus", EasyConstants.APP_STATUS.PREMIUM.ordinal(), context);
    }

    // ---------------------------------------------------------------- list settings

    @Test
    public void listSettingsChangeWhatTheBillListShows() {
        // A payable bill of 12.5, due in five days, so it appears in the list with its amount and
        // date.
        Category category = new Category();
        category.setID(EasyConstants.OTHER_PAYABLE_SUB_CATEGORY_ID);
        Bill bill = new Bill();
        bill.setName("Rent");
        bill.setAmount(12.5);
        bill.setCategory(category);
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_YEAR, 5);
        bill.setDueDate(due);
        new BillRepository(context).Add(bill, false);

        ActivityController<SettingsActivity> settings = openSettings();
        // Each choice makes Settings restart itself, and relaunched picks up the new instance
        // before the next choice.
        choose(settings, "listCurrency", "EUR");
        settings = relaunched(settings);
        assertEquals("Euro (€)", pref(settings, "listCurrency").getSummary());
        choose(settings, "dateFormat", "dd.MM.yyyy");
        settings = relaunched(settings);
        choose(settings, "sectionHeaderTotals", "0");
        settings = relaunched(settings);

        MainActivity main = startMain();
        idle();
        List<String> shown = shownTexts(main);
        // The amount shows with the euro sign and two decimals, and the date in the chosen
        // pattern, formatted with Locale.ENGLISH.
        assertTrue(shown.toString(), shown.contains("€12.50"));
        assertTrue(shown.toString(), shown.contains(new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(due.getTime())));
        // "0": payable and receivable totals apart, so the receivable total is shown too
        assertEquals(View.VISIBLE, main.findViewById(R.id.textViewReceivableTotal).getVisibility());
        // The list view is the default, so the calendar stays hidden until defaultView is set to
        // the calendar entry below.
        assertEquals(View.GONE, main.findViewById(R.id.linearLayoutCalendar).getVisibility());

        // The stored value is the enum ordinal as text.
        choose(settings, "defaultView", String.valueOf(EasyConstants.SUB_MENU_VIEW.CALENDAR.ordinal()));
        relaunched(settings);
        main = startMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayoutCalendar).getVisibility());
    }

    @Test
    public void themeChangeRestartsTheMainScreenInThatTheme() {
        ActivityController<SettingsActivity> settings = openSettings();
        // Dark is the theme Settings opens with on a fresh run.
        assertEquals(R.style.DarkTheme, (int) shadowOf(settings.get()).callGetThemeResId());
        // "0" selects LightTheme, as checked below. Unlike the other list settings, this one does
        // not relaunch Settings: it finishes and starts MainActivity with CLEAR_TOP.
        choose(settings, "theme", "0");
        assertTrue(settings.get().isFinishing());
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(R.style.LightTheme, (int) shadowOf(main).callGetThemeResId());
    }

    @Test
    public void reminderTimeDialogStoresTheTimeAndReschedulesTheAlarm() {
        ActivityController<SettingsActivity> settings = openSettings();
        pref(settings, "reminderTime").performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.time_picker);
        // The picker opens at the stored time, 8:00 by default
        assertEquals(8, (int) picker.getHour());
        // 21 and 5 are set in the picker's 24-hour fields.
        picker.setHour(21);
        picker.setMinute(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Stored as text with the minute padded to two digits.
        assertEquals("21:05", EasyBillsHelper.GetSharedPreferencesString("reminderTime", "", context));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Exactly one reminder alarm must remain, at 21:05 and repeating daily, so rescheduling
        // replaced the old alarm instead of adding another.
        int found = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (!shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(NotificationAlarmReceiver.class.getName()))
                continue;
            found++;
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(5, at.get(Calendar.MINUTE));
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        }
        assertEquals(1, found);
        assertEquals("21:05", pref(relaunched(settings), "reminderTime").getSummary());
    }

    // ---------------------------------------------------------------- passcode

    /** Runs the PinActivity that caller started for a result, taps digits, hands a result back. */
    private static PinActivity pinStep(ActivityController<? extends Activity> caller, int requestCode, String digits) {
        // Checks that the caller started PinActivity with the given request code, pauses the
        // caller, builds PinActivity from that intent and taps the digits. The result goes back to
        // the caller, which is then resumed, only if those digits made PinActivity finish.
        // Otherwise the PIN screen is returned still open, as after a wrong code.
        ShadowActivity.IntentForResult started = shadowOf(caller.get()).getNextStartedActivityForResult();
        assertEquals(PinActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        caller.pause();
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, started.intent).setup().get();
        tap(pin, digits);
        if (pin.isFinishing()) {
            shadowOf(caller.get()).receiveResult(started.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
            caller.resume();
        }
        return pin;
    }

    @Test
    public void premiumPasscodeIsSetAskedAtStartAndDisabled() {
        // The passcode is a premium feature; the free path is tested separately.
        setPremium();
        ActivityController<SettingsActivity> settings = openSettings();
        assertEquals("Disabled", pref(settings, "passcode").getSummary());
        pref(settings, "passcode").performClick();
        // Request 1 is choosing the code and request 2 is confirming it. After both match,
        // passcode holds the code and passcodeTemp is empty.
        assertEquals("Choose a passcode", text(pinStep(settings, 1, "1234"), R.id.titleBox));
        assertEquals("Confirm the passcode", text(pinStep(settings, 2, "1234"), R.id.titleBox));
        assertEquals("1234", EasyBillsHelper.GetSharedPreferencesString("passcode", "", context));
        assertEquals("", EasyBillsHelper.GetSharedPreferencesString("passcodeTemp", "", context));
        settings = relaunched(settings);
        assertEquals("Enabled", pref(settings, "passcode").getSummary());
        settings.pause().stop().destroy();

        // Next start: the PIN screen comes first; a wrong code is refused, leaving it closes the app
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A wrong code leaves the PIN screen open with a status message.
        PinActivity pin = pinStep(main, EasyConstants.PASSCODE_LOGIN_REQUEST, "9999");
        assertFalse(pin.isFinishing());
        assertEquals("Wrong passcode", text(pin, R.id.statusMessage));
        pin.findViewById(R.id.buttonExit).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pin).getResultCode());
        // The result is delivered by hand because pinStep only does so when the PIN screen
        // finishes. A cancel makes MainActivity finish.
        shadowOf(main.get()).receiveResult(pin.getIntent(), Activity.RESULT_CANCELED, shadowOf(pin).getResultIntent());
        assertTrue(main.get().isFinishing());

        // The right code lets the user in
        main = Robolectric.buildActivity(MainActivity.class).setup();
        pin = pinStep(main, EasyConstants.PASSCODE_LOGIN_REQUEST, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertFalse(main.get().isFinishing());
        // A further tap shows the tapped digit in the first box
        tap(pin, "7");
        assertEquals("7", text(pin, R.id.pinBox0));

        // Disable: the row asks, OK clears the passcode; the next start asks for none
        settings = openSettings();
        pref(settings, "passcode").performClick();
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to disable the passcode?", shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", EasyBillsHelper.GetSharedPreferencesString("passcode", "x", context));
        assertEquals("Disabled", pref(relaunched(settings), "passcode").getSummary());
        // Null means no PIN screen was started on launch.
        assertNull(shadowOf(startMain()).getNextStartedActivity());
    }

    @Test
    public void confirmLeftWithBackKeepsSettingsWorking() {
        setPremium();
        ActivityController<SettingsActivity> settings = openSettings();
        pref(settings, "passcode").performClick();
        pinStep(settings, 1, "1234");
        // Empty digits leave the confirm screen open, so it can be left with back.
        PinActivity confirm = pinStep(settings, 2, "");
        confirm.onBackPressed();
        // Whatever result back produced is handed to Settings, which must then leave both keys
        // empty.
        shadowOf(settings.get()).receiveResult(confirm.getIntent(), shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        settings.resume();

        assertEquals("", EasyBillsHelper.GetSharedPreferencesString("passcode", "", context));
        assertEquals("", EasyBillsHelper.GetSharedPreferencesString("passcodeTemp", "", context));
        // Back on the screen, a change still takes effect (the screen reloads with its summary)
        choose(settings, "listCurrency", "GBP");
        assertEquals("British pound (£)", pref(relaunched(settings), "listCurrency").getSummary());
    }

    // ---------------------------------------------------------------- premium, about, help

    @Test
    public void freeUserPasscodeOffersUpgradeWhosePurchaseFails() {
        ActivityController<SettingsActivity> settings = openSettings();
        pref(settings, "passcode").performClick();
        android.app.AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This feature is available in the premium version.", shadowOf(offer).getMessage());
        // Accepting the offer finishes Settings and starts the premium screen.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings.get().isFinishing());
        PremiumFeaturesActivity premium = next(settings.get(), PremiumFeaturesActivity.class).get();

        // The purchase fails here: the error dialog shows the message word for word, the screen
        // stays open, nothing is started, and the status stays FREE.
        premium.findViewById(R.id.buttonPremium).performClick();
        android.app.AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error: Error purchasing: IabResult: Unable to buy item (response: 3:Billing Unavailable)",
                shadowOf(error).getMessage());
        assertFalse(premium.isFinishing());
        assertNull(shadowOf(premium).getNextStartedActivity());
        assertEquals(EasyConstants.APP_STATUS.FREE, EasyBillsHelper.GetAppStatus(context));
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity main = startMain();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_aboutus));
        AboutActivity about = next(main, AboutActivity.class).get();
        assertEquals("Version 1.0", text(about, R.id.textViewAppVersion));
    }

    @Test
    public void helpShowsItsPages() throws Exception {
        MainActivity main = startMain();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_help));
        HelpActivity help = next(main, HelpActivity.class).get();
        ExpandableListView list = help.findViewById(R.id.expandableListViewHelp);
        // Asset names of the first three groups, in adapter order.
        String[] pages = {"general", "back_restore", "notifications"};
        // The group count must equal the number of HELP_PAGE values, though only the first three
        // are checked by name.
        assertEquals(EasyConstants.HELP_PAGE.values().length, list.getExpandableListAdapter().getGroupCount());
        for (int i = 0; i < pages.length; i++) {
            // Group and child views are built straight from the adapter, with no view to reuse.
            View header = list.getExpandableListAdapter().getGroupView(i, false, null, list);
            assertEquals(help.getResources().getStringArray(R.array.help_titles)[i], ((TextView) header.findViewById(R.id.listTitle)).getText());
            View page = list.getExpandableListAdapter().getChildView(i, 0, true, null, list);
            // The WebView must have loaded the asset URL, and the asset itself is read to show
            // that it exists and contains paragraph markup.
            String url = shadowOf((WebView) page.findViewById(R.id.webViewContent)).getLastLoadedUrl();
            assertEquals("file:///android_asset/help_" + pages[i] + ".html", url);
            try (java.io.InputStream in = help.getAssets().open("help_" + pages[i] + ".html")) {
                assertTrue(new String(in.readAllBytes()).contains("<p>"));
            }
        }
    }
}
