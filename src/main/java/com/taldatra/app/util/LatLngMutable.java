/*
 * Holds public, writable coordinates with value equality. An instance kept in a hash set or map
 * must not be changed while it is stored, or it sits under the wrong hash.
 */
package com.taldatra.app.util;

import java.io.Serializable;

/**
 * A latitude/longitude pair whose fields can be reset in place, for hot loops that would
 * otherwise allocate a LatLng per point. Serializable since clustering markers are saved with it.
 */
public final class LatLngMutable implements Serializable {

    private static final long serialVersionUID = 1L;

    public double latitude;
    public double longitude;

    public LatLngMutable(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LatLngMutable)) {
            return false;
        }
        LatLngMutable that = (LatLngMutable) o;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, the same
        // rules Double.hashCode follows, so equals and hashCode agree.
        return Double.compare(latitude, that.latitude) == 0 && Double.compare(longitude, that.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.valueOf(latitude).hashCode() + Double.valueOf(longitude).hashCode();
    }

    @Override
    public String toString() {
        return "(" + latitude + "," + longitude + ")";
    }
}
