package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the Google Play services location stand-in: the fused provider has no Play services
 * app to ask, so each subscription becomes a LocationManager GPS subscription (which Robolectric
 * can feed). Keys are the callers' LocationCallback or LocationListener objects.
 */
final class LocationUpdates {
    private static final Map<Object, android.location.LocationListener> sSubscriptions = new HashMap<>();

    private LocationUpdates() {
    }

    private static LocationManager manager(Context context) {
        return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    static Location lastLocation(Context context) {
        return manager(context).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    static boolean isGpsEnabled(Context context) {
        return manager(context).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** Subscribes key, replacing an earlier subscription of the same key; fixes arrive on looper (main if null). */
    static void request(Context context, LocationRequest request, Object key, final LocationCallback callback,
                        final LocationListener listener, Looper looper) {
        remove(context, key);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (callback != null) {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                } else {
                    listener.onLocationChanged(location);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        synchronized (sSubscriptions) {
            sSubscriptions.put(key, platformListener);
        }
        // The request's priority is never read, so even PRIORITY_NO_POWER turns on GPS updates
        // here, while the real fused provider then only passes on fixes that other apps asked for.
        manager(context).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
                request.getSmallestDisplacement(), platformListener,
                looper != null ? looper : Looper.getMainLooper());
    }

    static void remove(Context context, Object key) {
        android.location.LocationListener platformListener;
        synchronized (sSubscriptions) {
            platformListener = sSubscriptions.remove(key);
        }
        if (platformListener != null) {
            manager(context).removeUpdates(platformListener);
        }
    }
}
