/*
 * Parses one JSON purchase string at construction and keeps the raw text for toString.
 */
package com.taldatra.app.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase the billing service reports, read from its JSON purchase data.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSku;
    private final String mDeveloperPayload;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // productId is required: when it is missing, getString throws JSONException, which
        // IabHelper turns into a bad-response result.
        mSku = o.getString("productId");
        // optString falls back to a default instead of throwing, so purchases without a payload
        // still parse.
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return mSku;
    }

    /** The extra data the app passed when it launched the purchase flow. */
    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        return "PurchaseInfo: " + mOriginalJson;
    }
}
