/*
 * Shares one sensor listener among its users, turns orientation readings into a smoothed true
 * heading and posts it on the EventBus. startBroadcasts and stopBroadcasts keep a user count. Only
 * the first start registers sensors, and only the last stop unregisters them and clears the kept
 * readings. onSensorChanged builds a rotation matrix, either from the rotation vector or from the
 * latest accelerometer and magnetometer readings, and takes the azimuth from it. It smooths the
 * azimuth along the shorter arc and adds the declination at the last stored position. It then
 * brings the sum into [0, 360) before posting.
 */
package com.taldatra.app.fragments;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.util.Events.EventCompassUpdate;
import com.taldatra.app.util.SP;

import org.greenrobot.eventbus.EventBus;

/**
 * Turns the device's orientation sensors into true headings (degrees clockwise from true north)
 * and posts each as an EventCompassUpdate. The map's blue dot and the compass screen share the one
 * instance: every startBroadcasts is matched by a stopBroadcasts, and the sensors run while any
 * user is left.
 */
public final class CompassSensorBroadcaster implements SensorEventListener {

    private static CompassSensorBroadcaster sInstance = null;

    /** Share of a new reading in the smoothed azimuth; lower values steady a jittery needle. */
    private static final float SMOOTHING = 0.25f;

    private final SensorManager mSensorManager;
    /**
     * The number of startBroadcasts calls not yet matched by a stopBroadcasts. It still changes
     * when there is no SensorManager, so the calls stay paired.
     */
    private int mUsers = 0;

    private final float[] mRotation = new float[9];
    private final float[] mOrientation = new float[3];
    /**
     * These two fields are only used when there is no rotation vector sensor. Each is null until
     * its first reading arrives, and both are cleared on the last stop, so a restart never
     * combines old and new readings.
     */
    private float[] mGravity = null;
    private float[] mGeomagnetic = null;
    /**
     * NaN means no azimuth yet since the sensors started, so the first reading is taken as it is,
     * without smoothing.
     */
    private float mSmoothedAzimuth = Float.NaN;

    private CompassSensorBroadcaster() {
        mSensorManager = (SensorManager) MyApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
    }

    public static synchronized CompassSensorBroadcaster getInstance() {
        if (sInstance == null) {
            sInstance = new CompassSensorBroadcaster();
        }
        return sInstance;
    }

    /**
     * Brings a difference of two headings into [-180, 180), so that 359 and 1 degree are 2
     * degrees apart rather than 358: cleanDiff(358) is -2.
     */
    public static float cleanDiff(float diff) {
        // Java's % keeps the sign of its left operand, so both ends are checked. For example -190
        // gives 170, 190 gives -170, and 720.5 gives 0.5.
        float d = diff % 360.0f;
        if (d < -180.0f) {
            d += 360.0f;
        } else if (d >= 180.0f) {
            d -= 360.0f;
        }
        return d;
    }

    public synchronized void startBroadcasts() {
        mUsers++;
        // Only the change from zero to one user registers. A second user, such as the compass
        // screen while the map is already running, only raises the count.
        if (mUsers == 1 && mSensorManager != null) {
            // The fused rotation vector is steadier; devices without it fall back to combining
            // the accelerometer with the magnetometer.
            final Sensor rotation = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (rotation != null) {
                mSensorManager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI);
            } else {
                final Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                final Sensor magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                if (accelerometer != null && magnetometer != null) {
                    mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                    mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
                }
            }
        }
    }

    public synchronized void stopBroadcasts() {
        // An extra stop leaves the count at zero. Without this, the count would go to -1, and the
        // next start would reach only 0 and never register.
        if (mUsers == 0) {
            return;
        }
        mUsers--;
        if (mUsers == 0 && mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mGravity = null;
            mGeomagnetic = null;
            mSmoothedAzimuth = Float.NaN;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        final boolean haveRotation;
        // A rotation vector event gives the whole rotation by itself. The other two sensors each
        // give only half of what is needed.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(mRotation, event.values);
            haveRotation = true;
        } else {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // A copy of the values is kept, not the event's own array, so the stored reading
                // stays as it was until the other sensor's event completes the pair.
                mGravity = event.values.clone();
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mGeomagnetic = event.values.clone();
            }
            // No heading is posted until both readings have arrived at least once. None is posted
            // either when getRotationMatrix returns false, which it does when the readings cannot
            // give an orientation.
            haveRotation = mGravity != null && mGeomagnetic != null
                    && SensorManager.getRotationMatrix(mRotation, null, mGravity, mGeomagnetic);
        }
        if (!haveRotation) {
            return;
        }
        SensorManager.getOrientation(mRotation, mOrientation);
        // The first orientation value is the azimuth in radians, from -pi to pi, so this gives
        // degrees in [-180, 180].
        final float magneticAzimuth = (float) Math.toDegrees(mOrientation[0]);

        // Smoothing goes along the shorter way round, so 359 followed by 1 does not swing the
        // needle through 180.
        if (Float.isNaN(mSmoothedAzimuth)) {
            mSmoothedAzimuth = magneticAzimuth;
        } else {
            // The smoothed value moves a quarter of the way toward the new reading. For example,
            // smoothed 350 and reading 10 give a difference of 20, then 350 + 5 = 355, which is
            // cleaned to -5, so the value stays in [-180, 180).
            mSmoothedAzimuth = cleanDiff(mSmoothedAzimuth + SMOOTHING * cleanDiff(magneticAzimuth - mSmoothedAzimuth));
        }

        // Adding 720 makes the sum positive before the modulo, so the result is in [0, 360). For
        // example -5 + 3 + 720 = 718, and 718 % 360 = 358.
        final float trueHeading = (mSmoothedAzimuth + declination() + 720.0f) % 360.0f;
        EventBus.getDefault().post(new EventCompassUpdate(trueHeading));
    }

    /**
     * Magnetic declination at the last known position; with no position yet it is taken at 0,0.
     */
    private float declination() {
        // Latitude and longitude are stored as whole millionths of a degree; for example 47123456
        // becomes 47.123456.
        final float lat = SP.getDef().getInt("LAST_ME_LOCATION_LATE6", 0) * 1e-6f;
        final float lon = SP.getDef().getInt("LAST_ME_LOCATION_LONE6", 0) * 1e-6f;
        // Elevations are kept in hundredths of a metre.
        final float alt = SP.getDef().getInt("LAST_ME_LOCATION_ELEME2", 0) * 0.01f;
        // The current time is passed because the field model depends on the date.
        return new GeomagneticField(lat, lon, alt, System.currentTimeMillis()).getDeclination();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
