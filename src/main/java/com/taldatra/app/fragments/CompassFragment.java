/*
 * Shows a compass that turns a dial and prints the heading while the screen is resumed. onResume
 * registers on the EventBus and adds one user to the shared CompassSensorBroadcaster, and onPause
 * removes both again. Each EventCompassUpdate then rotates the dial and rewrites the text through
 * headingText. Events that arrive before onActivityCreated has found the views are dropped.
 */
package com.taldatra.app.fragments;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.util.Events.EventCompassUpdate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Locale;

/**
 * Compass screen (fragment 9): a dial turned against the true heading and the heading in degrees
 * with its compass point. The sensors run only while the screen is resumed.
 */
public class CompassFragment extends BaseFragment {

    /**
     * Points in clockwise order from north, 45 degrees apart; headingText picks one by its index.
     */
    private static final String[] POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private ImageView mDial;
    private TextView mHeading;

    @Override
    public int titleResourceId() {
        return R.string.title_fragment_compass;
    }

    @Override
    public int layoutResourceId() {
        return R.layout.compass;
    }

    @Override
    public int menuResourceId() {
        return 0;
    }

    @Override
    public int fragmentLevel() {
        return 1;
    }

    @Override
    public int fragmentNumber() {
        return 9;
    }

    @Override
    public boolean loggedInUsersOnly() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mDial = (ImageView) getView().findViewById(R.id.compass_dial);
        mHeading = (TextView) getView().findViewById(R.id.compass_heading);
        prepareActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering an object that is already registered makes EventBus throw, so the check lets
        // onResume run more than once safely.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Each call raises the broadcaster's user count by one. The stop in onPause lowers it
        // again, so the sensors keep running while the map still uses them.
        CompassSensorBroadcaster.getInstance().startBroadcasts();
    }

    @Override
    public void onPause() {
        // Stopping pairs with the start in onResume; the map may still hold the sensors.
        CompassSensorBroadcaster.getInstance().stopBroadcasts();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onPause();
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventCompassUpdate ev) {
        // Events can arrive before onActivityCreated has looked up the views; they are dropped
        // until then.
        if (mDial == null || mHeading == null) {
            return;
        }
        final float heading = ev.getTrueHeading();
        // The dial turns the other way, so that its north mark keeps pointing north.
        mDial.setRotation(-heading);
        mHeading.setText(headingText(heading));
    }

    /**
     * For example 123.4 gives "123° SE"; each point covers 45 degrees centred on it.
     */
    static String headingText(float heading) {
        // Rounding can reach 360, for example 359.6 rounds to 360, and the modulo turns that into
        // 0. The input comes from the broadcaster and is already in [0, 360).
        final int degrees = Math.round(heading) % 360;
        // Adding 22.5 moves each sector boundary half a sector, so every point is centred on its
        // angle. For example 123 gives 145.5 / 45 = 3.2, which is index 3, "SE". 350 gives 372.5 %
        // 360 = 12.5, which is index 0, "N".
        final String point = POINTS[(int) (((degrees + 22.5f) % 360.0f) / 45.0f)];
        // A fixed locale keeps the digits the same on every device.
        return String.format(Locale.US, "%d\u00B0 %s", degrees, point);
    }
}
