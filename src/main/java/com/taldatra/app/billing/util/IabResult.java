/*
 * Holds a response code and a message. Success means the code equals IabHelper's OK value, so the
 * helper's own negative codes always count as failures.
 */
package com.taldatra.app.billing.util;

/**
 * The outcome of a billing operation: the billing service's response code (0 is success) and a
 * message for the log and for the alerts IabHandler shows.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // The code is appended to the stored message, so getMessage and toString both carry it.
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
