/*
 * Wraps in-app billing for the intro flow. The constructor builds an IabHelper from the activity
 * and starts its asynchronous setup; on success it registers a receiver for purchase-update
 * broadcasts and queries the inventory. Results come back only through listener callbacks, which
 * store the Inventory and post EventInventoryReceived or EventPurchaseComplete on the default
 * EventBus. The trail checks read tags from a Selector and compare its "sku" with that stored
 * inventory, so they answer false until the first query has finished. handleTrailClick chains the
 * checks to choose between an ETA dialog, the purchase flow, direct confirmation or a confirmation
 * dialog, and disposeWhenFinished releases the receiver and helper when the owner goes away.
 */
package com.taldatra.app.intro;

import android.app.AlertDialog;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.billing.util.Helpers;
import com.taldatra.app.billing.util.IabBroadcastReceiver;
import com.taldatra.app.billing.util.IabHelper;
import com.taldatra.app.billing.util.IabResult;
import com.taldatra.app.billing.util.Inventory;
import com.taldatra.app.billing.util.Purchase;
import com.taldatra.app.util.Events.EventInventoryReceived;
import com.taldatra.app.util.Events.EventPurchaseComplete;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TagUtils;
import com.taldatra.hamp.type.Selector;

import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Passed to IabBroadcastReceiver as its listener, so each purchase-update broadcast lands in
 * receivedBroadcast and triggers a fresh inventory query.
 */
public class IabHandler implements IabBroadcastReceiver.IabBroadcastListener {
    static final String TAG = "IabHandler";

    // (arbitrary) request code for the purchase flow
    public static final int RC_REQUEST = 10001;

    // listener registered to update interface
    private SharedPreferences.OnSharedPreferenceChangeListener mSPListener = null;

    protected IabActivity mActivity = null;

    // The helper object
    private IabHelper mHelper = null;

    // Provides purchase notification while this app is running
    private IabBroadcastReceiver mBroadcastReceiver = null;

    // Query to determine if the user have trails on his/her account
    protected Inventory mInventory = null;

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Checks run in order: disposal, failure result, payload verification; only a purchase
        // passing all three posts EventPurchaseComplete, and it carries just the sku. Neither
        // mInventory nor mSkusJustPurchased is updated here, so subscribers must record the
        // purchase themselves.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                // A failure whose response is -1005 returns without any dialog; every other
                // failure code is shown to the user through complain.
                if(result.getResponse() != -1005) {
                    complain("Error purchasing: " + result);
                }
                return;
            }
            if (!Helpers.verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful.");

            EventBus.getDefault().post(new EventPurchaseComplete(purchase.getSku()));
        }
    };

    public IabHandler(IabActivity iabActivity) {
        initializeIab(iabActivity);
    }

    public IabActivity getIabActivity() {
        return mActivity;
    }

    public IabHelper getIabHelper() {
        return mHelper;
    }

    public Inventory getInventory() {
    	return mInventory;
    }
    
    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver was never registered,
     * for example when setup failed or has not finished yet, so that case is ignored before the
     * helper is disposed.
     */
    public void disposeWhenFinished() {
        try {
            mActivity.getActivity().unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException ignored) {}

        mHelper.disposeWhenFinished();
    }

    /**
     * Setup is asynchronous: this method returns before billing is ready, and mInventory stays
     * null until the inventory callback runs.
     */
    public void initializeIab(final IabActivity _activity) {
    	
        // Captured because inside the anonymous setup listener "this" is the listener, while the
        // broadcast receiver needs the handler as its IabBroadcastListener.
        final IabHandler handler = this;
        mActivity = _activity;

        mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("SYNC_INTERRUPTED_DUE_TO_NETWORK_STATE")) {
                    EventBus.getDefault().post(new EventInventoryReceived());
                }
            }
        };

        Resources activityRes = mActivity.getActivity().getResources();
        String base64EncodedPublicKey = activityRes.getString(R.string.base64EncodedPublicKey);

        mHelper = new IabHelper(mActivity.getActivity(), base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // The receiver is registered only after a successful setup, so a broadcast can
                // never start an inventory query on a helper that is not ready.
                mBroadcastReceiver = new IabBroadcastReceiver(handler);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                mActivity.getActivity().registerReceiver(mBroadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of trails we own
                Log.d(TAG, "Setup successful. Querying inventory.");
                try {
                    // The helper allows one async operation at a time; if another is running, this
                    // query is dropped with an alert rather than queued.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    complain("Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    // Listener that's called when we finish querying the trails we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // On success the inventory replaces mInventory so isTrailPurchased and isSkuPurchased see
        // new purchases, then EventInventoryReceived tells subscribers to re-check; on failure the
        // previous inventory is kept.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished: " + inventory);

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            mInventory = inventory;

            EventBus.getDefault().post(new EventInventoryReceived());

        }
    };

    void complain(String message) {
        alert("Error: " + message);
    }

    void alert(String message) {
        // Errors that arrive after the activity is gone or already finishing are dropped silently,
        // because a dialog cannot be shown for a finishing activity.
        if(getIabActivity()==null || getIabActivity().getActivity()==null || getIabActivity().getActivity().isFinishing())
            return;

        AlertDialog.Builder bld = new AlertDialog.Builder(getIabActivity().getActivity());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }


    /** Listens for the IAB Broadcast Receiver */
    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        try {
        	// Querying inventory to see new verified purchases
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
        }
    }


    /** An action to purchase a trail. */
    protected void launchPurchaseFlow(String sku) {

        // empty developer payload
        String payload = "";

        // RC_REQUEST tags the purchase activity result; the outcome reaches
        // mPurchaseFinishedListener.
        try {
            mHelper.launchPurchaseFlow(mActivity.getActivity(), sku, RC_REQUEST, mPurchaseFinishedListener, payload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error launching purchase flow. Another async operation in progress.");
        }
        catch (NullPointerException e) {
            complain("Error. Google Play service is not available at the moment.");
        }
    }


    /**
     * True only when the "downloadable" tag is present with exactly the value "1"; "true", "01" or
     * a missing tag all count as not downloadable.
     */
    public boolean isTrailDownloadable(@Nullable Selector selector) {
        if (selector == null) {
            return false;
        }
        Optional<String> stringByKey = TagUtils.getStringByKey(selector.getTags(), "downloadable");

        if (stringByKey.isPresent() && "1".equals(stringByKey.get())) {
            return true;
        }

        return false;
    }

    /**
     * Any present "price" value other than the exact string "0" counts as paid, so "0.00" or an
     * empty value make a trail paid, while a missing tag means free.
     */
    public boolean isTrailPaid(@Nullable Selector selector) {
        if (selector == null) {
            return false;
        }

        Optional<String> stringByKey = TagUtils.getStringByKey(selector.getTags(), "price");

        if (stringByKey.isPresent() && !"0".equals(stringByKey.get())) {
            return true;
        }

        return false;
    }

    /**
     * Matches the trail's "sku" tag against every purchase in the inventory by exact string. It
     * ignores mSkusJustPurchased and returns false while the inventory has not loaded, so a bought
     * trail looks unbought until the first query completes.
     */
    public boolean isTrailPurchased(@Nullable Selector selector) {
        if (selector == null) {
            return false;
        }

        Optional<String> thisTrailSKU = TagUtils.getStringByKey(selector.getTags(), "sku");

        if (!thisTrailSKU.isPresent()) {
            return false;
        }

        if (mInventory == null) {
        	return false;	
        }
        
        for(Purchase p : mInventory.getAllPurchases()) {
        	if (p.getSku() != null && p.getSku().equals(thisTrailSKU.get())) {
        		return true;
        	}
        }
        
        return false;
    }

    /**
     * Held only in memory for this handler's lifetime; lets a sku count as purchased before a new
     * inventory query confirms it.
     */
    private Set<String> mSkusJustPurchased = new HashSet<>();

    public void setSkuJustPurchased(@NonNull String sku) {
        mSkusJustPurchased.add(sku);
    }

    /**
     * Sku is perceived as purchased if we have just done it or if it's in inventory
     * Also, people with those IDs can use all trails for free
     */
    public boolean isSkuPurchased(@NonNull String sku) {
        // With those 'nodes' the price filter is disabled
        long me_id = SP.getDef().getLong("id", -1);
        if(me_id == 243343L || me_id == 253081L ||
                me_id == 1638906L || me_id == 252923L
                ) {
            return true;
        }

        // Checked before the inventory, so a sku recorded through setSkuJustPurchased counts as
        // bought even when mInventory is still null.
        if (mSkusJustPurchased.contains(sku)) {
            return true;
        }

        if (mInventory == null) {
            return false;
        }

       	for(Purchase p : mInventory.getAllPurchases()) {
       		if (p.getSku() != null && p.getSku().equals(sku)) {
       			return true;
       		}
       	}
        
        return false;
    }

    /**
     * Order matters: a non-downloadable trail gets the ETA dialog even when it is paid, and the
     * purchase flow starts only for a paid, unpurchased trail that has a "sku" tag. A paid trail
     * without one falls through and is handled like a free trail.
     */
    public void handleTrailClick(Selector selector) {

        /* ETA Check */
        if (!isTrailDownloadable(selector)) {
            // call the dialog
            ShowTrailETAInfoDialog.showDialog(mActivity.getActivity(), selector);
            return;
        }

        /* Pricing check */
        if (isTrailPaid(selector) && !isTrailPurchased(selector)) {
            Optional<String> tag_sku_optional = TagUtils.getStringByKey(selector.getTags(), "sku");
            if (tag_sku_optional.isPresent()) {
                String sku = tag_sku_optional.get();
                launchPurchaseFlow(sku);
                return;
            }
        }

        /* At this point we know that the trail is free or has been purchased */

        /* Proceed if it is the same trail, that has already been activated */
        if (SP.getDef().contains("SELECTED_TRAIL") &&
                SP.getDef().getLong("SELECTED_TRAIL", 3) == selector.getId()) {
            // SELECTED_TRAIL already holds this selector's id, so the confirmation dialog is
            // skipped; the default 3 never applies because contains was checked first.
            getIabActivity().trailSelectionConfirmed();
            return;
        }

        /* Otherwise ask the user to confirm the selected trail */
        ConfirmSelectedTrailDialog.showDialog(this, selector);

    }

    /**
     * Unlike handleTrailClick this uses isSkuPurchased, so a sku in the just-purchased set or any
     * of the listed ids skips the purchase flow.
     */
    public void attemptSkuPurchase(String sku) {
        if (!isSkuPurchased(sku)) {
            launchPurchaseFlow(sku);
        }
    }
}
