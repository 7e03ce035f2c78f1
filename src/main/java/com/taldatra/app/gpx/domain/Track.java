/*
 * Holds one GPX track as an immutable value: a name, a description and a list of segments, filled
 * in through the nested Builder and fixed by the constructor. The builder starts the name and
 * description as empty strings. The constructor copies the segment list into an unmodifiable list,
 * so later changes to the list handed to the builder never reach a built track.
 */
package com.taldatra.app.gpx.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An immutable class that represents a GPX file track
 */
public class Track {

    private final String mTrackName;
    private final String mTrackDesc;
    private final List<TrackSegment> mTrackSegments;

    public Track(Builder builder) {
        this.mTrackName = builder.mTrackName;
        this.mTrackDesc = builder.mTrackDesc;
        // setTrackSegments must be called before build: with no list the field is null, and new
        // ArrayList<>(null) throws NullPointerException.
        this.mTrackSegments = Collections.unmodifiableList(new ArrayList<>(builder.mTrackSegments));
    }

    public String getTrackName() { return mTrackName; }
    public String getTrackDesc() { return mTrackDesc; }
    public List<TrackSegment> getTrackSegments() { return mTrackSegments; }

    // Diagnostic use only
    @Override
    public String toString(){
        String ret = "";
        // For a track named "Ridge" with three segments this gives "Track name: Ridge nSegments: 3
        // " plus the text of segment 0; with no segments it stops after the count.
        ret += "Track name: " + mTrackName + " nSegments: " + mTrackSegments.size() + " ";
        if (mTrackSegments.size() >= 1)
            ret += mTrackSegments.get(0).toString();
        return ret;
    }

    /**
     * The builder for a GPX file track
     */
    public static class Builder {
        private String mTrackName = "";
        private String mTrackDesc = "";
        private List<TrackSegment> mTrackSegments;

        public Builder setTrackName(String trackName) {
            this.mTrackName = trackName;
            return this;
        }

        public Builder setTrackDesc(String trackDesc) {
            this.mTrackDesc = trackDesc;
            return this;
        }

        /**
         * Only the reference is stored here; the defensive copy is made later, in the Track
         * constructor.
         */
        public Builder setTrackSegments(List<TrackSegment> trackSegments) {
            this.mTrackSegments = trackSegments;
            return this;
        }

        public Track build() {
            return new Track(this);
        }

    }

}
