/*
 * Immutable entry of a Junction holding a track id, its name and an azimuth; getJunction creates
 * each one with azimuth 0, and rendering uses only the id and name.
 */
package com.taldatra.app.widgets.treecards.junctions;

public final class DepartingTrail {
    private final long mTrack_id;
    private final String mTrack_name;
    private final float mAzimuth;

    public DepartingTrail(long track_id, String track_name, float azimuth) {
        mTrack_id = track_id;
        mTrack_name = track_name;
        mAzimuth = azimuth;
    }

    public long getTrack_id() {
        return mTrack_id;
    }

    public String getTrack_name() {
        return mTrack_name;
    }

    public float getAzimuth() {
        return mAzimuth;
    }

}
