package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Api: names one service that a GoogleApiClient is built with. */
public final class Api<O extends Api.ApiOptions> {

    /** Options an Api takes when it is added to a client. */
    public interface ApiOptions {
    }

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
