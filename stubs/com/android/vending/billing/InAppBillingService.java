// Stand-in for the Google Play Store's in-app billing service, the store that util.IabHelper asks
// whether billing works and for the purchase of an item. No store runs here: a purchase is
// answered unpaid (billing unavailable). Only a test may call setAnswerPaid(true); the store then
// answers with a buy screen whose result holds the purchase of that item with its payload.
package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ERROR = 6;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private static boolean _answerPaid = false;

    /** For tests only: whether the store answers purchases as paid. */
    public static void setAnswerPaid(boolean answerPaid) {
        _answerPaid = answerPaid;
    }

    /** The store is there and sells in-app items. */
    public int isBillingSupported(String packageName, String itemType) {
        // Always OK, whatever package and item type are passed; the Play billing service answers
        // according to the API version and item type.
        return RESULT_OK;
    }

    /**
     * Bundle with RESPONSE_CODE and, when the store accepts, BUY_INTENT: the store screen to start
     * for a result. That screen returns RESPONSE_CODE and INAPP_PURCHASE_DATA (a JSON object).
     */
    public Bundle getBuyIntent(String packageName, String sku, String itemType, String developerPayload) {
        Bundle bundle = new Bundle();
        if (!_answerPaid) {
            bundle.putInt(RESPONSE_CODE, RESULT_BILLING_UNAVAILABLE);
            return bundle;
        }

        Intent buyIntent = new Intent(ACTION_PURCHASE);
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("packageName", packageName);
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("developerPayload", developerPayload);
            buyIntent.putExtra(RESPONSE_CODE, RESULT_OK);
            buyIntent.putExtra(INAPP_PURCHASE_DATA, purchase.toString());
        } catch (JSONException e) {
            bundle.putInt(RESPONSE_CODE, RESULT_ERROR);
            return bundle;
        }
        bundle.putInt(RESPONSE_CODE, RESULT_OK);
        // A plain Intent is stored under BUY_INTENT here; the Play billing service returns a
        // PendingIntent there.
        bundle.putParcelable(BUY_INTENT, buyIntent);
        return bundle;
    }
}
