/*
 * Wraps the billing service in three steps. startSetup must succeed first, then launchPurchaseFlow
 * stores the request code and listener, and handleActivityResult turns the matching activity
 * result into an IabResult with an optional Purchase. mSetupDone, mRequestCode and
 * mPurchaseListener carry the state between these calls. Setup runs synchronously, so its listener
 * is called before startSetup returns, and after dispose every purchase attempt reports
 * IABHELPER_NOT_SET_UP.
 */
package com.aa3.easybillsreminder.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service: checks that billing works (startSetup), asks for
 * the purchase of an item (launchPurchaseFlow) and reads the store's answer back from the
 * activity result (handleActivityResult). Results reach the caller through listeners.
 */
public class IabHelper {
    /**
     * 0 means success. The codes below -1000 come from this helper, not from the store.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_NOT_SET_UP = -1008;

    public static final String ITEM_TYPE_INAPP = "inapp";

    boolean mDebugLog = false;
    boolean mSetupDone = false;
    boolean mDisposed = false;
    Context mContext;
    InAppBillingService mService;
    /** The store signs nothing here, so the key is only kept */
    String mSignatureBase64;
    /**
     * -1 means no purchase is pending. With no listener stored, handleActivityResult claims no
     * result until launchPurchaseFlow sets a code.
     */
    int mRequestCode = -1;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is kept, so the helper holds no reference to an activity.
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        mService = new InAppBillingService();
        int response = mService.isBillingSupported(mContext.getPackageName(), ITEM_TYPE_INAPP);
        // Only a response of 0 marks setup as done. Any other code leaves launchPurchaseFlow
        // refusing.
        mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
        logDebug("Setup finished, response " + response);
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing is not supported."));
        }
    }

    /**
     * Asks the store for the item. A refusal goes straight to the listener; otherwise the store's
     * buy screen is started for requestCode and its result must be passed to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (mDisposed || !mSetupDone) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up."), null);
            return;
        }

        Bundle buyIntentBundle = mService.getBuyIntent(mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
        // A bundle with no response code is read as success.
        int response = buyIntentBundle.getInt(InAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            logDebug("Unable to buy " + sku + ", response " + response);
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            return;
        }

        Intent buyIntent = buyIntentBundle.getParcelable(InAppBillingService.BUY_INTENT);
        // The code and listener are stored only once the buy intent is ready, so a refused request
        // leaves nothing pending.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        act.startActivityForResult(buyIntent, requestCode);
    }

    /**
     * Returns true when the result belongs to the purchase flow (and then tells its listener).
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are left to the caller to handle.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;

        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The pending state is cleared before the listener runs, so each purchase is reported once
        // and the listener may start a new one.
        mRequestCode = -1;
        mPurchaseListener = null;

        // A cancelled result is reported as a user cancellation whatever store code the data
        // carries.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result."), null);
            return true;
        }

        // Here too a missing response code counts as OK.
        int response = data.getIntExtra(InAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA);
        // Both the activity result and the store code must be OK. Otherwise the store code is
        // passed on: RESULT_OK with response 7 gives a failure whose message ends in 7:Item
        // Already Owned.
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (purchaseData == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in result."), null);
        } else {
            try {
                // Purchase's constructor throws JSONException on data that is not JSON, and the
                // catch then reports a bad response with no purchase.
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    public void dispose() {
        mSetupDone = false;
        // Once disposed, launchPurchaseFlow refuses even if setup had succeeded.
        mDisposed = true;
        mService = null;
        mPurchaseListener = null;
        mContext = null;
    }

    /**
     * Builds the code:text form used in IabResult messages. Codes with no case fall to default, so
     * 5 gives 5:Unknown.
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case 1: return "1:User Canceled";
            case 3: return "3:Billing Unavailable";
            case 4: return "4:Item unavailable";
            case 6: return "6:Error";
            case 7: return "7:Item Already Owned";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_NOT_SET_UP: return "-1008:Billing not set up";
            default: return code + ":Unknown";
        }
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }
}
