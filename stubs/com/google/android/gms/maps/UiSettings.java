package com.google.android.gms.maps;

/** Stand-in for Google Play services' UiSettings: which controls the MapView shows and which gestures move the map. */
public final class UiSettings {
    private final Runnable mOnChange;
    private boolean mMyLocationButtonEnabled = true;
    /**
     * Starts on here, unlike the real UiSettings, whose zoom controls are off until enabled.
     */
    private boolean mZoomControlsEnabled = true;
    private boolean mGesturesEnabled = true;

    UiSettings(Runnable onChange) {
        mOnChange = onChange;
    }

    /** The compass shows only while the map is rotated, which the stand-in map never is, so this changes nothing. */
    public void setCompassEnabled(boolean enabled) {
    }

    /** The button shows while this and the my-location layer are both on. */
    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
        mOnChange.run();
    }

    public boolean isMyLocationButtonEnabled() {
        return mMyLocationButtonEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
        mOnChange.run();
    }

    public boolean isZoomControlsEnabled() {
        return mZoomControlsEnabled;
    }

    /** The stand-in has no map toolbar (it would open the Maps app), so this changes nothing. */
    public void setMapToolbarEnabled(boolean enabled) {
    }

    /** Scroll and zoom gestures (the stand-in map has no tilt or rotate). */
    public void setAllGesturesEnabled(boolean enabled) {
        mGesturesEnabled = enabled;
    }

    boolean areGesturesEnabled() {
        return mGesturesEnabled;
    }
}
