package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Scope: the name of one kind of access a sign-in asks for. */
public final class Scope {
    private final String mUri;

    public Scope(String scopeUri) {
        // The real Scope rejects null or empty names; this stub doesn't.
        mUri = scopeUri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && mUri.equals(((Scope) o).mUri);
    }

    @Override
    public int hashCode() {
        return mUri.hashCode();
    }

    @Override
    public String toString() {
        return mUri;
    }
}
