/*
 * Blends latitude and longitude each linearly from a to b, changing only the longitude step before
 * the blend.
 */
package com.taldatra.app.animation;

import com.google.android.gms.maps.model.LatLng;

/**
 * Straight-line interpolation between two positions that takes the shorter way round in
 * longitude, so a move across the 180th meridian does not sweep round the whole globe.
 */
public class LinearFixed implements LatLngInterpolator {

    @Override
    public LatLng interpolate(float fraction, LatLng a, LatLng b) {
        double lat = (b.latitude - a.latitude) * fraction + a.latitude;
        double lngDelta = b.longitude - a.longitude;
        // More than half way round one way is less than half way round the other.
        if (Math.abs(lngDelta) > 180) {
            // Example: from 170 to -170 the delta of -340 becomes 20, so halfway gives 180.
            // Results past ±180 are left to LatLng to normalise.
            lngDelta -= Math.signum(lngDelta) * 360;
        }
        double lng = lngDelta * fraction + a.longitude;
        return new LatLng(lat, lng);
    }
}
