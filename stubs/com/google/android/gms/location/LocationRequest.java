package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest: how often and how far apart fixes are
 * wanted. The stand-in's fused provider hands the interval and displacement on to LocationManager;
 * the priority is kept but all fixes come from the GPS provider.
 */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_NO_POWER = 105;

    /**
     * Starts at high accuracy here, while a real create() starts at
     * PRIORITY_BALANCED_POWER_ACCURACY.
     */
    private int mPriority = PRIORITY_HIGH_ACCURACY;
    private long mInterval = 3600000L;
    private long mFastestInterval = 600000L;
    private float mSmallestDisplacement = 0;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public long getInterval() {
        return mInterval;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        mSmallestDisplacement = meters;
        return this;
    }

    public float getSmallestDisplacement() {
        return mSmallestDisplacement;
    }
}
