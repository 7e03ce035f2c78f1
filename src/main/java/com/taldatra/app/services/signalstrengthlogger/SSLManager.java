/*
 * Logs the cell signal level with the device's position into the ss table, but only near the
 * selected trail. Fused location updates arrive on a private handler thread and are cached in
 * mLastKnownLocation. Signal changes arrive through MyPhoneStateListener and are checked against
 * that cached fix. A reading is kept only if the level or position moved since the last kept
 * reading, the fix is under five minutes old, and one of the first two mileage results lies within
 * the threshold. Kept readings pass through mQueue to dumpQueueToDB, and turnOff undoes the
 * constructor's registrations and stops the owning service.
 */
package com.taldatra.app.services.signalstrengthlogger;

import android.app.Service;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.mileagecalc.MileageCalculator;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TextUtils;
import com.taldatra.hamp.type.Mileage;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

class SSLManager implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener
{
    /**
     * Compared with getMilesfromtraile5() in the same units. A result counts as close only when
     * strictly below 30000.
     */
    private static final int DISTANCE_FROM_TRAIL_THRESHOLD_MILESE5 = 30000;

     private GoogleApiClient mGoogleApiClient = null;

    /**
     * The nine placeholders are bound by position in dumpQueueToDB, so the column order here must
     * match the bindLong/bindString indexes 1 to 9 there.
     */
    private static final String INSERT = "INSERT INTO ss ( late6, lone6, tm, accuracym, isGsm, lvl, mccmnc, country, secsthisstate ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? )";

    /**
     * With a limit of 1, each addToLogQueue call flushes to the database at once, so the queue
     * holds more than one member only after a failed flush.
     */
    private static final int MAX_LOG_QUEUE_SIZE = 1;
    /**
     * When the ss table already holds more than this many rows, dumpQueueToDB discards the queue
     * instead of inserting.
     */
    private static final int MAX_UNSUBMITTED_ROWS = 20000;

    /**
     * Prevents onConnected from registering for location updates twice. It is reset by
     * onConnectionSuspended and turnOff so the next connection registers again.
     */
    private boolean mRequestingLocationUpdates = false;

    /**
     * Written by onLocationChanged on the handler thread and read by onSignalStrengthsChanged. A
     * null update never overwrites it.
     */
    private Location mLastKnownLocation = null;


    /**
     * These two hold the last reading actually queued; together they are the baseline for deciding
     * whether a new reading differs enough to keep.
     */
    private Location mLastWrittenLocation = null;
    private SignalStrength mLastWrittenSignalStrength = null;
    private Queue<LogQueueMember> mQueue = new ArrayDeque<>();

    private Service mContext;

    private TelephonyManager mTelephonyManager;

    private PhoneStateListener mPhoneStateListener;

    /**
     * Passed to requestLocationUpdates so location callbacks run on the handler thread started in
     * the constructor.
     */
    private Looper mManagerLooper;





    SSLManager(Service context){
        this.mContext = context;


        // Create a handler thread to run the GPS events, so they don't block the main
        // thread.
        HandlerThread thread = new HandlerThread("SignalStrengthManager_Thread");
        thread.start();
        // The looper is stored before connect() so it is ready when onConnected requests updates
        // with it.
        mManagerLooper = thread.getLooper();


        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Connecting is asynchronous; location updates start only later, in onConnected.
        mGoogleApiClient.connect();


        // Register the listener for changed signal strengths
        mPhoneStateListener = new MyPhoneStateListener(this);
        mTelephonyManager = (TelephonyManager)MyApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    void turnOn(){
    }

    /**
     * Clearing the flag first means that if the client is reused, a later onConnected registers
     * for updates again.
     */
    void turnOff(){
        mRequestingLocationUpdates = false;
        mGoogleApiClient.disconnect();

        // LISTEN_NONE removes the signal-strength registration made in the constructor, so no
        // further readings reach this manager.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        // Stop this service
        mContext.stopSelf();
    }

    /**
     * Filters each reading in stages and returns early at the first failed check. Example: level 3
     * with last kept level 3 and a move of 0.005 miles fails the change test and is only logged.
     * Level 2 after 3 passes it and goes on to the age and trail checks.
     */
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        if (!mGoogleApiClient.isConnected() ) {
            Log.e("e", "googleApiClient is not connected");
        } else {
            Location lastLocation = mLastKnownLocation;
            if (null == lastLocation) {
                // Used only until the first location update arrives; without any fix the reading
                // is dropped.
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (null == lastLocation) {
                    Log.e("e", "last location unknown");
                    return;
                }
            }


            int level;
            try {
                level = signalStrength.getLevel();
            } catch (SecurityException se) {
                // The reading is dropped silently when the level cannot be read.
                return;
            }
            // Both baselines start null, so the first reading always counts as changed.
            boolean bSignalLevelChanged = mLastWrittenSignalStrength == null || level != mLastWrittenSignalStrength.getLevel();
            boolean bLocationChanged =
                    mLastWrittenLocation == null || MileageCalculator.distanceMilesSpherical(lastLocation, mLastWrittenLocation) >= .01;


            if (!(bSignalLevelChanged || bLocationChanged )) {
                Log.e("e", "Neither signal level nor location changed.");
            } else if (System.currentTimeMillis() - lastLocation.getTime() > 5*60*1000) {
                Log.e("e", "last known location is older than 5 minutes ");
            } else {
                // The calculator comes from the trail id stored in preferences, or the default id.
                // If none is present, the reading is dropped without a log line.
                Optional<MileageCalculator> mc = MileageCalculator.getInstance(SP.getDef().getLong("SELECTED_TRAIL",
                        Constants.DEFAULT_SELECTOR_ID));
                if (mc.isPresent()) {
                    try {
                        List<MileageCalculator.MileageCalculatorResult> m =
                                mc.get().computeMileage(lastLocation, MileageCalculator.IncludeTracks.WITH_EXTRA_TRACKS_INCLUDE_MAIN);
                        boolean bClose = false;
                        // Checks the first two results; the reading counts if either is within the
                        // threshold. A second result exists only when the nearest track is an extra one.
                        if (null != m.get(0) && null != m.get(0).getShortName() && null != m.get(0).getMileage()) {
                            Mileage mileage = m.get(0).getMileage();
                            // Strictly less than: a result exactly at the threshold does not count
                            // as close.
                            if (mileage.getMilesfromtraile5() < DISTANCE_FROM_TRAIL_THRESHOLD_MILESE5) {
                                bClose = true;
                            }
                        }
                        // Only read when the first result was not close, and guarded by size so a
                        // one-element list is never indexed at 1.
                        if (!bClose && m.size() > 1 && null != m.get(1) && null != m.get(1).getShortName() && null != m.get(1).getMileage()) {
                            Mileage mileage = m.get(1).getMileage();
                            if (mileage.getMilesfromtraile5() < DISTANCE_FROM_TRAIL_THRESHOLD_MILESE5) {
                                bClose = true;
                            }
                        }

                        if (!bClose) {
                            Log.e("e", "Not close enough to trail");
                        } else {
                            addToLogQueue(lastLocation, signalStrength);
                            // The baseline moves only after a reading is queued, so rejected
                            // readings never change what later readings are compared against.
                            mLastWrittenLocation = lastLocation;
                            mLastWrittenSignalStrength = signalStrength;
                        }
                    } catch (ClassNotFoundException e) {
                        // The stack trace is printed and the reading is dropped.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Queues one reading and flushes once the queue reaches MAX_LOG_QUEUE_SIZE.
     */
    private void addToLogQueue(final Location location, final SignalStrength signalStrength) {
        final LogQueueMember logQueueMember = new LogQueueMember(location, signalStrength);
            mQueue.add(logQueueMember);
            Log.e("e", "Logging " + logQueueMember + " level=" + signalStrength.getLevel());
            if (mQueue.size() >= MAX_LOG_QUEUE_SIZE) {
                dumpQueueToDB();
            }
    }

    /**
     * Writes every queued reading in one transaction, stamping each row with the operator code and
     * country read now, not when the reading was taken.
     */
    private void dumpQueueToDB() {
        // Get the country and mccmnc
        String country;
        int mccmnc = 0;
        {
            TelephonyManager manager = (TelephonyManager)MyApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            country = manager.getNetworkCountryIso();
            String networkOperator = manager.getNetworkOperator();
            if (!TextUtils.isEmpty(networkOperator)) {
                try {
                    // The operator string is parsed as one integer, so leading zeros are lost. If
                    // the string is empty or not numeric, mccmnc stays 0.
                    mccmnc = Integer.parseInt(networkOperator);
                } catch (NumberFormatException e) {
                }
            }
        }

        // Insert into the DB
        MasterProvider masterProvider = (MasterProvider)MyApplication.getInstance().getContentResolver().acquireContentProviderClient(Constants.AUTHORITY_MASTER).getLocalContentProvider();
        // Uses the provider's database directly in the same process rather than going through
        // content URIs.
        final SQLiteDatabase db = masterProvider.getDatabase();

        // Get the Count(*)
        int nCount = 0;
        // If the query throws, nCount stays 0 and the insert goes ahead.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM ss", null)) {

            if (null != c && !c.isClosed() && c.getCount() > 0) {
                c.moveToFirst();
                nCount = c.getInt(0);
            }
        } catch (SQLException e) {
        }
        // Strictly greater: at exactly 20000 rows the queue is still inserted.
        if (nCount > MAX_UNSUBMITTED_ROWS) {
            // Too many unsubmitted rows in the DB; drop the queue
            mQueue.clear();
        } else {
            db.beginTransactionNonExclusive();
            try {
                for (LogQueueMember logQueueMember : mQueue) {

                    SQLiteStatement statement_insert = null;
                    // Binds the row fields to the INSERT placeholders for this member.
                    statement_insert = db.compileStatement(INSERT);

                    // Degrees are stored as integers scaled by a million and truncated toward
                    // zero: 12.5 becomes 12500000.
                    statement_insert.bindLong(1, (long) (logQueueMember.getLocation().getLatitude() * 1e6));
                    statement_insert.bindLong(2, (long) (logQueueMember.getLocation().getLongitude() * 1e6));
                    statement_insert.bindLong(3, logQueueMember.getLocation().getTime());
                    // The accuracy in meters is truncated to a whole number, so 7.9 is stored as
                    // 7.
                    statement_insert.bindLong(4, (long) logQueueMember.getLocation().getAccuracy());
                    statement_insert.bindLong(5, logQueueMember.getSignalStrength().isGsm()?1:0);
                    statement_insert.bindLong(6, logQueueMember.getSignalStrength().getLevel());
                    statement_insert.bindLong(7, mccmnc);
                    statement_insert.bindString(8, country);
                    // Always 0 here.
                    statement_insert.bindLong(9, 0); // SECS_THIS_STATE

                    statement_insert.executeUpdateDelete();
                }
                db.setTransactionSuccessful();
                // Cleared only after every insert succeeded. If any insert throws, the exception
                // is swallowed, the transaction rolls back and the members stay queued, so the
                // next flush writes them again with the new reading.
                mQueue.clear();
            } catch (Exception e) {
            } finally {
                // Commits if setTransactionSuccessful was reached and rolls back otherwise.
                db.endTransaction();
            }
        }
    }

    // Location updates are delivered on the SignalStrengthManager_Thread thread because they
    // were requested with this.mManagerLooper.

    /* LocationListener */
    /**
     * Called when the location has changed.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (null != location) {
            // Ignoring nulls keeps the previous fix available to onSignalStrengthsChanged.
            mLastKnownLocation = location;
        }
    }

    /**
     * Called when the client is connected.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // The flag check keeps a repeated connect callback from adding a second registration.
        if (mGoogleApiClient.isConnected() && !mRequestingLocationUpdates) {
            // Create the LocationRequest object
            LocationRequest locationRequest = LocationRequest.create();
            // With no-power priority, this request itself never turns on location hardware. Fixes
            // come at most every 10 seconds and only after a move of at least 10 meters.
            locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
            locationRequest.setInterval(10 * 1000);
            locationRequest.setFastestInterval(10 * 1000);
            locationRequest.setSmallestDisplacement(10); // 10 meters
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this, mManagerLooper);
            mRequestingLocationUpdates = true;
        }
        Log.e("e", "CONNECTED");
    }

    /* ConnectionCallbacks */
    /**
     * Called when the client is temporarily in a disconnected state. This can happen if there is a
     * problem with the remote service (e.g. a crash or resource problem causes it to be killed by
     * the system). When called, all requests have been canceled and no outstanding listeners will
     * be executed. GoogleApiClient will automatically attempt to restore the connection. Applications
     * should disable UI components that require the service, and wait for a call to
     * onConnected(Bundle) to re-enable them.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // Requests are cancelled while suspended, so clearing the flag lets the next onConnected
        // register again.
        mRequestingLocationUpdates = false;
        Log.e("e", "CONNECTION SUSPENDED");
    }

    /* OnConnectionFailedListener */
    /**
     * Called when there was an error connecting the client to the service.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Nothing here retries. While the client stays disconnected, onSignalStrengthsChanged logs
        // and drops every reading.
        Log.e("e", "CONNECTION FAILED");
    }

}
