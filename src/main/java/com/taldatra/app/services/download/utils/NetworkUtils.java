/*
 * Adds no logic of its own: any change to the connectivity rule belongs in the sync package's
 * class, and the tile download code picks it up through here.
 */
package com.taldatra.app.services.download.utils;

/**
 * Network checks for the tile download code. The app keeps a single connectivity check, in the
 * sync package, so this hands on to it.
 */
public class NetworkUtils {

    /**
     * True if any network is connected or still connecting.
     */
    public static boolean isAnyNetworkAvailable() {
        return com.taldatra.app.services.sync.NetworkUtils.isAnyNetworkAvailable();
    }
}
