/*
 * Thin entry points that schedule an immediate sync job or cancel the pending one.
 */
package com.taldatra.app.services.sync;

public class SyncUtils {

    public static void TriggerRefresh()
    {
        NetworkUtils.syncImmediately();
    }

    public static void StopService()
    {
        NetworkUtils.forceStopSync();
    }
}
