/*
 * Static helpers shared across the app: they format dates, day counts and amounts, read and write
 * default shared preferences, build menu action lists, refresh home-screen widgets, copy and
 * compress image attachments, show dialogs and ads, and keep the Dropbox access token. Display
 * methods read the "listLanguage", "dateFormat" and "listCurrency" preference keys, so changing
 * those values changes output throughout. SetLanguage changes the default locale and resources and
 * then calls updateWidgets, so widget text is rebuilt in the new language. GetDateOnly changes the
 * Calendar it receives, and GetDisplayDate, GetRemainingDays, GetDays and
 * GetNotificationDisplayDate all rely on that midnight reset.
 */
package com.aa3.easybillsreminder.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.aa3.easybillsreminder.PremiumFeaturesActivity;
import com.aa3.easybillsreminder.R;
import com.aa3.easybillsreminder.WidgetProvider;
import com.aa3.easybillsreminder.dataaccesslayer.BillRepository;
import com.aa3.easybillsreminder.dataaccesslayer.PaymentRepository;
import com.aa3.easybillsreminder.model.Bill;
import com.aa3.easybillsreminder.model.EntityAction;
import com.aa3.easybillsreminder.model.Payment;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Has only static methods and constants, so nothing here keeps per-instance state; preferences are
 * the shared state between calls.
 */
public class EasyBillsHelper
{
	///TODO: Fill in the production values
	private static final String PROD_ACCESSKEY = "YOUR_BILLING_PUBLIC_KEY";
	/**
	 * Returned as is by getPayloadCode.
	 */
	private static final String PROD_PAYLOADCODE = "YOUR_PAYLOAD_CODE";
	/**
	 * Product identifier returned by getPremiumProductName.
	 */
	private static final String SKU_PREMIUM = "easy_bills_reminder_premium";

	/**
	 * Pads the first two colon-separated parts to two digits, so "9:5" becomes "09:05"; any parts
	 * after the second are dropped, and input without a colon throws
	 * ArrayIndexOutOfBoundsException when reading splitTime[1].
	 */
	public static String FormatTime(String timeString)
	{
		String[] splitTime = timeString.split(":");
		if (splitTime[0].length() == 1) splitTime[0] = "0" + splitTime[0];
		if (splitTime[1].length() == 1) splitTime[1] = "0" + splitTime[1];

		return splitTime[0] + ":" + splitTime[1];
	}

	/**
	 * Resets the given Calendar to midnight in place and returns that instant. The caller's
	 * Calendar is modified, not a copy. HOUR_OF_DAY is set last, so it wins over HOUR and the
	 * AM/PM field and no afternoon hour is left over.
	 */
	private static Date GetDateOnly(Calendar cal)
	{
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Display the correct date string (Example: Yesterday instead of the date)
	 *
	 * @param date
	 * @return
	 */
	public static String GetDisplayDate(Date date, Context context)
	{
		// Each of the three Calendars starts at the current moment and is reduced to midnight only
		// inside the comparisons; because compareTo must return 0, only a date exactly at local
		// midnight of one of those days gets a word, and any other time of day falls through to
		// the formatted branch.
		Calendar today = Calendar.getInstance();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		if (date.compareTo(GetDateOnly(yesterday)) == 0)
			return context.getString(R.string.yesterday);
		else if (date.compareTo(GetDateOnly(today)) == 0)
			return context.getString(R.string.today);
		else if (date.compareTo(GetDateOnly(tomorrow)) == 0)
			return context.getString(R.string.tomorrow);
		else
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The pattern comes from the "dateFormat" preference (default yyyy/MM/dd), and the
			// locale language from "listLanguage" (default en), which controls month and day names
			// when the pattern uses them.
			SimpleDateFormat format = new SimpleDateFormat(prefs.getString("dateFormat", "yyyy/MM/dd"), new Locale(prefs.getString("listLanguage", "en")));
			return format.format(date);
		}
	}

	public static String GetFullDate(Date date, Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Day and month abbreviations come from the "listLanguage" locale, not the device default,
		// so they match the language chosen in the app.
		SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy", new Locale(prefs.getString("listLanguage", "en")));
		return format.format(date);
	}

	public static String GetFullDateTime(Date date, Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Same locale rule as GetFullDate, with a 24-hour clock appended.
		SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", new Locale(prefs.getString("listLanguage", "en")));
		return format.format(date);
	}

	/**
	 * Return the selected date as a string using this format: yyyy-MM-dd
	 *
	 * @param date
	 * @return
	 */
	public static String GetDate(DatePicker date)
	{
		// DatePicker months are zero-based, hence the +1; Locale.ENGLISH keeps ASCII digits even
		// after SetLanguage changes the default locale. Month index 0 and day 7 give "-01-07"; the
		// year is not padded.
		return date.getYear() + "-" + String.format(Locale.ENGLISH, "%02d", date.getMonth() + 1) + "-" + String.format(Locale.ENGLISH, "%02d", date.getDayOfMonth());
	}

	/**
	 * Return the date a string using this format: yyyy-MM-dd
	 *
	 * @param date
	 * @return
	 */
	public static String GetDate(Calendar date)
	{
		// Calendar.MONTH is also zero-based, so the same +1 applies and the output has the same
		// yyyy-MM-dd shape that GetDate(String) parses.
		return date.get(Calendar.YEAR) + "-" + String.format(Locale.ENGLISH, "%02d", date.get(Calendar.MONTH) + 1) + "-" + String.format(Locale.ENGLISH, "%02d", date.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Return the selected date as a calendar object
	 *
	 * @param date
	 * @return
	 */
	public static Calendar GetDate(String date)
	{
		// Null input returns null; an unparsable string still returns a Calendar, holding the
		// current moment, because the instance is created before the parse and the exception is
		// only printed. A parsed value is midnight in the default time zone.
		Calendar result = null;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		if (date != null)
		{
			result = Calendar.getInstance();
			try
			{
				result.setTime(df.parse(date));
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Reduces the bill's due-date Calendar to midnight in place, counts days from today, and picks
	 * a string by sign: for example, due three days ago gives -3, so "overdue x days ago" is
	 * filled with the remaining amount (amount minus paid) and 3.
	 */
	public static String GetNotificationDisplayDate(Bill bill, Context context)
	{
		long dayDiff = GetRemainingDays(GetDateOnly(bill.getDueDate()));
		int resId;
		if (dayDiff < -1)
			resId = R.string.xamount_overdue_xdays_ago;
		else if (dayDiff == -1)
			resId = R.string.xamount_overdue_one_day_ago;
		else if (dayDiff == 0)
			resId = R.string.xamount_due_today;
		else if (dayDiff == 1)
			resId = R.string.xamount_due_in_one_day;
		else
			resId = R.string.xamount_due_in_xdays;

		return String.format(context.getResources().getText(resId).toString(), DisplayDoubleWithCurrency(bill.getAmount() - bill.getPaidAmount(), context), Math.abs(dayDiff));

	}

	/**
	 * Returns the number of days remaining until a specific date. Ex: 5 days from now
	 *
	 * @param date
	 * @return
	 */
	private static int GetRemainingDays(Date date)
	{
		Calendar today = Calendar.getInstance();
		// Both sides are midnight values, so the difference is a whole number of days, give or take
		// the hour a daylight-saving change adds or takes away; rounding drops that hour. For
		// example, 172,800,000 ms / 86,400,000 = 2, and so does a two-day span of 47 hours. A
		// negative result counts days overdue.
		long mDiff = date.getTime() - GetDateOnly(today).getTime();
		return (int) Math.round(mDiff / (60 * 60 * 24 * 1000.0));
	}

	/**
	 * Returns the number of days remaining until a specific date. Ex: 5 days from now
	 *
	 * @param date1, date2
	 * @return
	 */
	public static int GetDays(Calendar date1, Calendar date2)
	{
		// The result is date2 minus date1, so it is negative when date2 is earlier. Both Calendars
		// passed in are reset to midnight as a side effect. Rounding drops the hour a
		// daylight-saving change adds or takes away.
		long mDiff = GetDateOnly(date2).getTime() - GetDateOnly(date1).getTime();
		return (int) Math.round(mDiff / (60 * 60 * 24 * 1000.0));
	}

	/**
	 * display a double with 2 digits after the comma
	 *
	 * @param value
	 * @return
	 */
	public static String DisplayDouble(double value)
	{
		// Uses the default locale's number format, so separators follow Locale.getDefault, which
		// SetLanguage sets; always two decimals with grouping, so 1234.5 gives "1,234.50" under
		// English.
		NumberFormat formatter = DecimalFormat.getInstance();
		formatter.setMaximumFractionDigits(2);
		formatter.setMinimumFractionDigits(2);
		((DecimalFormat) formatter).setDecimalSeparatorAlwaysShown(true);
		formatter.setGroupingUsed(true);
		return formatter.format(value);
	}

	/**
	 * round a double to two digits (Used when retrieving values from a EditText to prevent problems with many digits after the comma
	 *
	 * @param value
	 * @return
	 */
	public static double RoundToTwoDigits(double value)
	{
		// Math.round returns a long, and the cast to double before dividing avoids integer
		// division: 12.3456 becomes 1234.56, rounds to 1235, and gives 12.35.
		return (double) Math.round(value * 100) / 100;
	}

	/**
	 * Display double and add a currency based on preferences
	 *
	 * @param value
	 * @param context
	 * @return
	 */
	public static String DisplayDoubleWithCurrency(double value, Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currency = prefs.getString("listCurrency", "USD");
		String language = prefs.getString("listLanguage", "en");

		// Known codes put a symbol before the number, except CAD with French, which puts "$" after
		// it; any other code is appended after a space, so "JPY" and 5 give "5.00 JPY".
		if (currency.compareTo("USD") == 0)
			return "$" + DisplayDouble(value);
		else if (currency.compareTo("CAD") == 0)
		{
			if (language.compareTo("fr") == 0)
				return DisplayDouble(value) + "$";
			else
				return "$" + DisplayDouble(value);
		}
		else if (currency.compareTo("EUR") == 0)
			return "€" + DisplayDouble(value);
		else if (currency.compareTo("GBP") == 0)
			return "£" + DisplayDouble(value);
		else if (currency.compareTo("PHP") == 0)
			return "₱" + DisplayDouble(value);
		else if (currency.compareTo("AUD") == 0)
			return "$" + DisplayDouble(value);
		else if (currency.compareTo("INR") == 0)
			return "₹" + DisplayDouble(value);
		else
			return DisplayDouble(value) + " " + currency;
	}

	/**
	 * Set the language used to display strings in the whole app
	 *
	 * @param context
	 * @param language
	 */
	public static void SetLanguage(Context context, String language)
	{
		// Locale.setDefault affects every later formatter that uses the default locale, such as
		// DisplayDouble and the attachment timestamps; updateConfiguration changes only this
		// context's resources.
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration config = new Configuration(resources.getConfiguration());
		config.locale = locale;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
		// Widgets hold text built with the old strings, so they are redrawn right after the
		// resources change.
		updateWidgets(context);
	}

	/**
	 * Get backup folder
	 *
	 * @param context
	 * @return
	 */
	public static File GetBackupFolder(Context context)
	{
		// App-specific external folder; Android creates it if needed and can return null when
		// shared storage is unavailable.
		return context.getExternalFilesDir("backups");
	}

	public static File GetAttachmentFolder(Context context)
	{
		return context.getExternalFilesDir("attachments");
	}

	/**
	 * Move attachments from old location to new location
	 *
	 * @param context
	 */
	public static void MoveAttachments(Context context)
	{
		File path = new File(Environment.getExternalStorageDirectory() + "/EasyBillsReminder/attachments");
		File[] files = path.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				File destination = new File(GetAttachmentFolder(context), file.getName());
				// Keeps each file name; renameTo's result is not checked, so a file that cannot be
				// moved stays in the old folder without notice. A missing old folder makes
				// listFiles return null and nothing happens.
				file.renameTo(destination);
			}
		}
	}

	/**
	 * Move backups from old location to new location
	 *
	 * @param context
	 */
	public static void MoveBackups(Context context)
	{
		File path = new File(Environment.getExternalStorageDirectory() + "/EasyBillsReminder");
		// Lowercasing the name first makes the .dat and .xml match case-insensitive, so
		// "BACKUP.DAT" is moved too.
		File[] files = path.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				name = name.toLowerCase();
				return name.endsWith(".dat") || name.endsWith(".xml");
			}
		});
		if (files != null)
		{
			for (File file : files)
			{
				File destination = new File(GetBackupFolder(context), file.getName());
				file.renameTo(destination);
			}
		}
	}

	/**
	 * Get a string value from SharedPreferences
	 */
	public static String GetSharedPreferencesString(String InputName, String DefaultValue, Context context)
	{
		// The default is returned both when preferences are unavailable and when the key is
		// absent; the same pattern holds for the int and boolean getters below.
		String result = DefaultValue;

		SharedPreferences inputPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (inputPrefs != null)
			result = inputPrefs.getString(InputName, DefaultValue);

		return (result);
	}

	/**
	 * Get an int value from shared preferences
	 */
	public static int GetSharedPreferencesInt(String InputName, int DefaultValue, Context context)
	{
		int result = DefaultValue;

		SharedPreferences inputPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (inputPrefs != null)
			result = inputPrefs.getInt(InputName, DefaultValue);

		return (result);
	}

	/**
	 * Get a boolean value from shared preferences
	 */
	public static boolean GetSharedPreferencesBoolean(String InputName, boolean DefaultValue, Context context)
	{
		boolean result = DefaultValue;

		SharedPreferences inputPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (inputPrefs != null)
			result = inputPrefs.getBoolean(InputName, DefaultValue);

		return (result);
	}

	/**
	 * Set a int value inside shared preferences
	 */
	public static void SetSharedPreferencesValue(String ValueName,
												 int ValueToSet, Context context)
	{
		SharedPreferences inputPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (inputPrefs != null)
		{
			SharedPreferences.Editor PrefsEditor = inputPrefs.edit();
			PrefsEditor.putInt(ValueName, ValueToSet);
			// apply updates the in-memory preferences at once and writes to disk in the
			// background, so a read right after this call already sees the new value.
			PrefsEditor.apply();
		}
	}

	/**
	 * Set a boolean value inside shared preferences
	 */
	public static void SetSharedPreferencesValue(String ValueName,
												 boolean ValueToSet, Context context)
	{
		SharedPreferences inputPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (inputPrefs != null)
		{
			SharedPreferences.Editor PrefsEditor = inputPrefs.edit();
			PrefsEditor.putBoolean(ValueName, ValueToSet);
			PrefsEditor.apply();
		}
	}

	/**
	 * Set a String value inside shared preferences
	 */
	public static void SetSharedPreferencesValue(String ValueName,
												 String ValueToSet, Context context)
	{
		SharedPreferences inputPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (inputPrefs != null)
		{
			SharedPreferences.Editor PrefsEditor = inputPrefs.edit();
			PrefsEditor.putString(ValueName, ValueToSet);
			PrefsEditor.apply();
		}
	}

	/**
	 * Remove a value from shared preferences
	 *
	 * @param key
	 * @param context
	 */
	public static void RemoveSharedPreferencesValue(String key, Context context)
	{
		SharedPreferences inputPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (inputPrefs != null)
		{
			SharedPreferences.Editor PrefsEditor = inputPrefs.edit();
			PrefsEditor.remove(key);
			PrefsEditor.apply();
		}
	}

	/**
	 * The stored int is an enum ordinal, so reordering APP_STATUS constants changes what saved
	 * values mean, and an ordinal beyond the enum's length throws ArrayIndexOutOfBoundsException.
	 */
	public static EasyConstants.APP_STATUS GetAppStatus(Context context)
	{
		EasyConstants.APP_STATUS result = EasyConstants.APP_STATUS.FREE;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null)
			result = EasyConstants.APP_STATUS.values()[prefs.getInt("AppStatus", EasyConstants.APP_STATUS.FREE.ordinal())];

		return result;
	}

	/**
	 * Ids 0 and 1 are always edit and delete. For a bill whose status is not UNPAID, id 2 is add
	 * payment and id 3 is mark unpaid; for an UNPAID bill only id 2 follows, meaning mark paid.
	 * Callers must read id 2 by status. Payable bills get "paid" wording, other types get
	 * "received".
	 */
	public static EntityAction[] GetBillActions(Context context, Bill bill)
	{
		List<EntityAction> list = new ArrayList<>();
		list.add(new EntityAction(0, context.getResources().getString(R.string.edit_bill), R.drawable.ic_action_edit));
		list.add(new EntityAction(1, context.getResources().getString(R.string.delete_bill), R.drawable.ic_action_delete));

		if (bill.getStatus() != EasyConstants.BILL_STATUS.UNPAID.ordinal())
		{
			list.add(new EntityAction(2, context.getResources().getString(R.string.add_payment), R.drawable.ic_action_mark_paid));
			list.add(new EntityAction(3, context.getResources().getString(bill.getType() == EasyConstants.ENTITY_TYPE.PAYABLE.ordinal() ? R.string.mark_as_unpaid : R.string.mark_as_not_received), R.drawable.ic_action_mark_unpaid));
		}
		else
			list.add(new EntityAction(2, context.getResources().getString(bill.getType() == EasyConstants.ENTITY_TYPE.PAYABLE.ordinal() ? R.string.mark_as_paid : R.string.mark_as_received), R.drawable.ic_action_mark_paid));

		return list.toArray(new EntityAction[0]);
	}

	/**
	 * Always two entries: id 0 edit and id 1 delete.
	 */
	public static EntityAction[] GetCategoryActions(Context context, int status)
	{
		List<EntityAction> list = new ArrayList<>();
		list.add(new EntityAction(0, context.getResources().getString(R.string.edit_category), R.drawable.ic_action_edit));
		list.add(new EntityAction(1, context.getResources().getString(R.string.delete_category), R.drawable.ic_action_delete));

		return list.toArray(new EntityAction[0]);
	}

	/**
	 * Id 0 is the local backup and id 1 is Dropbox; GetRestoreActions uses the same id order.
	 */
	public static EntityAction[] GetBackupActions(Context context)
	{
		List<EntityAction> list = new ArrayList<>();
		list.add(new EntityAction(0, context.getResources().getString(R.string.backup_to_cellular), R.drawable.ic_cellular));
		list.add(new EntityAction(1, context.getResources().getString(R.string.backup_to_dropbox), R.drawable.ic_dropbox));

		return list.toArray(new EntityAction[0]);
	}

	public static EntityAction[] GetRestoreActions(Context context)
	{
		List<EntityAction> list = new ArrayList<>();
		list.add(new EntityAction(0, context.getResources().getString(R.string.restore_from_cellular), R.drawable.ic_cellular));
		list.add(new EntityAction(1, context.getResources().getString(R.string.restore_from_dropbox), R.drawable.ic_dropbox));

		return list.toArray(new EntityAction[0]);
	}

	/**
	 * colorKey indexes headerColors directly, so a key outside the array throws.
	 */
	public static int GetColor(int colorKey)
	{
		return EasyConstants.headerColors[colorKey];
	}

	/**
	 * Passing null makes the overload fetch the AppWidgetManager itself.
	 */
	public static void updateWidgets(Context context)
	{
		updateWidgets(context, null);
	}

	public static void updateWidgets(Context context, AppWidgetManager widgetManager)
	{
		BillRepository billRepository = new BillRepository(context);
		PaymentRepository paymentRepository = new PaymentRepository(context);
		AppWidgetManager manager = widgetManager == null ? AppWidgetManager.getInstance(context) : widgetManager;
		// One RemoteViews is reused for every widget id; each pass rewrites every text, so all
		// widgets show the same figures and differ only in row visibility from ResizeWidget.
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
		ComponentName widget = new ComponentName(context, WidgetProvider.class);

		// With no placed widgets the loop does not run and nothing is updated; with several, the
		// repository queries run again for each one.
		for (int widgetId : manager.getAppWidgetIds(widget))
		{
			rv.setTextViewText(R.id.textViewOverdue, context.getString(R.string.overdue));
			rv.setTextViewText(R.id.textViewOverdueValue, DisplayDoubleWithCurrency(billRepository.GetOverdueTotal(EasyConstants.ENTITY_TYPE.PAYABLE), context));
			rv.setTextViewText(R.id.textViewOverdueInfo, context.getResources().getString(R.string.n_bills, Integer.toString(billRepository.GetOverdueCount(EasyConstants.ENTITY_TYPE.PAYABLE))));

			rv.setTextViewText(R.id.textViewDueToday, context.getString(R.string.due_today));
			rv.setTextViewText(R.id.textViewDueTodayValue, DisplayDoubleWithCurrency(billRepository.GetDueTodayTotal(EasyConstants.ENTITY_TYPE.PAYABLE), context));
			rv.setTextViewText(R.id.textViewDueTodayInfo, context.getResources().getString(R.string.n_bills, Integer.toString(billRepository.GetDueTodayCount(EasyConstants.ENTITY_TYPE.PAYABLE))));

			rv.setTextViewText(R.id.textViewNext7Days, context.getString(R.string.next_7days));
			rv.setTextViewText(R.id.textViewNext7DaysValue, DisplayDoubleWithCurrency(billRepository.GetNextDaysTotal(7, EasyConstants.ENTITY_TYPE.PAYABLE), context));
			rv.setTextViewText(R.id.textViewNext7DaysInfo, context.getResources().getString(R.string.n_bills, Integer.toString(billRepository.GetNextDaysCount(7, EasyConstants.ENTITY_TYPE.PAYABLE))));

			rv.setTextViewText(R.id.textViewNext30Days, context.getString(R.string.next_30days));
			rv.setTextViewText(R.id.textViewNext30DaysValue, DisplayDoubleWithCurrency(billRepository.GetNextDaysTotal(30, EasyConstants.ENTITY_TYPE.PAYABLE), context));
			rv.setTextViewText(R.id.textViewNext30DaysInfo, context.getResources().getString(R.string.n_bills, Integer.toString(billRepository.GetNextDaysCount(30, EasyConstants.ENTITY_TYPE.PAYABLE))));

			// The last payable payment fills the last row, and its bill is looked up by id to show
			// the bill name next to the payment date.
			Payment payment = paymentRepository.GetLastPayment(EasyConstants.ENTITY_TYPE.PAYABLE);
			rv.setTextViewText(R.id.textViewLastPayment, context.getString(R.string.last_payment));
			if (payment != null)
			{
				Bill bill = billRepository.Get(payment.getBillID());
				rv.setTextViewText(R.id.textViewLastPaymentValue, DisplayDoubleWithCurrency(payment.getAmount(), context));
				rv.setTextViewText(R.id.textViewLastPaymentInfo, bill.getName() + " - " + GetDisplayDate(payment.getDate().getTime(), context));
			}
			else
			{
				rv.setTextViewText(R.id.textViewLastPaymentValue, "--");
				rv.setTextViewText(R.id.textViewLastPaymentInfo, "");
			}

			// A tap sends a broadcast to WidgetProvider with OPENAPP_ACTION; request code 0 with
			// FLAG_UPDATE_CURRENT means every widget shares one PendingIntent.
			Intent intent = new Intent(context, WidgetProvider.class);
			intent.setAction(WidgetProvider.OPENAPP_ACTION);
			// The PendingIntent to launch our activity if the user selects this widget
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setOnClickPendingIntent(R.id.linearLayoutContainer, pendingIntent);

			// Visibility must be set before updateAppWidget so that it goes out in the same
			// update.
			ResizeWidget(manager, rv, widgetId);

			manager.updateAppWidget(widgetId, rv);
		}
	}

	/**
	 * Maximum height is in dp: above 90 shows row 2 and above 200 shows row 3, so 150 shows row 2
	 * and hides row 3; a missing option reads as 0 and hides both.
	 */
	private static void ResizeWidget(AppWidgetManager widgetManager, RemoteViews rv, int widgetId)
	{
		Bundle options = widgetManager.getAppWidgetOptions(widgetId);
		int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
		if (maxHeight > 90) rv.setViewVisibility(R.id.linearLayoutRow2, View.VISIBLE); else rv.setViewVisibility(R.id.linearLayoutRow2, View.GONE);
		if (maxHeight > 200) rv.setViewVisibility(R.id.linearLayoutRow3, View.VISIBLE); else rv.setViewVisibility(R.id.linearLayoutRow3, View.GONE);
	}

	//region ATTACHMENTS

	private static String getImagePathFromURI(Context context, Uri contentUri)
	{
		// Asks the content resolver for the DATA column and returns the first row's file path,
		// which copyAttachment then opens as a File; the finally block closes the cursor even when
		// reading throws.
		String[] proj = { MediaStore.Images.Media.DATA };
		android.database.Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		try
		{
			cursor.moveToFirst();
			return cursor.getString(cursor.getColumnIndex(proj[0]));
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Only raises the "DataChanged" flag; readers of that key decide what to do and when to clear
	 * it.
	 */
	public static void DataChanged(Context context)
	{
		SetSharedPreferencesValue("DataChanged", true, context);
	}

	/**
	 * A missing file leaves the ImageView as it was; the bitmap is decoded at full size.
	 */
	public static void DisplayImage(Context context, ImageView imageView, String fileName)
	{
		File file = new File(GetAttachmentFolder(context), fileName);
		if (file.exists())
		{
			Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			imageView.setImageBitmap(myBitmap);
		}
	}

	/**
	 * Resolves the URI to a path, compresses it with Compressor into a separate file, then copies
	 * those bytes into the attachment folder. Returns only the new file name, or "" when the
	 * source is missing or an IOException occurs.
	 */
	public static String copyAttachment(Context context, Uri imageUri)
	{
		boolean result = false;
		String resultFile = "";
		try
		{
			File input = new File(getImagePathFromURI(context, imageUri));
			if (input.exists())
			{
				File compressedImage = new Compressor(context).compressToFile(input);
				FileInputStream fileInputStream = new FileInputStream(compressedImage);

				FileChannel src = fileInputStream.getChannel();
				// The name is "IMG_" plus a yyyyMMdd_HHmmss timestamp plus the source's extension
				// taken from its last dot, so "photo.png" yields a .png name.
				resultFile = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + input.getPath().substring(input.getPath().lastIndexOf("."));
				FileChannel dst = new FileOutputStream(new File(GetAttachmentFolder(context), resultFile)).getChannel();
				if (src != null)
				{
					dst.transferFrom(src, 0, src.size());
					result = true;
				}
				if (src != null) src.close();
				dst.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// result is set only after transferFrom, so a name is returned only when the copy ran.
		return (result ? resultFile : "");
	}

	/**
	 * createTempFile adds its own characters between the prefix and ".jpg", so two calls in the
	 * same second still get distinct names.
	 */
	public static File createImageFile(Context context) throws IOException
	{
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		String imageFileName = "IMG_" + timeStamp;

		File image = File.createTempFile(imageFileName, ".jpg", GetAttachmentFolder(context));
		// Only the name is saved, under "TempAttachmentFilePath", so it can be read back later and
		// joined with GetAttachmentFolder.
		SetSharedPreferencesValue("TempAttachmentFilePath", image.getName(), context);

		return image;
	}

	/**
	 * Compresses fileName into a separate file, reads those bytes back, and overwrites the
	 * original path with them; an IOException is printed and the method returns.
	 */
	public static void CompressFile(Context context, String fileName)
	{
		try
		{
			InputStream is = new FileInputStream(new Compressor(context).compressToFile(new File(fileName)));

			// Read the compressed image
			byte[] buffer;
			try
			{
				buffer = new byte[is.available()];
				is.read(buffer);
			}
			finally
			{
				is.close();
			}

			// Create a file to copy the resized bitmap
			File targetFile = new File(fileName);

			// Create output stream
			OutputStream outStream = new FileOutputStream(targetFile);

			// Write the resized bitmap
			try
			{
				// The original file is opened for output only after the compressed bytes are in
				// memory, because opening it truncates it.
				outStream.write(buffer);
			}
			finally
			{
				outStream.close();
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
	//endregion

	/**
	 * Helper method to show alert messages
	 *
	 * @param stringId
	 */
	public static void DisplayMessage(Context context, int stringId)
	{
		// Title id 0 means no title, because the overload sets a title only for ids above 0.
		DisplayMessage(context, 0, stringId);
	}

	/**
	 * Helper method to show alert messages
	 *
	 * @param titleStringId
	 */
	public static void DisplayMessage(Context context, int titleStringId, int stringId)
	{

		Resources resources = context.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeHelper.GetDialogTheme(context));
		builder.setCancelable(true);
		if (titleStringId > 0)
			builder.setTitle(resources.getText(titleStringId));

		builder.setMessage(resources.getText(stringId).toString());
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton(resources.getText(android.R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		// A finishing Activity can no longer show a window, so the dialog is skipped there; any
		// non-Activity context always tries to show it.
		if (!(context instanceof Activity) || !((Activity) context).isFinishing())
			builder.create().show();
	}

	/**
	 * Escape caracters that need to be escaped for sqlite
	 *
	 * @param value
	 * @return
	 */
	public static String EscapeSql(String value)
	{
		// Doubles single and double quotes and deletes backslashes, so O'Brien becomes O''Brien
		// and a\b becomes ab; the pattern "\\\\" is a regex matching one backslash.
		String result = value;
		result = result.replaceAll("'", "''");
		result = result.replaceAll("\"", "\"\"");
		result = result.replaceAll("\\\\", "");

		return result;
	}

	/**
	 * A stored token is used first; otherwise the token from a completed Auth flow is saved and
	 * used. Returns null when neither exists, and callers must handle that.
	 */
	public static DbxClientV2 LoadDropboxClient(Context context)
	{
		// Create Dropbox client
		DbxRequestConfig config = new DbxRequestConfig("EasyBillsReminder/V2");
		String accessToken = EasyBillsHelper.GetSharedPreferencesString("access-token", null, context);
		if (accessToken == null)
		{
			accessToken = Auth.getOAuth2Token();
			if (accessToken == null)
				return null;
			EasyBillsHelper.SetSharedPreferencesValue("access-token", accessToken, context);
		}

		return new DbxClientV2(config, accessToken);
	}

	/**
	 * Keeps the previous stored token when Auth has none.
	 */
	public static void SetAccessToken(Context context)
	{
		String accessToken = Auth.getOAuth2Token();
		if (accessToken != null)
		{
			EasyBillsHelper.SetSharedPreferencesValue("access-token", accessToken, context);
		}
	}

	/**
	 * Only checks that a token is stored, not that Dropbox still accepts it.
	 */
	public static boolean IsDbxClientLinked(Context context)
	{
		return EasyBillsHelper.GetSharedPreferencesString("access-token", null, context) != null;
	}

	/**
	 * Reads a value from the manifest meta-data; a missing package or absent meta-data bundle
	 * gives "", while a key absent from the bundle gives null from getString.
	 */
	private static String GetMetaData(Context context, String configKey)
	{
		String result = "";

		try
		{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			result = ai.metaData.getString(configKey);
		}
		catch (PackageManager.NameNotFoundException | NullPointerException e)
		{
			result = "";
		}

		return result;
	}

	public static String getAccessKey()
	{
		return PROD_ACCESSKEY;
    }

	public static String getPayloadCode()
	{
		return PROD_PAYLOADCODE;
	}

	public static String getPremiumProductName()
	{
		return SKU_PREMIUM;
	}

	/**
	 * Always true, so IsPremium depends only on the stored app status.
	 */
	public static boolean IsProductionMode()
	{
		return true;
	}

	/**
	 * When IsProductionMode is false, every feature counts as premium regardless of the stored
	 * status.
	 */
	public static boolean IsPremium(Context context)
	{
		return !IsProductionMode() || (GetAppStatus(context) == EasyConstants.APP_STATUS.PREMIUM);
	}

	/**
	 * The negative button only closes the dialog; the positive one closes it and opens
	 * PremiumFeaturesActivity using the given context.
	 */
	public static void DisplayGoPremiumMessage(final Context context)
	{
		Resources resources = context.getResources();
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, ThemeHelper.GetDialogTheme(context));
		builder.setCancelable(true);
		builder.setTitle(R.string.information);

		builder.setMessage(resources.getText(R.string.feature_available_premium_version).toString());
		builder.setNegativeButton(resources.getText(R.string.rate_never_button), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(resources.getText(R.string.go_premium), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				context.startActivity(new Intent(context, PremiumFeaturesActivity.class));
			}
		});
		builder.create().show();
	}

	/**
	 * Returns "" if the package cannot be found.
	 */
	public static String getVersionName(Context context) {
		String versionName = "";
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{

		}
		return versionName;
	}

	/**
	 * Ads appear only for non-premium users with more than MAX_BILLS_BEFORE_ADS bills; otherwise
	 * the container is emptied and hidden.
	 */
	public static void DisplayAds(Context context, AdView adView, LinearLayout llAds)
	{
		BillRepository repository = new BillRepository(context);

		// Before showing ads, let's wait until the list contains something to display
		if ((!IsPremium(context)) && (repository.GetCount() > EasyConstants.MAX_BILLS_BEFORE_ADS))
		{
			// The unit id and size are set only while the AdView has no unit id, so repeated calls
			// do not reconfigure or reload an ad already set up.
			if (adView.getAdUnitId() == null)
			{
				adView.setAdUnitId(EasyConstants.App_BANNER);
				adView.setAdSize(AdSize.SMART_BANNER);
				llAds.setVisibility(View.VISIBLE);
				llAds.removeAllViews();
				llAds.addView(adView);
				adView.loadAd(new AdRequest.Builder().build());
			}
		}
		else
		{
			llAds.removeAllViews();
			llAds.setVisibility(View.GONE);
		}
	}

	/**
	 * The background must be a GradientDrawable. Filled paints the circle with the colour;
	 * otherwise the icon is tinted and the fill made transparent. color is a colour resource id
	 * resolved by ContextCompat.getColor.
	 */
	public static void SetCircleColor(Context context, ImageView imageView, boolean filled, int color)
	{
		GradientDrawable backDrawable = (GradientDrawable) imageView.getBackground();
		if (filled)
		{
			backDrawable.setColor(ContextCompat.getColor(context, color));
		}
		else
		{
			Drawable imageViewDrawable = imageView.getDrawable();
			DrawableCompat.setTint(imageViewDrawable, ContextCompat.getColor(context, color));
			backDrawable.setColor(ContextCompat.getColor(context, android.R.color.transparent));
		}
		// Both modes draw a 2-pixel outline in the same colour.
		backDrawable.setStroke(2, ContextCompat.getColor(context, color));
	}

	/**
	 * Returns true when the permission was missing and a request was sent, with its answer
	 * delivered to the activity's permission callback under permissionCode; false means it was
	 * already granted.
	 */
	public static boolean RequestPermission(Activity activity, String permission, int permissionCode)
	{
		boolean result = false;
		if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(activity, new String[]{permission}, permissionCode);
			result = true;
		}
		return result;
	}
}
