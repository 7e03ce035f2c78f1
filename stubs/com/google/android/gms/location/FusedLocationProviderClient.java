package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Google Play services' FusedLocationProviderClient: hands on to LocationManager's GPS provider. */
public class FusedLocationProviderClient {
    private final Context mContext;

    FusedLocationProviderClient(Context context) {
        mContext = context.getApplicationContext();
    }

    /** The GPS provider's last fix (null if none yet). Throws SecurityException without location permission. */
    public Task<Location> getLastLocation() {
        return Tasks.forResult(LocationUpdates.lastLocation(mContext));
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        // Priority and fastest interval are ignored here, while the real client takes both into
        // account.
        LocationUpdates.request(mContext, request, callback, callback, null, looper);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationUpdates.remove(mContext, callback);
        return Tasks.forResult(null);
    }
}
