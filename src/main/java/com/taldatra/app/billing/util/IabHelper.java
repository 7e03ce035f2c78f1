/*
 * Wraps the static BillingService calls. Each operation calls the service synchronously on the
 * caller's thread and builds an IabResult, plus an Inventory or Purchase from the service's JSON
 * purchase strings. It then posts the listener call to the main looper through deliver.
 * flagStartAsync and flagEndAsync bracket query and purchase as a single slot named by operation,
 * so a second one started before the first's listener has run throws IabAsyncInProgressException;
 * startSetup takes no slot.
 */
package com.taldatra.app.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.BillingService;

import org.json.JSONException;

/**
 * In-app billing helper that IabHandler drives: sets up billing, queries the purchases the account
 * holds (the inventory) and runs the purchase flow against the store's billing service. One
 * operation runs at a time; its listener is called on the main thread, since the callers show
 * dialogs and post events from there. After disposeWhenFinished no listener is called any more.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    // The helper's own codes, outside the service's range.
    public static final int IABHELPER_BAD_RESPONSE = -1002;

    /** Called once setup has finished. */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /** Called with the inventory once a query has finished. */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /** Called once a purchase flow has finished; purchase is null unless it succeeded. */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** Thrown when an operation starts while another one is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Set by disposeWhenFinished and read only in deliver, when a posted callback runs; nothing in
     * this class ever clears it.
     */
    private boolean mDisposed = false;
    /**
     * Name of the query or purchase holding the slot, or null when the slot is free; it is read
     * and written only inside the synchronized methods.
     */
    private String mAsyncOperation = null;

    /**
     * The public key would check the signatures of the store's purchase data; the billing service
     * here signs none, so it goes unused.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The code returned here becomes the result's response, so any nonzero code makes
        // isSuccess false.
        final int response = BillingService.isBillingSupported();
        logDebug("Billing supported: " + response);
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Billing not supported."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Claims the slot before any work, so a concurrent call throws before it reaches the
        // service.
        flagStartAsync("queryInventory");
        final Inventory inventory = new Inventory();
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        try {
            // Each string is one purchase's JSON; addPurchase keys purchases by sku, so a later
            // purchase of the same sku replaces an earlier one.
            for (String purchaseData : BillingService.getPurchases()) {
                inventory.addPurchase(new Purchase(purchaseData));
            }
        } catch (JSONException e) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data in the inventory.");
        }
        final IabResult finalResult = result;
        deliver(new Runnable() {
            @Override
            public void run() {
                // The slot is freed before the listener runs, so the listener may start the next
                // operation from its own callback.
                flagEndAsync();
                listener.onQueryInventoryFinished(finalResult, inventory);
            }
        });
    }

    /**
     * Asks the service to buy the sku. The service answers at once; a bought sku is then among
     * its purchases.
     */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        // buy returns only a response code; the Purchase itself is found by rereading every
        // purchase below.
        final int response = BillingService.buy(sku, extraData);
        logDebug("Buy " + sku + ": " + response);
        IabResult result = new IabResult(response, "Unable to buy item.");
        Purchase purchase = null;
        if (response == BILLING_RESPONSE_RESULT_OK) {
            try {
                for (String purchaseData : BillingService.getPurchases()) {
                    Purchase p = new Purchase(purchaseData);
                    // Every listed purchase is compared, so when several share the sku the last
                    // one listed wins.
                    if (sku.equals(p.getSku())) {
                        purchase = p;
                    }
                }
                // Example: buy returns 0 but no listed purchase has the sku, so the result becomes
                // IABHELPER_BAD_RESPONSE, isSuccess is false and the listener gets a null
                // purchase.
                result = purchase != null ? new IabResult(response, "Success.")
                        : new IabResult(IABHELPER_BAD_RESPONSE, "The purchase is missing.");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data.");
            }
        }
        final IabResult finalResult = result;
        final Purchase finalPurchase = finalResult.isSuccess() ? purchase : null;
        deliver(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                listener.onIabPurchaseFinished(finalResult, finalPurchase);
            }
        });
    }

    /**
     * The service answers a purchase request directly, without a store screen, so no activity
     * result belongs to the helper and the caller handles every one.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Drops the listeners of operations still running; nothing else is held. */
    public void disposeWhenFinished() {
        logDebug("Disposing.");
        // Stops only callbacks that have not yet run; service calls already made are not undone,
        // and operations started later still call the service but never reach their listener.
        mDisposed = true;
    }

    private void deliver(final Runnable callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is checked when the callback runs rather than when it is posted, so
                // disposing between those two moments also suppresses the callback.
                if (!mDisposed) {
                    callback.run();
                }
            }
        });
    }

    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // Example: queryInventory holds the slot and its listener has not run yet;
        // launchPurchaseFlow then throws with a message naming both operations.
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = null;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
