/*
 * Collects a four-digit passcode on an on-screen keypad and finishes with RESULT_OK or
 * RESULT_CANCELED, acting on the mode passed in the "passcodeMode" intent extra. In LOGIN mode the
 * entry is compared with the stored "passcode" preference, and a biometric prompt is also offered.
 * CREATE stores the entry as "passcodeTemp". CONFIRM compares the entry with "passcodeTemp" and,
 * on a match, copies it to "passcode" and blanks the temporary value. The digit and delete
 * listeners share userEntered and the four pin boxes. A wrong entry sets keyPadLockedFlag, so both
 * listeners ignore taps until LockKeyPadOperation clears the entry two seconds later.
 */
package com.aa3.easybillsreminder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.EasyConstants;

import java.util.concurrent.Executor;

public class PinActivity extends BaseActivity {

    Button button0, button1, button2, button3, button4, button5, button6, button7, button8, button9;
    TextView pinBox0;
    TextView pinBox1;
    TextView pinBox2;
    TextView pinBox3;
    /**
     * Holds the four pin boxes in entry order, so the box for the n-th digit is at index n-1.
     */
    TextView[] pinBoxArray;
    TextView titleView;
    TextView statusView;
    ImageButton imageButtonDeleteBack;
    Button buttonExit;
    /**
     * Digits entered so far, at most PIN_LENGTH characters; its length is also the index of the
     * next empty pin box.
     */
    String userEntered;
    /**
     * Must match the number of pin boxes: pinBoxArray is sized from it but filled with exactly
     * four views.
     */
    final int PIN_LENGTH = 4;
    /**
     * Set while a wrong passcode is on screen; the digit and delete listeners return at once while
     * it is true.
     */
    boolean keyPadLockedFlag = false;
    /**
     * Kept so the lambdas and the biometric callback can reach the activity as a Context.
     */
    private Context _context;
    private EasyConstants.PASSCODE_MODE _passcodeMode = EasyConstants.PASSCODE_MODE.LOGIN;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_entry);

        // The mode travels as an enum ordinal and a missing extra falls back to LOGIN; the value
        // given must be a valid index into values().
        _passcodeMode = EasyConstants.PASSCODE_MODE.values()[getIntent().getIntExtra("passcodeMode", EasyConstants.PASSCODE_MODE.LOGIN.ordinal())];

        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        _context = this;

        // Starts empty so the first digit lands in pin box 0.
        userEntered="";

        buttonExit=findViewById(R.id.buttonExit);
        // Exit leaves without a passcode and gives the caller RESULT_CANCELED.
        buttonExit.setOnClickListener(view -> CloseAndReturn(Activity.RESULT_CANCELED));

        // Delete the last char when Back image button is tapped
        imageButtonDeleteBack=findViewById(R.id.imageButtonDeleteBack);
        imageButtonDeleteBack.setOnClickListener(v -> {

            // Ignored during the wrong-passcode delay, so the entry can't change before it is
            // wiped.
            if (keyPadLockedFlag) {
                return;
            }

            if (userEntered.length()>0) {
                // After the last digit is removed, the new length is the index of the box that
                // showed it: "123" becomes "12" and pinBox2 is cleared. Nothing happens on an
                // empty entry.
                userEntered=userEntered.substring(0, userEntered.length()-1);
                pinBoxArray[userEntered.length()].setText("");
            }
        });


        // Get the widgets reference from XML layout
        titleView = findViewById(R.id.titleBox);
        // The title tells the user which step of the passcode flow this screen is for.
        switch (_passcodeMode) {
            case LOGIN: titleView.setText(R.string.enter_pin_code); break;
            case CREATE: titleView.setText(R.string.choose_passcode); break;
            case CONFIRM: titleView.setText(R.string.confirm_passcode); break;
        }

        pinBox0 = findViewById(R.id.pinBox0);
        pinBox1 = findViewById(R.id.pinBox1);
        pinBox2 = findViewById(R.id.pinBox2);
        pinBox3 = findViewById(R.id.pinBox3);
        pinBoxArray = new TextView[PIN_LENGTH];
        pinBoxArray[0] = pinBox0;
        pinBoxArray[1] = pinBox1;
        pinBoxArray[2] = pinBox2;
        pinBoxArray[3] = pinBox3;
        statusView = findViewById(R.id.statusMessage);


        // One listener serves all ten digit buttons; the digit is taken from the tapped button's
        // own label.
        View.OnClickListener listener = view -> {

            if (keyPadLockedFlag) {
                return;
            }

            Button b = (Button) view;

            if (userEntered.length()<PIN_LENGTH) {

                userEntered+=b.getText();
                // The new digit goes into the box at length-1, so the third tap fills pinBox2.
                pinBoxArray[userEntered.length()-1].setText(b.getText());

                // Check the passcode once all digits are entered
                if (userEntered.length()==PIN_LENGTH) {

                    String knownPass;
                    // Only LOGIN and CONFIRM check against a stored value: LOGIN against
                    // "passcode", and CONFIRM against "passcodeTemp" as written by a CREATE run.
                    if (_passcodeMode != EasyConstants.PASSCODE_MODE.CREATE) {
                        if (_passcodeMode == EasyConstants.PASSCODE_MODE.LOGIN) {
                            knownPass = EasyBillsHelper.GetSharedPreferencesString("passcode", "", _context);
                        } else {
                            knownPass = EasyBillsHelper.GetSharedPreferencesString("passcodeTemp", "", _context);
                        }
                        // An empty or missing stored value never matches, so when nothing is
                        // stored every entry counts as wrong.
                        if (knownPass != null && !knownPass.isEmpty() && userEntered.equals(knownPass)) {
                            statusView.setTextColor(getResources().getColor(R.color.bill_paid));
                            if (_passcodeMode == EasyConstants.PASSCODE_MODE.LOGIN) {
                                statusView.setText(getResources().getText(R.string.welcome_back));
                            } else {
                                // On CONFIRM the matched passcode becomes the real one and the
                                // temporary copy is blanked.
                                EasyBillsHelper.SetSharedPreferencesValue("passcode", userEntered, _context);
                                EasyBillsHelper.SetSharedPreferencesValue("passcodeTemp", "", _context);
                                statusView.setText(getResources().getText(R.string.passcode_saved_successfully));
                            }
                            CloseAndReturn(Activity.RESULT_OK);
                        } else {
                            statusView.setTextColor(Color.RED);
                            statusView.setText(getResources().getText(R.string.wrong_passcode));
                            // The keypad is locked before the delay task starts, so no tap can
                            // change the wrong entry while it is displayed.
                            keyPadLockedFlag = true;
                            new LockKeyPadOperation().execute("");
                        }
                    } else {
                        // CREATE does no check: it saves the entry as the temporary passcode and
                        // returns RESULT_OK at once.
                        EasyBillsHelper.SetSharedPreferencesValue("passcodeTemp", userEntered, _context);
                        CloseAndReturn(Activity.RESULT_OK);
                    }
                }
            } else {
                // Reached only when four digits are already held. The boxes, entry and status are
                // reset, and this tap becomes the first digit of a new entry.
                pinBoxArray[0].setText("");
                pinBoxArray[1].setText("");
                pinBoxArray[2].setText("");
                pinBoxArray[3].setText("");

                userEntered = "";
                statusView.setText("");

                userEntered+=b.getText();
                pinBoxArray[userEntered.length()-1].setText(b.getText());
            }
        };

        // Set the tap or click listener for all other buttons
        button0 = findViewById(R.id.button0);
        button0.setOnClickListener(listener);

        button1 = findViewById(R.id.button1);
        button1.setOnClickListener(listener);

        button2 = findViewById(R.id.button2);
        button2.setOnClickListener(listener);

        button3 = findViewById(R.id.button3);
        button3.setOnClickListener(listener);

        button4 = findViewById(R.id.button4);
        button4.setOnClickListener(listener);

        button5 = findViewById(R.id.button5);
        button5.setOnClickListener(listener);

        button6 = findViewById(R.id.button6);
        button6.setOnClickListener(listener);

        button7 = findViewById(R.id.button7);
        button7.setOnClickListener(listener);

        button8 = findViewById(R.id.button8);
        button8.setOnClickListener(listener);

        button9 = findViewById(R.id.button9);
        button9.setOnClickListener(listener);

        imageButtonDeleteBack = findViewById(R.id.imageButtonDeleteBack);


        // In login mode, prompt for biometric authentication when available
        if (_passcodeMode == EasyConstants.PASSCODE_MODE.LOGIN) {
            // Biometrics are offered only at login, not when creating or confirming a passcode.
            CheckBiometric();
        }
    }

    // This class will add a little delay when a invalid password is entered
    private class LockKeyPadOperation extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Two one-second sleeps on a background thread give a two-second pause. An interrupt
            // is printed and the loop carries on, so it only cuts that sleep short.
            for (int i=0; i<2; i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after the pause. It clears the status and all four boxes,
            // empties the entry and unlocks the keypad, so the user starts over.
            statusView.setText("");
            pinBoxArray[0].setText("");
            pinBoxArray[1].setText("");
            pinBoxArray[2].setText("");
            pinBoxArray[3].setText("");
            userEntered = "";
            keyPadLockedFlag = false;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(Void... values) {}
    }

    /**
     * Shows the biometric prompt only when BiometricManager reports BIOMETRIC_SUCCESS; any other
     * result leaves just the keypad.
     */
    private void CheckBiometric() {
        BiometricManager biometricManager = BiometricManager.from(this);
        switch (biometricManager.canAuthenticate()) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                // The callbacks run on the main thread, so they can finish the activity and show
                // toasts directly.
                Executor executor = ContextCompat.getMainExecutor(this);

                BiometricPrompt biometricPrompt = new BiometricPrompt(PinActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        // A recognised biometric skips the passcode and returns RESULT_OK. The
                        // toast uses the application context, so it still shows after finish.
                        CloseAndReturn(Activity.RESULT_OK);
                        Toast.makeText(getApplicationContext(), _context.getString(R.string.welcome_back), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        // A rejected attempt only shows a toast; the prompt stays up for another
                        // try.
                        Toast.makeText(getApplicationContext(),_context.getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
                    }
                });

                // The negative button lets the user dismiss the prompt and type the passcode on
                // the keypad instead.
                BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(_context.getString(R.string.confirm_fingerprint))
                        .setSubtitle(_context.getString(R.string.touch_sensor))
                        .setNegativeButtonText(_context.getString(R.string.use_passcode))
                        .build();

                biometricPrompt.authenticate(promptInfo);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back acts like Exit and returns RESULT_CANCELED.
        CloseAndReturn(Activity.RESULT_CANCELED);
    }

    private void CloseAndReturn(int result) {
        // The launching intent is handed back as the result data, so the caller gets its own
        // extras, such as passcodeMode, with the result.
        setResult(result, getIntent());
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating any items gives a menu with no entries.
        return true;
    }

}
