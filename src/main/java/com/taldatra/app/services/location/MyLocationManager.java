/*
 * Wraps the fused location provider for a hosting Service. It checks location settings, then
 * subscribes to high-accuracy updates that are delivered on its own handler thread. It can also
 * feed in a simulated location, or the last saved real location, read from preferences. Every
 * location, real or fed in, goes through onLocationChanged. That method posts a sticky GpsState
 * and an EventLocationUpdate, saves real fixes, stores main and extra-track mileage, and writes a
 * Crumb when sharing is on and the interval has passed. The turnOn/turnOff methods switch between
 * these sources, and turnOffGps also stops the service.
 */
package com.taldatra.app.services.location;

import android.Manifest;
import android.app.Service;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.location.Location;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.base.Optional;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.hampclientwrappers.ProxyIDWrapper;
import com.taldatra.app.mileagecalc.MileageCalculator;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Events.EventLocationUpdate;
import com.taldatra.app.util.MeUserUtil;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.hamp.constants.ConstantsConstants;
import com.taldatra.hamp.type.Crumb;
import com.taldatra.hamp.type.Mileage;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Owned by a Service, which it stops in turnOffGps. Its state is touched from the manager's
 * handler thread and from the thread-pool tasks that feed in stored locations.
 */
class MyLocationManager {


    /**
     * Request code passed to startResolutionForResult, so the settings dialog's outcome reaches
     * MainActivity under this number.
     */
    private static final int REQUEST_CHECK_SETTINGS = 111;
    private static final int REQUEST_LOCATION = 2;

    /**
     * The most recent location handed to onLocationChanged, whatever its provider, including
     * "Simulated" and "Last Real".
     */
    private Location mLastLocation;


    private String mLastAddress1;
    private String mLastAddress2;
    private long mLastAddressTime;

    /**
     * The request asks for a fix every 7 s. Because the fastest interval is 3.5 s, fixes may still
     * arrive as often as every 3.5 s when other clients cause them.
     */
    private static final long UPDATE_INTERVAL_HIGH_ACCURACY = 7000; /* ms */
    private static final long FASTEST_INTERVAL_HIGH_ACCURACY = 3500; /* ms */
    private static final float SMALLEST_DISPLACEMENT_M_HIGH_ACCURACY = 8; /* meters */

    private static final String[] PERMISSION_LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Built once in the constructor and reused, so removeLocationUpdates detaches exactly the
     * callback that was registered.
     */
    private LocationCallback mLocationCallback;
    private Service mContext;
    /**
     * Looper of a dedicated HandlerThread. Fused updates run onLocationChanged here, keeping its
     * preference and database work off the main thread.
     */
    private Looper mManagerLooper;


    private LocationRequest mLocationRequest_HighAccuracy = null;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Copied into each Crumb's satellites field.
     */
    private int nSatellites = 0;
    private boolean mRequestingLocationUpdates = false;

    /**
     * The thread is started first because its looper is needed by every later
     * requestLocationUpdates call. The request and the client are built here, but nothing is
     * subscribed until turnOnGps_HiRes runs.
     */
    MyLocationManager(Service context) {
        mContext = context;

        HandlerThread t = new HandlerThread("MyLocationManager_Thread");
        t.start();
        // getLooper blocks until the started thread has prepared its looper, so the value is never
        // null here.
        mManagerLooper = t.getLooper();


        mLocationRequest_HighAccuracy = LocationRequest.create();
        mLocationRequest_HighAccuracy
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_INTERVAL_HIGH_ACCURACY);


        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);


        // A LocationResult can batch several fixes. Each one is handled in the order given, so the
        // last one ends up as mLastLocation and in the saved preferences.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                for (Location location : locationResult.getLocations()) {
                    onLocationChanged(location);
                }
            }
        };

    }



    /**
     * Builds one fix from the SIMULATED_LOCATION_* preferences on a thread-pool task, so
     * onLocationChanged runs off the manager's looper. Coordinates are stored as integer
     * microdegrees: 47123456 / 1e6 gives 47.123456. The "Simulated" provider keeps this fix out of
     * the saved real location and out of crumb sharing.
     */
    void onLocationChangedSimulated() {
        AsyncTask<Void, Void, Void> task = new ThreadPoolAsyncTask<Void, Void, Void> () {
            protected Void doInBackground(Void... voids) {
                Location simulatedLocation1 = new Location("Simulated");
                simulatedLocation1.setLatitude(SP.getDef().getInt("SIMULATED_LOCATION_LATE6", 0) / 1e6d);
                simulatedLocation1.setLongitude(SP.getDef().getInt("SIMULATED_LOCATION_LONE6", 0) / 1e6d);
                // A missing key yields time 0, which never passes the crumb-interval check, but
                // crumbs are skipped for this provider anyway.
                simulatedLocation1.setTime(SP.getDef().getLong("SIMULATED_LOCATION_TIME", 0L));
                // Stored in centimetres, as in the last-real restore below.
                simulatedLocation1.setAltitude(SP.getDef().getInt("SIMULATED_LOCATION_ELEME2", 0) * 0.01d);
                // A missing accuracy defaults to 0.
                simulatedLocation1.setAccuracy(SP.getDef().getFloat("SIMULATED_LOCATION_ACCURACY", 0));
                onLocationChanged(simulatedLocation1);
                return null;
            }
        };
        task.execute();
    }


    /**
     * Replays the fix that onLocationChanged last saved under the LAST_ME_LOCATION_* keys, using
     * the same unit scaling in reverse. Altitude 12345 cm becomes 123.45 m. The "Last Real"
     * provider stops it from being saved again or shared.
     */
    void onLocationChangedLastReal() {
        AsyncTask<Void, Void, Void> task = new ThreadPoolAsyncTask<Void, Void, Void> () {
            protected Void doInBackground(Void... voids) {
                Location lastRealLocation = new Location("Last Real");
                lastRealLocation.setLatitude(SP.getDef().getInt("LAST_ME_LOCATION_LATE6", 0) * 1e-6);
                lastRealLocation.setLongitude(SP.getDef().getInt("LAST_ME_LOCATION_LONE6", 0) * 1e-6);
                lastRealLocation.setAltitude(0.01 * SP.getDef().getInt("LAST_ME_LOCATION_ELEME2", 0));
                lastRealLocation.setTime(SP.getDef().getLong("LAST_ME_LOCATION_TIME", 0L));
                //TODO FUTURE save and use other attributes
                onLocationChanged(lastRealLocation);
                return null;
            }
        };
        task.execute();
    }

    /**
     * Detaches the shared callback. Any fixes already queued on the manager looper may still
     * arrive afterwards.
     */
    private void stopLocationUpdates() {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }



    /**
     * Real updates are removed before the simulated fix is fed in, so a later real fix does not
     * overwrite it. The state that onLocationChanged then posts comes from the
     * SIMULATING_LOCATION_ONOFF preference, not from the provider, so that flag must already be
     * set for SIMULATED to appear.
     */
    void turnOnSimulate() {
        EventBus.getDefault().postSticky(GpsState.SEARCHING);
        stopLocationUpdates();
        onLocationChangedSimulated();
    }

    /**
     * First shows the last saved real position at once, then resubscribes to real updates;
     * turnOnGps_HiRes leaves the SEARCHING state just posted unchanged.
     */
    void turnOffSimulate() {
        EventBus.getDefault().postSticky(GpsState.SEARCHING);
        onLocationChangedLastReal();
        turnOnGps_HiRes();
    }


    /**
     * Does nothing, and posts nothing, when fine-location permission is missing. Otherwise it
     * checks the device settings against the high-accuracy request and subscribes only from the
     * task listeners below.
     */
    private void requestLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(mLocationRequest_HighAccuracy);
            SettingsClient client = LocationServices.getSettingsClient(mContext);
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

            task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    try {
                        // Callbacks go to mManagerLooper, not the main looper, so
                        // onLocationChanged runs on the manager thread.
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest_HighAccuracy,
                                mLocationCallback, mManagerLooper);
                        mRequestingLocationUpdates = true;
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    int statusCode = ((ApiException) e).getStatusCode();
                    // Status codes other than the two handled here leave updates unrequested, and
                    // the sticky state stays at whatever was last posted.
                    switch (statusCode) {
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // Without a live activity no dialog can be shown, so in that case
                                // this attempt ends with no subscription.
                                if (MainActivity.getSelf() != null) { //TODO FUTURE Queue up request to show dialog
                                    ResolvableApiException resolvable = (ResolvableApiException) e;
                                    // Only opens the system dialog. Updates are not requested on
                                    // this path, so a later turnOnGps_HiRes call is needed to
                                    // subscribe once the settings change.
                                    resolvable.startResolutionForResult(MainActivity.getSelf(), REQUEST_CHECK_SETTINGS);
                                }
                            } catch (IntentSender.SendIntentException sendEx) {
                                // Ignore the error.
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way
                            // to fix the settings so we won't show the dialog.
                            try {
                                // Same subscription as the success path, made despite the unmet
                                // settings.
                                mFusedLocationClient.requestLocationUpdates(mLocationRequest_HighAccuracy,
                                        mLocationCallback, mManagerLooper);
                                mRequestingLocationUpdates = true;
                            } catch (SecurityException securityEx) {
                                securityEx.printStackTrace();
                            }
                            break;
                    }
                }
            });

        }
    }


    /**
     * Only an OFF state is moved to SEARCHING, so FOUND or SIMULATED stays shown while updates are
     * re-requested. With no sticky GpsState posted yet, the lookup returns null, which is not OFF,
     * so nothing is posted.
     */
    void turnOnGps_HiRes() {
        Log.e("e", "MyLocationManager, turnOnGps_HiRes");

        if (EventBus.getDefault().getStickyEvent(GpsState.class) == GpsState.OFF) {
            EventBus.getDefault().postSticky(GpsState.SEARCHING);
        }
        requestLocationUpdates();
    }

    /**
     * OFF is posted before unsubscribing and stopping the hosting service, so listeners see the
     * final state even as the service ends.
     */
    void turnOffGps() {
        EventBus.getDefault().postSticky(GpsState.OFF);
        stopLocationUpdates();
        mContext.stopSelf();
    }

    /**
     * Runs on the manager looper for fused fixes, or on a pool thread for fed-in ones. Steps in
     * order: post the state and a UI event, save real fixes, store mileage, then maybe write a
     * crumb.
     */
    private void onLocationChanged(Location location) {
        Log.e("e", "onLocationChanged " + location.toString());
        if (location != null) {

            mLastLocation = location;

            //Update app main state
            if (SP.getDef().getBoolean("SIMULATING_LOCATION_ONOFF", false)) {
                EventBus.getDefault().postSticky(GpsState.SIMULATED);
            } else {
                EventBus.getDefault().postSticky(GpsState.FOUND);
            }
            //UI Sync event
            EventBus.getDefault().post(new EventLocationUpdate(location));

            //Save real locations for later
            SP.Editor editor = SP.getDef().edit();
            // Only real fixes are persisted. Degrees become truncated microdegrees, so 47.1234567
            // gives 47123456. Altitude is stored in centimetres, so 123.456 m gives 12345. A
            // bearing of 359.5 gives 359500000, which still fits in an int.
            if (!location.getProvider().equals("Simulated") && !location.getProvider().equals("Last Real")) {
                editor.putInt("LAST_ME_LOCATION_LATE6", (int) (1e6 * location.getLatitude()))
                        .putInt("LAST_ME_LOCATION_LONE6", (int) (1e6 * location.getLongitude()))
                        .putInt("LAST_ME_LOCATION_ELEME2", (int) (1e2 * location.getAltitude()))
                        .putFloat("LAST_ME_LOCATION_ACCURACY", location.getAccuracy())
                        .putLong("LAST_ME_LOCATION_TIME", location.getTime())
                        .putFloat("LAST_ME_LOCATION_SPEED", location.getSpeed())
                        .putInt("LAST_ME_LOCATION_BEARING_E6", (int) (1e6 * location.getBearing()));
            }
            // apply writes asynchronously and is called even when nothing was put.
            editor.apply();

            //Save mileage
            editor = SP.getDef().edit();
            List<MileageCalculator.MileageCalculatorResult> m = null;
            // The calculator is chosen by the selected trail id. If none exists, m stays null and
            // the else branch below clears the stored main and extra values.
            Optional<MileageCalculator> mc = MileageCalculator.getInstance(SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID));
            if (mc.isPresent()) {
                try {
                    // A database or class-loading failure is only logged and leaves m null, which
                    // clears the stored mileage just like having no calculator.
                    m = mc.get().computeMileage(location, MileageCalculator.IncludeTracks.WITH_EXTRA_TRACKS_INCLUDE_MAIN);
                } catch (SQLException | ClassNotFoundException sqlEx) {
                    sqlEx.printStackTrace();
                }
            }

            if (m != null) {
                boolean haveMainMileage = false;
                // All puts share one editor, so if several main results are present the last one
                // in the list wins.
                for (MileageCalculator.MileageCalculatorResult m1 : m) {
                    if (m1 != null) {
                        Mileage mileage = m1.getMileage();
                        if (mileage != null && !mileage.isIsextratrack()) {
                            //Main
                            haveMainMileage = true;
                            int mileagee5 = mileage.getMileagee5();
                            int milesFromTraile5 = mileage.getMilesfromtraile5();
                            int bearingFromTraile6 = mileage.getBearingfromtraile6();
                            String shortName = m1.getShortName();
                            int elevme2AtTrail = mileage.getElevme2attrail();
                            int elevGainme2AtTrail = mileage.getElevgainme2attrail();
                            int elevLossme2AtTrail = mileage.getElevlossme2attrail();
                            long track_id = m1.getMileage().getTrack_id();

                            editor.putInt("LAST_ME_MILEAGE_MILESE5_MAIN", mileagee5)
                                  .putInt("LAST_ME_MILES_FROM_TRAILE5_MAIN", milesFromTraile5)
                                  .putInt("LAST_ME_BEARING_FROM_TRAILE6_MAIN", bearingFromTraile6)
                                  .putString("LAST_ME_MILEAGESYSTEM_SHORTNAME_MAIN", shortName)
                                  .putLong("LAST_ME_MILEAGE_TRACK_ID_MAIN", track_id)
                                  .putInt("LAST_ME_ELEVME2_AT_TRAIL_MAIN", elevme2AtTrail)
                                  .putInt("LAST_ME_ELEVGAINME2_AT_TRAIL_MAIN", elevGainme2AtTrail)
                                  .putInt("LAST_ME_ELEVLOSSME2_AT_TRAIL_MAIN", elevLossme2AtTrail);
                        }
                    }
                }
                // With results but no main entry, the main keys listed here are removed so stale
                // main values do not linger.
                if (!haveMainMileage) {
                    editor.remove("LAST_ME_MILEAGE_MILESE5_MAIN")
                            .remove("LAST_ME_MILES_FROM_TRAILE5_MAIN")
                            .remove("LAST_ME_BEARING_FROM_TRAILE6_MAIN")
                            .remove("LAST_ME_MILEAGESYSTEM_SHORTNAME_MAIN")
                            .remove("LAST_ME_ELEVME2_AT_TRAIL_MAIN")
                            .remove("LAST_ME_ELEVGAINME2_AT_TRAIL_MAIN")
                            .remove("LAST_ME_ELEVLOSSME2_AT_TRAIL_MAIN");
                }


                boolean haveExtras = false;
                // Extras go through the same pass over m, and again the last extra result
                // overwrites any earlier ones.
                for (MileageCalculator.MileageCalculatorResult m2 : m) {
                    if (m2 != null) {
                        Mileage mileage = m2.getMileage();
                        if (mileage != null && mileage.isIsextratrack()) {
                            //Extra
                            haveExtras = true;
                            int mileagee5extra = mileage.getMileagee5();
                            int milesFromTraile5extra = mileage.getMilesfromtraile5();
                            int bearingFromTraile6extra = mileage.getBearingfromtraile6();
                            String shortNameextra = m2.getShortName();
                            int elevme2AtTrailextra = mileage.getElevme2attrail();
                            int elevGainme2AtTrailextra = mileage.getElevgainme2attrail();
                            int elevLossme2AtTrailextra = mileage.getElevlossme2attrail();
                            long track_id = m2.getMileage().getTrack_id();

                            editor.putInt("LAST_ME_MILEAGE_MILESE5_EXTRA", mileagee5extra)
                                  .putInt("LAST_ME_MILES_FROM_TRAILE5_EXTRA", milesFromTraile5extra)
                                  .putInt("LAST_ME_BEARING_FROM_TRAILE6_EXTRA", bearingFromTraile6extra)
                                  .putString("LAST_ME_MILEAGESYSTEM_SHORTNAME_EXTRA", shortNameextra)
                                  .putLong("LAST_ME_MILEAGE_TRACK_ID_EXTRA", track_id)
                                  .putInt("LAST_ME_ELEVME2_AT_TRAIL_EXTRA", elevme2AtTrailextra)
                                  .putInt("LAST_ME_ELEVGAINME2_AT_TRAIL_EXTRA", elevGainme2AtTrailextra)
                                  .putInt("LAST_ME_ELEVLOSSME2_AT_TRAIL_EXTRA", elevLossme2AtTrailextra);
                        }
                    }
                }
                // Clears the extra keys listed when no extra result was found.
                if (!haveExtras) {
                    editor.remove("LAST_ME_MILEAGE_MILESE5_EXTRA")
                            .remove("LAST_ME_MILES_FROM_TRAILE5_EXTRA")
                            .remove("LAST_ME_BEARING_FROM_TRAILE6_EXTRA")
                            .remove("LAST_ME_MILEAGESYSTEM_SHORTNAME_EXTRA")
                            .remove("LAST_ME_MILEAGE_TRACK_ID_EXTRA")
                            .remove("LAST_ME_ELEVME2_AT_TRAIL_EXTRA")
                            .remove("LAST_ME_ELEVGAINME2_AT_TRAIL_EXTRA")
                            .remove("LAST_ME_ELEVLOSSME2_AT_TRAIL_EXTRA");
                }

                //Save main and/or extras

                editor.apply();
            } else {
                // A null result list clears the listed main and extra keys in one apply.
                editor.remove("LAST_ME_MILEAGE_MILESE5_MAIN")
                        .remove("LAST_ME_MILES_FROM_TRAILE5_MAIN")
                        .remove("LAST_ME_BEARING_FROM_TRAILE6_MAIN")
                        .remove("LAST_ME_MILEAGESYSTEM_SHORTNAME_MAIN")
                        .remove("LAST_ME_ELEVME2_AT_TRAIL_MAIN")
                        .remove("LAST_ME_ELEVGAINME2_AT_TRAIL_MAIN")
                        .remove("LAST_ME_ELEVLOSSME2_AT_TRAIL_MAIN");

                editor.remove("LAST_ME_MILEAGE_MILESE5_EXTRA")
                        .remove("LAST_ME_MILES_FROM_TRAILE5_EXTRA")
                        .remove("LAST_ME_BEARING_FROM_TRAILE6_EXTRA")
                        .remove("LAST_ME_MILEAGESYSTEM_SHORTNAME_EXTRA")
                        .remove("LAST_ME_ELEVME2_AT_TRAIL_EXTRA")
                        .remove("LAST_ME_ELEVGAINME2_AT_TRAIL_EXTRA")
                        .remove("LAST_ME_ELEVLOSSME2_AT_TRAIL_EXTRA");
                editor.apply();
            }


            // Only real fixes are shared, and only while the sharing preference, or its default,
            // is on.
            if (SP.getDef().getBoolean("SELECTED_LOCATION_SHARING_ONOFF", ConstantsConstants.DEFAULT_LOCATION_SHARING_ONOFF) && !location.getProvider().equals(
                    "Simulated") && !location.getProvider().equals("Last Real")) {
                String selectedF = SP.getDef().getString("SELECTED_LOCATION_SHARING_FREQUENCY", ConstantsConstants.DEFAULT_LOCATION_SHARING_FREQUENCY);
                List<String> fValues = ConstantsConstants.ALLOWED_LOCATION_SHARING_FREQUENCY_VALUES;
                // The allowed values and the millisecond list are used as parallel lists: the
                // selected value's index picks its interval.
                int fPosition = fValues.indexOf(selectedF);
                long fMsec = ConstantsConstants.ALLOWED_LOCATION_SHARING_FREQUENCY_VALUES_MSEC.get(fPosition);
                boolean timeToWrite = false;

                // Compares fix times, not the wall clock, and needs a strictly larger gap. With
                // fMsec 60000 and a last write at 1000000, a fix at 1060000 is skipped and one at
                // 1060001 is written. With no previous write the base is 0, so any fix with a time
                // after that qualifies.
                if (location.getTime() - SP.getDef().getLong("LAST_ME_CRUMB_WRITE_TIME", 0L) > fMsec) {
                    timeToWrite = true;
                }
                if (timeToWrite) {

                    long time = location.getTime(); // in ms
                    // Same truncated microdegree scaling as the saved location.
                    int lon = (int) (location.getLongitude() * 1e6);
                    int lat = (int) (location.getLatitude() * 1e6);
                    double eleM = location.getAltitude();
                    float speed = location.getSpeed();
                    float bearing = location.getBearing();
                    // Accuracy is rounded up to whole metres, so 4.2 becomes 5.
                    int accuracyM = (int) Math.ceil(location.getAccuracy());

                    int sats = nSatellites; //TODO FUTURE this is not updated
                    String provider = "unk";
                    if (null != location.getProvider()) {
                        provider = location.getProvider();
                    }
                    // Each crumb gets a fresh id from the proxy-id source.
                    long newID = ProxyIDWrapper.getInstance().getNewProxyID();
                    Crumb me = new Crumb().setId(newID).setVersion(1L)
                            .setLate6(lat).setLone6(lon).setEleme2((int)(eleM * 100))
                            .setTime(time).setSpeed(speed).setBearing(bearing)
                            .setAccuracym(accuracyM).setSatellites(sats)
                            .setProvider(provider);
                    // Only the first result's mileage is attached, whether it is a main or an
                    // extra track.
                    if (m != null) {
                        if (m.size() > 0) {
                            if (m.get(0) != null) {
                                me.addToMileages(m.get(0).getMileage());
                            }
                        }
                    }


                    Log.e("e", "Saving crumb " + me.toString());



                    // save last write
                    SP.getDef().edit().putLong("LAST_ME_CRUMB_WRITE_TIME", me.getTime()).apply();

                    // The write time is saved before the crumb is added, so the next crumb waits a
                    // full interval even if this add fails. The lock is shared with MasterProvider
                    // so the crumb write is serialized with it.
                    synchronized (MasterProvider.sLock) {
                        MeUserUtil.addCrumbToUser(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID), SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID), me);
                    }

                }
            }


        }
    }

}
