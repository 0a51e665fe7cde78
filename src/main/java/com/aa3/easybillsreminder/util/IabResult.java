/*
 * Pairs a billing response code with a message that has the code's description appended. new
 * IabResult(-1005, "User canceled.") reads User canceled. (response: -1005:User cancelled).
 * Success means exactly code 0.
 */
package com.aa3.easybillsreminder.util;

/**
 * Outcome of a billing operation: the response code (0 = success, store codes above 0, the
 * helper's own codes below -1000) and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    public int getResponse() { return mResponse; }

    public String getMessage() { return mMessage; }

    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

    public boolean isFailure() { return !isSuccess(); }

    public String toString() { return "IabResult: " + getMessage(); }
}
