/*
 * Schedules, cancels and checks the background sync job run by SyncJobService, and reports whether
 * the current network allows syncing. Every scheduling method builds a one-shot
 * FirebaseJobDispatcher job under the single tag MY_BACKGROUND_JOB with replace-current set, so a
 * newer schedule supersedes any pending one and a cancel by that tag removes it; the methods
 * differ only in the execution window. Preferences read through SP supply the last sync start
 * time, the mobile-data allowance and an interruption flag. The throttled network check keeps its
 * last answer and timestamp in static fields shared by all callers.
 */
package com.taldatra.app.services.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.Trigger;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.util.SP;

public class NetworkUtils {

    /**
     * Tag shared by all schedule and cancel calls in this class, which is how they find and
     * replace the same job.
     */
    public static final String MY_BACKGROUND_JOB = "NETWORK_AVAILABLE_JOB";

    /**
     * Runs the sync job as soon as any network is present: the 0 to 1 second window makes it due
     * at once, and replacing the current job drops any delayed run set by notifyObjectSaved.
     */
    public static void syncImmediately()
    {
        Log.e("e", "NetworkUtils::SyncImmediately");

        Context app = MyApplication.getInstance();
        GooglePlayDriver googlePlayDriver = new GooglePlayDriver(app);
        final FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(googlePlayDriver);

        Job myJob = dispatcher.newJobBuilder()
                .setService(SyncJobService.class)
                .setTag(MY_BACKGROUND_JOB)
                .addConstraint(Constraint.ON_ANY_NETWORK)
                .setRecurring(false)
                .setReplaceCurrent(true)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.executionWindow(0, 1))
                .build();
        int result = dispatcher.schedule(myJob);
        Log.e("e", "schedule result=" + result);
    }

    /**
     * Removes the pending sync job scheduled under MY_BACKGROUND_JOB.
     */
    public static void forceStopSync()
    {
        Log.e("e", "NetworkUtils::ForceStopSync");
        Context app = MyApplication.getInstance();
        GooglePlayDriver googlePlayDriver = new GooglePlayDriver(app);
        final FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(googlePlayDriver);
        dispatcher.cancel(MY_BACKGROUND_JOB);
    }


    /**
     * Delays the next sync so it starts no sooner than 60 seconds after the last recorded sync
     * start, then marks a sync as scheduled.
     */
    public static void notifyObjectSaved() {
        long last_sync_time = SP.getDef().getLong("LAST_SYNC_TIME_STARTED", 0);
        long now = System.currentTimeMillis();

        int SYNC_WAIT_TIME_SECONDS = 60;
        // Seconds left of the 60-second gap since LAST_SYNC_TIME_STARTED, floored at 0. Example: a
        // start 20 s ago gives 60 - 20 = 40, so the window is 40 to 41 s; a start 90 s ago gives
        // max(0, -30) = 0. With no stored start the default 0 makes the elapsed time huge and the
        // wait 0.
        int wait_period = Math.max(0, SYNC_WAIT_TIME_SECONDS - (int) ((now - last_sync_time) / 1000));

        Log.e("e", "Waiting for " + wait_period + " seconds");

        Context app = MyApplication.getInstance();
        GooglePlayDriver googlePlayDriver = new GooglePlayDriver(app);
        final FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(googlePlayDriver);
        Job myJob = dispatcher.newJobBuilder()
                .setService(SyncJobService.class)
                .setTag(MY_BACKGROUND_JOB)
                .addConstraint(Constraint.ON_ANY_NETWORK)
                .setRecurring(false)
                .setReplaceCurrent(true)
                .setLifetime(Lifetime.FOREVER)
                .setTrigger(Trigger.executionWindow(wait_period, wait_period + 1))
                .build();
        int result = dispatcher.schedule(myJob);
        // Sets SYNC_SCHEDULED to true; nothing in this class resets it.
        SP.getDef().edit().putBoolean("SYNC_SCHEDULED", true).apply();
        Log.e("e", "schedule result=" + result);

    }

    /**
     * Schedules or cancels the network-wait sync job. Turning on always proceeds; turning off is
     * skipped while DOWNLOAD_INTERRUPTED_DUE_TO_NETWORK_STATE is true, so a pending job stays in
     * place.
     */
    public static void setNetworkStateReceiver(boolean onOff)
    {
        // if there's an interruption due to network state, don't enable
        if (!SP.getDef().getBoolean("DOWNLOAD_INTERRUPTED_DUE_TO_NETWORK_STATE", false) || onOff)
        {
            Context app = MyApplication.getInstance();
            GooglePlayDriver googlePlayDriver = new GooglePlayDriver(app);
            final FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(googlePlayDriver);

            if(onOff)
            {
                // Earliest run 5 seconds out with an open-ended deadline, so the job simply waits
                // until any network appears.
                Job myJob = dispatcher.newJobBuilder()
                        .setService(SyncJobService.class)
                        .setTag(MY_BACKGROUND_JOB)
                        .addConstraint(Constraint.ON_ANY_NETWORK)
                        .setRecurring(false)
                        .setReplaceCurrent(true)
                        .setLifetime(Lifetime.FOREVER)
                        .setTrigger(Trigger.executionWindow(5, Integer.MAX_VALUE))
                        .build();
                int result = dispatcher.schedule(myJob);
                Log.e("e", "schedule result=" + result);
            }
            else
            {
                dispatcher.cancel(MY_BACKGROUND_JOB);
            }
        }
    }

    /**
     * Returns true if any interface, not only the active one, is connected or connecting; a
     * missing ConnectivityManager or a null list yields false.
     */
    public static boolean isAnyNetworkAvailable()
    {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getInstance()
                .getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo[] netInfo;
        if(cm != null){
            netInfo = cm.getAllNetworkInfo();
            if(netInfo != null){
                for (int i = 0; i< netInfo.length; i++) {
                    if ((netInfo[i].getState() == NetworkInfo.State.CONNECTED)
                            || (netInfo[i].getState() == NetworkInfo.State.CONNECTING)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Cached answer and time of the last real check for isSyncNetworkConnectedThrottled; the zero
     * timestamp forces the first call to do a real check.
     */
    private static boolean sLastResult = true;
    private static long sTimeLastCheck = 0;

    /**
     * Result of isSyncNetworkConnected: NO_WIFI means a mobile network is active but the
     * DOWNLOAD_OVER_3G preference forbids using it.
     */
    public enum SyncNetworkAvailability {
        NONE,
        NO_WIFI,
        AVAILABLE,
    }

    /**
     * Same test as isSyncNetworkConnected but reusing the cached result for 5000 ms. Example: real
     * checks at 0 s and 6 s, while a call at 3 s returns the answer from 0 s. The timestamp is
     * stored before checking, and unlike the unthrottled version a network still connecting counts
     * as unavailable.
     */
    public static boolean isSyncNetworkConnectedThrottled()
    {
        long time_now = System.currentTimeMillis();
        if(time_now - sTimeLastCheck < 5000)
        {
            return sLastResult;
        }
        else
        {
            sTimeLastCheck = time_now;
        }

        boolean syncRadio = SP.getDef().getBoolean("DOWNLOAD_OVER_3G", true);
        ConnectivityManager con_man = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = con_man.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected())
        {
            sLastResult = false;
        }
        else
        {
            // Only a mobile-type network is rejected by the setting; Wi-Fi and other types pass.
            if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && !syncRadio)
            {
                sLastResult = false;
            }
            else
            {
                sLastResult = true;
            }
        }

        return sLastResult;
    }

    /**
     * Reports why syncing can or cannot run; a network still connecting counts as present, and any
     * non-mobile type yields AVAILABLE.
     */
    public static SyncNetworkAvailability isSyncNetworkConnected()
    {
        boolean syncRadio = SP.getDef().getBoolean("DOWNLOAD_OVER_3G", true);
        ConnectivityManager con_man;
        con_man = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = con_man.getActiveNetworkInfo();

        if ( networkInfo != null && networkInfo.isConnectedOrConnecting()){
            if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && !syncRadio)
            {
                return SyncNetworkAvailability.NO_WIFI;
            }
            else
            {
                return SyncNetworkAvailability.AVAILABLE;
            }
        } else {
            return SyncNetworkAvailability.NONE;
        }
    }
}
