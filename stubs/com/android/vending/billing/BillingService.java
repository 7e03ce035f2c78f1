// Stand-in for the Play Store's in-app billing service, which is not on this machine: nobody can pay here.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers the app's billing helper as an account that has bought nothing: billing is supported,
 * the purchase list is empty and every buy request answers BILLING_UNAVAILABLE, as no payment can
 * be taken. Only a test's own call to {@link #recordPurchaseForTest} adds a purchase.
 */
public final class BillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    /** The broadcast the store sends when the user's purchases change. */
    public static final String ACTION_PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";

    // Purchase data as the store hands it on: one JSON object per purchase.
    private static final List<String> sPurchases = new ArrayList<>();

    private BillingService() {
    }

    /**
     * Always answers RESULT_OK without asking anything. Play's billing service instead takes an
     * API version, package name and item type, and can answer an error code such as
     * BILLING_UNAVAILABLE.
     */
    public static int isBillingSupported() {
        return RESULT_OK;
    }

    /** The JSON purchase data of every purchase the account holds. */
    public static synchronized List<String> getPurchases() {
        return new ArrayList<>(sPurchases);
    }

    /** Asks to buy the sku; the stand-in takes no payment, so this never records a purchase. */
    public static int buy(String sku, String developerPayload) {
        return RESULT_BILLING_UNAVAILABLE;
    }

    /**
     * For tests only: the account now holds the sku, and running apps are told, as the store
     * tells them after a purchase.
     */
    public static void recordPurchaseForTest(Context context, String sku) {
        try {
            JSONObject purchase = new JSONObject().put("productId", sku).put("developerPayload", "");
            synchronized (BillingService.class) {
                sPurchases.add(purchase.toString());
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        context.sendBroadcast(new Intent(ACTION_PURCHASES_UPDATED));
    }

    /** For tests only: forget every recorded purchase. */
    public static synchronized void clearPurchasesForTest() {
        sPurchases.clear();
    }
}
