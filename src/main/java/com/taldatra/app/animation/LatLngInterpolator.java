/*
 * Contract for computing an intermediate LatLng between a and b at a given fraction.
 */
package com.taldatra.app.animation;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {

    LatLng interpolate(float fraction, LatLng a, LatLng b);

}
