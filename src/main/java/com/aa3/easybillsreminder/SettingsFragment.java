/*
 * Shows the preferences from R.xml.settings and gives each list setting a readable summary by
 * matching its stored value to a display label. onCreate reads the app status and marks the
 * fragment loaded, which SettingsActivity checks before acting on changes. It then fills in the
 * summaries and wires up the passcode preference. For premium users, that preference either asks
 * to disable an existing passcode or starts PinActivity in create mode through the host activity;
 * other users see a go-premium dialog. TimePreference entries open a custom dialog fragment.
 * Summaries are rebuilt on every resume unless "passcodeTemp" holds a value.
 */
package com.aa3.easybillsreminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.aa3.easybillsreminder.dataaccesslayer.DatabaseHelper;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.aa3.easybillsreminder.support.ThemeHelper;
import com.aa3.easybillsreminder.support.TimePreference;
import com.aa3.easybillsreminder.support.TimePreferenceFragmentDialog;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private boolean _loaded = false;
    /**
     * Starts as FREE and is replaced in onCreate with the stored status.
     */
    private EasyConstants.APP_STATUS _appStatus = EasyConstants.APP_STATUS.FREE;

    public boolean IsLoaded() {
        return _loaded;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _appStatus = EasyBillsHelper.GetAppStatus(getActivity());

        // Set before Refresh, so from here on SettingsActivity treats preference edits as user
        // changes.
        _loaded = true;

        // super.onCreate has already inflated the preferences through onCreatePreferences, so the
        // findPreference calls in Refresh and below find their entries.
        Refresh();

        Preference myPref = findPreference("passcode");
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (EasyBillsHelper.IsPremium(SettingsFragment.this.getActivity())) {
                    // A non-empty stored passcode means the lock is on, so clicking offers to turn
                    // it off instead of creating a new one.
                    if (!EasyBillsHelper.GetSharedPreferencesString("passcode", "", SettingsFragment.this.getActivity()).isEmpty()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsFragment.this.getActivity(), ThemeHelper.GetDialogTheme(SettingsFragment.this.getActivity()));
                        builder.setTitle(getResources().getText(R.string.disable_passcode));
                        builder.setMessage(getResources().getText(R.string.disable_passcode_question)).setPositiveButton(getResources().getText(android.R.string.ok).toString(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Clearing to the empty string turns the lock off; Refresh then
                                // shows the summary as disabled.
                                EasyBillsHelper.SetSharedPreferencesValue("passcode", "", SettingsFragment.this.getActivity());
                            }
                        }).setNegativeButton(getResources().getText(android.R.string.cancel).toString(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        Intent intent = new Intent(SettingsFragment.this.getActivity(), PinActivity.class);
                        intent.putExtra("passcodeMode", EasyConstants.PASSCODE_MODE.CREATE.ordinal());
                        // Started from the activity rather than the fragment, so the CREATE result
                        // goes to SettingsActivity.onActivityResult.
                        SettingsFragment.this.getActivity().startActivityForResult(intent, EasyConstants.PASSCODE_MODE.CREATE.ordinal());
                    }
                } else {
                    DisplayGoPremiumMessage(SettingsFragment.this.getActivity());
                }

                return true;
            }
        });
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Try if the preference is one of our custom Preferences
        DialogFragment dialogFragment = null;
        // Only TimePreference gets a custom dialog; any other dialog preference falls through to
        // the default handling below.
        if (preference instanceof TimePreference) {
            // Create a new instance of TimePreferenceDialogFragment with the
            // key of the related Preference
            dialogFragment = TimePreferenceFragmentDialog.newInstance(preference.getKey());
        }

        // If it was one of our custom Preferences, display its dialog
        if (dialogFragment != null) {
            // The target link lets the dialog reach this fragment and the preference named by the
            // key it was given.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(),
                    "TimePreference");
        }
        // Could not be handled here. Pass up the chain.
        else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Runs the same CREATE, then CONFIRM, then restart chain as SettingsActivity for requests
     * started from this fragment itself.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == EasyConstants.PASSCODE_MODE.CREATE.ordinal()) {
            if (resultCode == Activity.RESULT_OK) {
                //move to confirm mode
                Intent newintent = new Intent(getActivity(), PinActivity.class);
                newintent.putExtra("passcodeMode", EasyConstants.PASSCODE_MODE.CONFIRM.ordinal());
                getActivity().startActivityForResult(newintent, EasyConstants.PASSCODE_MODE.CONFIRM.ordinal());
            }
        } else if (requestCode == EasyConstants.PASSCODE_MODE.CONFIRM.ordinal()) {
            if (resultCode == Activity.RESULT_OK) {
                //restart
                Intent newintent = getActivity().getIntent();
                getActivity().overridePendingTransition(0, 0);
                newintent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                getActivity().finish();
                getActivity().overridePendingTransition(0, 0);
                getActivity().startActivity(newintent);
            }
        }

    }

    /**
     * Each block reads a stored value, skips it if empty, finds its index in a *_values array and
     * shows the label at the same index in the matching display array. Both arrays must therefore
     * stay the same length and order. For example, a stored language equal to language_values[2]
     * gets the summary language[2]. A value with no match leaves the summary unchanged.
     */
    public void Refresh() {
        SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String time = defaultPref.getString("reminderTime", "");
        if (!time.equals("")) {
            Preference reminderTimePref = findPreference("reminderTime");
            // The "08:00" default here is never used, because the empty case was already skipped;
            // the stored time is formatted for display.
            reminderTimePref.setSummary(EasyBillsHelper.FormatTime(defaultPref.getString("reminderTime", "08:00")));
        }

        String language = defaultPref.getString("listLanguage", "");
        if (!language.equals("")) {
            String[] languages = getResources().getStringArray(R.array.language);
            String[] languagesValues = getResources().getStringArray(R.array.language_values);

            for (int i = 0; i < languagesValues.length; i++) {
                if (languagesValues[i].equals(language)) {
                    Preference list = findPreference("listLanguage");
                    list.setSummary(languages[i]);
                    break;
                }
            }
        }

        String currency = defaultPref.getString("listCurrency", "");
        if (!currency.equals("")) {
            String[] currencies = getResources().getStringArray(R.array.currency);
            String[] currenciesValues = getResources().getStringArray(R.array.currency_values);

            for (int i = 0; i < currenciesValues.length; i++) {
                if (currenciesValues[i].equals(currency)) {
                    Preference list = findPreference("listCurrency");
                    list.setSummary(currencies[i]);
                    break;
                }
            }
        }

        String dateFormat = defaultPref.getString("dateFormat", "");
        if (!dateFormat.equals("")) {
            String[] dateFormats = getResources().getStringArray(R.array.date_format);
            String[] dateFormatsValues = getResources().getStringArray(R.array.date_format_values);

            for (int i = 0; i < dateFormatsValues.length; i++) {
                if (dateFormatsValues[i].equals(dateFormat)) {
                    Preference list = findPreference("dateFormat");
                    list.setSummary(dateFormats[i]);
                    break;
                }
            }
        }

        String generationPeriod = defaultPref.getString("generationPeriod", "");
        if (!generationPeriod.equals("")) {
            String[] periods = getResources().getStringArray(R.array.repeat_generation_period);
            String[] periodsValues = getResources().getStringArray(R.array.repeat_generation_period_values);

            for (int i = 0; i < periodsValues.length; i++) {
                if (periodsValues[i].equals(generationPeriod)) {
                    Preference list = findPreference("generationPeriod");
                    list.setSummary(periods[i]);

                    // This call runs whenever the stored period matches a known value. That means
                    // it runs on create and again on each resume that refreshes, not only when the
                    // period is edited.
                    DatabaseHelper.CreateRepeatedBills(getActivity());
                    break;
                }
            }
        }

        String defaultNotification = defaultPref.getString("defaultNotification", "");
        if (!defaultNotification.equals("")) {
            String[] periods = getResources().getStringArray(R.array.default_notification);
            String[] periodsValues = getResources().getStringArray(R.array.default_notification_values);

            for (int i = 0; i < periodsValues.length; i++) {
                if (periodsValues[i].equals(defaultNotification)) {
                    Preference list = findPreference("defaultNotification");
                    list.setSummary(periods[i]);
                    break;
                }
            }
        }

        // The passcode summary is set on every refresh, including when no passcode has ever been
        // stored, so it always reads enabled or disabled.
        Preference passcodePref = findPreference("passcode");
        String passcode = defaultPref.getString("passcode", "");
        if (!passcode.isEmpty()) {
            passcodePref.setSummary(getResources().getString(R.string.enabled));
        } else {
            passcodePref.setSummary(getResources().getString(R.string.disabled));
        }
        // Premium users see the ic_bill_unpaid icon on the passcode entry and everyone else sees
        // ic_status_premium.
        int drawable = EasyBillsHelper.IsPremium(getActivity()) ? R.drawable.ic_bill_unpaid : R.drawable.ic_status_premium;
        passcodePref.setIcon(drawable);

        // With the default "0", this block runs even before a view is chosen, so the summary shows
        // the label for value "0". The section totals block below does the same with "1".
        String defaultView = defaultPref.getString("defaultView", "0");
        if (!defaultView.equals("")) {
            String[] views = getResources().getStringArray(R.array.default_view);
            String[] viewsValues = getResources().getStringArray(R.array.default_view_values);

            for (int i = 0; i < viewsValues.length; i++) {
                if (viewsValues[i].equals(defaultView)) {
                    Preference list = findPreference("defaultView");
                    list.setSummary(views[i]);
                    break;
                }
            }
        }

        String sectionTotal = defaultPref.getString("sectionHeaderTotals", "1");
        if (!sectionTotal.equals("")) {
            String[] totals = getResources().getStringArray(R.array.header_total);
            String[] totalsValues = getResources().getStringArray(R.array.header_total_values);

            for (int i = 0; i < totalsValues.length; i++) {
                if (totalsValues[i].equals(sectionTotal)) {
                    Preference list = findPreference("sectionHeaderTotals");
                    list.setSummary(totals[i]);
                    break;
                }
            }
        }

        String theme = defaultPref.getString("theme", "");
        if (!theme.equals("")) {
            String[] themes = getResources().getStringArray(R.array.theme);
            String[] themesValues = getResources().getStringArray(R.array.theme_values);

            for (int i = 0; i < themesValues.length; i++) {
                if (themesValues[i].equals(theme)) {
                    Preference list = findPreference("theme");
                    list.setSummary(themes[i]);
                    break;
                }
            }
        }
    }

    /**
     * Left empty: the preference side effects and restarts are handled in SettingsActivity's
     * listener.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * Refreshes the summaries unless a passcode is being set
     */
    @Override
    public void onResume() {
        super.onResume();

        // On first display, onCreate has already refreshed, so the summaries are built twice;
        // skipping during PIN entry avoids touching them mid-flow.
        if (EasyBillsHelper.GetSharedPreferencesString("passcodeTemp", "", getActivity()).isEmpty()) {
            Refresh();
        }
    }

    /**
     * Shown to non-premium users who tap the passcode entry. The negative button only closes the
     * dialog.
     */
    private void DisplayGoPremiumMessage(final Context context) {
        Resources res = context.getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeHelper.GetDialogTheme(context));
        builder.setCancelable(true);
        builder.setTitle(R.string.information);

        builder.setMessage(res.getText(R.string.feature_available_premium_version).toString());

        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton(res.getText(R.string.rate_never_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(res.getText(R.string.go_premium), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Settings is finished before PremiumFeaturesActivity starts, so returning from
                // that screen does not land back here.
                getActivity().finish();
                getActivity().startActivity(new Intent(context, PremiumFeaturesActivity.class));
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
