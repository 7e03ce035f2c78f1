package com.taldatra.app.gpx.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An immutable class to capture the contents of a GPX file
 */
public class Gpx {

    // The list of waypoints described in this GPX file
    private final List<Waypoint> mWaypoints;
    // The list of tracks described in this GPX file
    private final List<Track> mTracks;

    public Gpx(Builder builder) {
        // The builder's lists are copied, so later changes to them do not reach this object; a
        // list never set is null and makes the copy throw NullPointerException.
        this.mWaypoints = Collections.unmodifiableList(new ArrayList<>(builder.mWaypoints));
        this.mTracks = Collections.unmodifiableList(new ArrayList<>(builder.mTracks));
    }

    public List<Waypoint> getWaypoints() {
        return mWaypoints;
    }

    public List<Track> getTracks() {
        return mTracks;
    }

    /**
     * The lists are stored as given and copied only when build() runs, so build() needs both lists
     * to be set.
     */
    public static class Builder {
        private List<Waypoint> mWaypoints;
        private List<Track> mTracks;

        public Builder setWaypoints(List<Waypoint> waypoints) {
            this.mWaypoints = waypoints;
            return this;
        }

        public Builder setTracks(List<Track> tracks) {
            this.mTracks = tracks;
            return this;
        }

        public Gpx build() {
            return new Gpx(this);
        }
    }

}
