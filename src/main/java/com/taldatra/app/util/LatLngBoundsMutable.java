/*
 * The two corner references are final, so a bounds object always keeps the same corner objects
 * while callers change their coordinates in place.
 */
package com.taldatra.app.util;

/**
 * Map bounds whose corners can be reset in place, the mutable companion of LatLngMutable.
 */
public final class LatLngBoundsMutable {

    public final LatLngMutable southwest;
    public final LatLngMutable northeast;

    public LatLngBoundsMutable(LatLngMutable southwest, LatLngMutable northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
