/*
 * Lets the user buy the premium upgrade through the in-app billing helper. onCreate creates the
 * helper and starts its setup. The upgrade button then starts the helper's purchase flow with a
 * payload code, and onActivityResult hands the billing result back to the helper, which calls
 * mPurchaseFinishedListener. That listener reports errors in a dialog, checks the returned payload
 * against the expected code and closes the screen after a verified purchase. onDestroy disposes
 * the helper and sets it to null, and the listener checks for that null before doing anything.
 */
package com.aa3.easybillsreminder;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.aa3.easybillsreminder.support.EasyBillsHelper;
import com.aa3.easybillsreminder.support.ThemeHelper;
import com.aa3.easybillsreminder.util.IabHelper;
import com.aa3.easybillsreminder.util.IabResult;
import com.aa3.easybillsreminder.util.Purchase;

public class PremiumFeaturesActivity extends BaseActivity {

    boolean _isPremium = false;
    IabHelper _iabHelper;
    /**
     * Request code passed to launchPurchaseFlow; handleActivityResult uses it to recognise the
     * purchase result.
     */
    static final int RC_REQUEST = 10001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_features);

        // Upgrade button click listener
        Button buttonUpgrade = findViewById(R.id.buttonPremium);
        buttonUpgrade.setOnClickListener(view -> PremiumFeaturesActivity.this.onUpgradeAppButtonClicked());

        // Setup the customized action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.upgrade);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Create the billing helper
        _iabHelper = new IabHelper(this, EasyBillsHelper.getAccessKey());
        _iabHelper.enableDebugLogging(false);

        // Start the billing setup
        _iabHelper.startSetup(result -> {});
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The helper is disposed and nulled, so a purchase callback that arrives later sees null
        // and returns.
        if (_iabHelper != null)
            _iabHelper.dispose();
        _iabHelper = null;
    }

    void complain(String message) {
        // Prefixes "Error: " and shows the text in the same one-button dialog that alert uses.
        alert("Error: " + message);
    }

    void alert(String message) {
        // The dialog theme comes from ThemeHelper so the dialog matches the current app theme.
        AlertDialog.Builder bld = new AlertDialog.Builder(this, ThemeHelper.GetDialogTheme(this));
        bld.setMessage(message);
        bld.setNeutralButton(android.R.string.ok, null);
        bld.create().show();
    }


    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        // compareTo returns 0 only for identical strings, so this is true only when the purchase
        // carries exactly the payload sent in onUpgradeAppButtonClicked.
        return payload.compareTo(EasyBillsHelper.getPayloadCode())== 0;
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // if we were disposed of in the meantime, quit.
            if (_iabHelper == null) return;

            if (result.isFailure()) {
                // -1005: purchase cancelled by the user, no error shown
                if (result.getResponse() != -1005) {
                    complain("Error purchasing: " + result);
                }
            }
            else if (!verifyDeveloperPayload(purchase)) {
                // A purchase whose payload doesn't match is reported, and the screen stays open.
                complain(getResourceString(R.string.authenticity_verification_failed));
            }
            else {
                // A verified purchase just closes this screen; nothing is recorded here.
                PremiumFeaturesActivity.this.finish();
            }

        }
    };

    public void onUpgradeAppButtonClicked() {
        String payload = EasyBillsHelper.getPayloadCode();
        // The same payload code is sent with the purchase and checked again by
        // verifyDeveloperPayload when the purchase returns.
        _iabHelper.launchPurchaseFlow(this, EasyBillsHelper.getPremiumProductName(), RC_REQUEST,
                mPurchaseFinishedListener, payload);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the helper recognises are consumed by it; anything else goes to the default
        // handling.
        if (!_iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
