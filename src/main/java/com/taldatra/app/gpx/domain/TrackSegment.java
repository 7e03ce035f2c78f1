/*
 * An immutable GPX track segment made through its Builder: the builder collects the point list,
 * build copies that list, and the segment exposes the copy read-only.
 */
package com.taldatra.app.gpx.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An immutable class that represents a GPX file track segment: its points in file order
 */
public class TrackSegment {

    private final List<TrackPoint> mTrackPoints;

    public TrackSegment(Builder builder) {
        // Copied, so a segment never shares its point list with its builder.
        this.mTrackPoints = Collections.unmodifiableList(new ArrayList<>(builder.mTrackPoints));
    }

    /**
     * The returned list is unmodifiable; add or remove on it throws UnsupportedOperationException.
     */
    public List<TrackPoint> getTrackPoints() { return mTrackPoints; }

    // Diagnostic use only
    @Override
    public String toString() {
        return "nPoints: " + mTrackPoints.size();
    }

    /**
     * The builder for a GPX file track segment
     */
    public static class Builder {
        private List<TrackPoint> mTrackPoints = new ArrayList<>();

        public Builder setTrackPoints(List<TrackPoint> trackPoints) {
            // Stored by reference, and the copy is made at build, so changes to this list before
            // build are seen and changes after it are not. A null list makes build throw
            // NullPointerException when it copies.
            this.mTrackPoints = trackPoints;
            return this;
        }

        public TrackSegment build() {
            return new TrackSegment(this);
        }
    }

}
