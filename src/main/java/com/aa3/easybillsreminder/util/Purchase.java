/*
 * Keeps the raw purchase JSON and its developerPayload. Text that is not JSON makes the
 * constructor throw, while a missing payload does not, because optString is used.
 */
package com.aa3.easybillsreminder.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it (its JSON purchase data).
 */
public class Purchase {
    String mOriginalJson;
    String mDeveloperPayload;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getDeveloperPayload() { return mDeveloperPayload; }
}
