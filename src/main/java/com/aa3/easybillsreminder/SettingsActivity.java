/*
 * Hosts the settings fragment under a toolbar with an up button. It listens to the default
 * SharedPreferences and reacts to edits by applying the language, rescheduling the reminder alarm
 * or updating widgets, then restarting itself or returning to the main screen. It ignores changes
 * until the fragment reports it has loaded and while "passcodeTemp" is non-empty. onActivityResult
 * runs the PIN flow: a successful create launches confirm, and a successful confirm restarts the
 * screen. The listener is registered in onCreate and onResume and removed in onPause, so it is
 * active only while the screen is in the foreground.
 */
package com.aa3.easybillsreminder;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.aa3.easybillsreminder.alarm.AlarmHelper;
import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;
import com.dropbox.core.android.Auth;

public class SettingsActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    protected SharedPreferences sharedPreferences;
    protected SettingsFragment settingsFragment;

    /**
     * Initializes fragment
     */
    public SettingsActivity() {
        // Built in the constructor so the same instance is placed in the layout and queried by
        // onSharedPreferenceChanged through IsLoaded.
        settingsFragment = new SettingsFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Replacing the content keeps exactly one settings fragment in R.id.content, even when
        // onCreate runs again after a restart.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, settingsFragment).commit();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request codes are PASSCODE_MODE ordinals. The fragment starts PinActivity through this
        // activity, so the result arrives here.
        if (requestCode == EasyConstants.PASSCODE_MODE.CREATE.ordinal()) {
            if (resultCode == Activity.RESULT_OK) {
                //move to confirm mode
                Intent newintent = new Intent(this, PinActivity.class);
                newintent.putExtra("passcodeMode", EasyConstants.PASSCODE_MODE.CONFIRM.ordinal());
                // The CONFIRM ordinal serves as both the mode extra and the request code, so the
                // confirm result lands in the branch below.
                this.startActivityForResult(newintent, EasyConstants.PASSCODE_MODE.CONFIRM.ordinal());
            }
        } else if (requestCode == EasyConstants.PASSCODE_MODE.CONFIRM.ordinal()) {
            if (resultCode == Activity.RESULT_OK) {
                //restart
                Intent newintent = getIntent();
                // Reuses the launching intent and suppresses the transitions on both sides of
                // finish, so the screen rebuilds in place and re-reads every summary.
                overridePendingTransition(0, 0);
                newintent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                overridePendingTransition(0, 0);
                startActivity(newintent);
            } else {
                // Confirm left with Exit / Back: drop the unconfirmed entry, or settings stay
                // suspended while "passcodeTemp" holds a value.
                EasyBillsHelper.SetSharedPreferencesValue("passcodeTemp", "", this);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // If has been loaded and not in middle of setting passcode, do stuff
        if (settingsFragment.IsLoaded()
                && EasyBillsHelper.GetSharedPreferencesString("passcodeTemp", "", SettingsActivity.this).isEmpty()) {

            // Only these three keys need side effects before the restart below.
            if (key.equals("listLanguage")) {
                String lang = sharedPreferences.getString(key, "en");
                EasyBillsHelper.SetLanguage(this, lang);
            } else if (key.equals("reminderTime")) {
                String time = sharedPreferences.getString(key, "8:00");
                // The default "8:00" splits into {"8", "00"}, which parses to hour 8 and minute 0
                // for the alarm.
                String[] parts = time.split(":");
                AlarmHelper.SetNotificationAlarm(this, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), true);
            } else if (key.equals("dateFormat")) {
                EasyBillsHelper.updateWidgets(getApplicationContext());
            }

            // A theme change restarts from the main screen, other changes restart this screen
            if (key.equals("theme")) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else if (!key.equals("Sort")) {

                Intent i = getIntent();
                overridePendingTransition(0, 0);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                overridePendingTransition(0, 0);
                startActivity(i);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on every resume, since onPause unregisters it
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // The flag is expected to be set before leaving for the Dropbox login, so the first resume
        // afterwards clears it. If Auth now holds a token, the code stores it and turns on
        // automatic backup.
        if(_dropboxLoginInProgress){
            _dropboxLoginInProgress = false;
            if(Auth.getOAuth2Token() != null){
                EasyBillsHelper.SetAccessToken(this.getApplicationContext());
                EasyBillsHelper.SetSharedPreferencesValue("autoBackupDropboxV2", true, this.getApplicationContext());
                Toast.makeText(this, R.string.dropbox_auto_Backup_enabled, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Package-visible so the Dropbox login can be flagged from outside this class; it is checked
     * and cleared on resume.
     */
    boolean _dropboxLoginInProgress = false;
}
