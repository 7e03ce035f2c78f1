/*
 * Routes start commands to a single MyLocationManager created with the service, and ties the
 * signal-strength logger to live GPS. Address lookups hang off the preferences: a change listener
 * registered in onCreate and removed in onDestroy watches for new live fixes. It starts a GeoCoder
 * task when the stored address is older than the interval.
 */
package com.taldatra.app.services.location;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.taldatra.app.services.signalstrengthlogger.SSLService;
import com.taldatra.app.services.signalstrengthlogger.SSLServiceIntents;
import com.taldatra.app.util.SP;

/**
 * Started service that owns the MyLocationManager: the "type" extra (LocationServiceIntents.Types)
 * turns live GPS on or off and starts or ends a simulated position; live fixes also get a reverse
 * geocoded address through GeoCoder.
 */
public class LocationService extends Service {

    /**
     * A reverse geocode is a network lookup and the address of a walker changes slowly, so a new
     * one is asked for at most every ten minutes.
     */
    private static final long GEOCODE_INTERVAL_MSEC = 10 * 60 * 1000L;

    /**
     * Created once in onCreate and kept for the life of the service, so every command acts on the
     * same manager and its state.
     */
    private MyLocationManager mLocationManager;

    /**
     * Held in a field because preferences keep their listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSPListener;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocationManager = new MyLocationManager(this);

        // Only live fixes write LAST_ME_LOCATION_TIME, so simulated positions are never geocoded.
        mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // LAST_ME_ADDRESS_TIME defaults to 0, so on a device that has never stored an
                // address the first live fix is always geocoded. A fix ten minutes and one
                // millisecond after the stored time qualifies too.
                if ("LAST_ME_LOCATION_TIME".equals(key)
                        && System.currentTimeMillis() - SP.getDef().getLong("LAST_ME_ADDRESS_TIME", 0L) > GEOCODE_INTERVAL_MSEC) {
                    // Coordinates are stored as integer microdegrees, and dividing by 1e6 gives
                    // degrees: 47123456 becomes 47.123456. A missing value reads as 0.
                    new GeoCoder().execute(SP.getDef().getInt("LAST_ME_LOCATION_LATE6", 0) / 1e6d,
                            SP.getDef().getInt("LAST_ME_LOCATION_LONE6", 0) / 1e6d);
                }
            }
        };
        SP.getDef().registerOnSharedPreferenceChangeListener(mSPListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown type leaves the manager as it is.
        int type = intent != null ? intent.getIntExtra(LocationServiceIntents.TYPE, -1) : -1;
        // The simulate cases leave the signal-strength logger as it is, because only live GPS
        // drives it.
        switch (type) {
            case LocationServiceIntents.Types.OFF:
                // Also stops this service.
                mLocationManager.turnOffGps();
                // the signal-strength logger runs while live GPS does
                startService(new Intent(this, SSLService.class).putExtra(SSLServiceIntents.TYPE, SSLServiceIntents.Types.OFF));
                break;
            case LocationServiceIntents.Types.ON:
                mLocationManager.turnOnGps_HiRes();
                startService(new Intent(this, SSLService.class).putExtra(SSLServiceIntents.TYPE, SSLServiceIntents.Types.ON));
                break;
            case LocationServiceIntents.Types.SIMULATE_ON:
                mLocationManager.turnOnSimulate();
                break;
            case LocationServiceIntents.Types.SIMULATE_OFF:
                mLocationManager.turnOffSimulate();
                break;
        }
        // The main activity starts the service again on every resume, so the system need not.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Without this, a destroyed service would keep starting address lookups on every new fix.
        SP.getDef().unregisterOnSharedPreferenceChangeListener(mSPListener);
        super.onDestroy();
    }
}
