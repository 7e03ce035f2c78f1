package com.taldatra.app.gpx.domain;

/**
 * An immutable class that represents a single point on a GPX file track
 */
public class TrackPoint {

    private final int mLate6;
    private final int mLone6;
    private final int mEleme2;
    private final int mZlfo;

    /**
     * All four values are ints that are copied across, so a built point never changes along with
     * its builder.
     */
    public TrackPoint(Builder builder) {
        this.mLate6 = builder.mLate6;
        this.mLone6 = builder.mLone6;
        this.mEleme2 = builder.mEleme2;
        this.mZlfo = builder.mZlfo;
    }

    public int getEleme2() {
        return mEleme2;
    }

    public int getLate6() {
        return mLate6;
    }

    public int getLone6() {
        return mLone6;
    }

    public int getZlfo() {
        return mZlfo;
    }

    /**
     * The builder for a TrackPoint, which is a single point along a track segment
     */
    public static class Builder {
        private int mLate6 = 0;
        private int mLone6 = 0;
        private int mEleme2 = 0;
        /**
         * A value of -1 marks this field as not yet set, whereas the other fields start at 0.
         */
        private int mZlfo = -1;     // i.e., as yet undetermined

        public Builder setLate6(int late6) {
            this.mLate6 = late6;
            return this;
        }

        public Builder setLone6(int lone6) {
            this.mLone6 = lone6;
            return this;
        }

        public Builder setEleme2(int eleme2) {
            this.mEleme2 = eleme2;
            return this;
        }

        public Builder setZlfo(int zlfo) {
            this.mZlfo = zlfo;
            return this;
        }

        public TrackPoint build() {
            return new TrackPoint(this);
        }

    }

}
