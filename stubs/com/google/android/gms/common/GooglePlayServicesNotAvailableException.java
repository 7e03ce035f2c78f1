package com.google.android.gms.common;

/** Stand-in for Google Play services' GooglePlayServicesNotAvailableException: Play services can't be used. */
public final class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
    }
}
