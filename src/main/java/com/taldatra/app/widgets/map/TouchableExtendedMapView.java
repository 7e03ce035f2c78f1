/*
 * Abstract map view that sees each touch event before normal dispatch. It records whether a finger
 * is down and throttles camera-change notifications during multi-pointer gestures. It also feeds
 * every event to a lazily created gesture detector. The detector calls back into this class, which
 * turns tap-up and confirmed single-tap events into integer pixel coordinates. Those coordinates
 * go to two abstract hooks that subclasses implement. The last tap-up position is kept for later
 * reads, and the other gesture callbacks claim nothing.
 */
package com.taldatra.app.widgets.map;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.MapViewWithLoading;

import com.google.android.gms.maps.GoogleMapOptions;

/**
 * A map view that tracks whether the user is touching the map and forwards tap gestures.
 */
public abstract class TouchableExtendedMapView extends MapViewWithLoading implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    private GestureDetectorCompat mDetector;

    public TouchableExtendedMapView(Context context) {
        super(context);
    }

    public TouchableExtendedMapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public TouchableExtendedMapView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public TouchableExtendedMapView(Context context, GoogleMapOptions options) {
        super(context, options);
    }

    /**
     * Set by ACTION_DOWN and cleared only by ACTION_UP; other actions leave it as it is.
     */
    private boolean mMapIsTouched = false;

    /**
     * Wall-clock millis of the last cameraChanged call; starting at 0 lets the first multi-pointer
     * event always send one.
     */
    private long lastCameraChangeSent = 0;

    public boolean isMapTouched() {
        return mMapIsTouched;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // getAction() is compared unmasked, so extra-finger down and up actions fall to default
        // and leave the flag unchanged.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mMapIsTouched = true;
                break;
            case MotionEvent.ACTION_UP:
                mMapIsTouched = false;
                break;
            default:
                break;
        }
        // multi-touch gestures (tilt/rotate) notify the map of a camera change, at most every 300 ms
        if (ev.getPointerCount() >= 2) {
            // Example: after a send at 1000 ms, an event at 1250 is skipped (250 is not over 300),
            // and one at 1301 sends and resets the stamp.
            if (System.currentTimeMillis() - lastCameraChangeSent > 300) {
                mGoogleMap.cameraChanged();
                lastCameraChangeSent = System.currentTimeMillis();
            }
        }
        // Built on first touch, so every constructor path gets a detector with a valid context.
        if (mDetector == null)
            mDetector = new GestureDetectorCompat(getContext(), this);

        // The detector sees each event before the map does; its result is ignored, and super's
        // return decides whether the event is consumed.
        mDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent motionEvent) {
        final int px = (int) motionEvent.getX();
        final int py = (int) motionEvent.getY();
        performOnSingleTapConfirmed(px, py);

        return true;
    }

    public abstract void performOnSingleTapConfirmed(final int px, final int py);

    /**
     * Position of the most recent tap-up, 0 before any tap.
     */
    private int mLastSingleTapUpX = 0;
    private int mLastSingleTapUpY = 0;

    public int lastSingleTapUpX() {
        return mLastSingleTapUpX;
    }

    public int lastSingleTapUpY() {
        return mLastSingleTapUpY;
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent motionEvent) {
        final int px = (int) motionEvent.getX();
        final int py = (int) motionEvent.getY();

        mLastSingleTapUpX = px;
        mLastSingleTapUpY = py;

        performOnSingleTapUp(px, py);
        return false;
    }

    public abstract void performOnSingleTapUp(final int px, final int py);

    /**
     * This and the remaining callbacks return false or do nothing, so only single taps reach
     * subclasses.
     */
    @Override
    public boolean onDoubleTap(final MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(final MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDown(final MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(final MotionEvent motionEvent) {
    }

    @Override
    public boolean onScroll(final MotionEvent motionEvent, final MotionEvent motionEvent2, final float v, final float v2) {
        return false;
    }

    @Override
    public void onLongPress(final MotionEvent motionEvent) {
    }

    @Override
    public boolean onFling(final MotionEvent motionEvent, final MotionEvent motionEvent2, final float v, final float v2) {
        return false;
    }

}
