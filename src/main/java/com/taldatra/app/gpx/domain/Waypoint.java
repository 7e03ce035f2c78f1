package com.taldatra.app.gpx.domain;

/**
 * An immutable class that represents a GPX file waypoint.
 * This class is a convenience class and not intended to represent every variation of a GPX file waypoint.
 */
public class Waypoint {

    private final String mName;
    private final String mDesc;
    private final String mType;
    private final int mLate6;
    private final int mLone6;


    public Waypoint(Builder builder) {
        this.mName = builder.mName;
        this.mDesc = builder.mDesc;
        this.mType = builder.mType;
        this.mLate6 = builder.mLate6;
        this.mLone6 = builder.mLone6;
    }

    public String getName() { return mName; }
    public String getDesc() { return mDesc; }
    public String getType() { return mType; }
    public int getLate6() { return mLate6; }
    public int getLone6() { return mLone6; }

    // Diagnostic use only
    @Override
    public String toString(){
        // The type and the coordinates are left out of this diagnostic text.
        String ret = "Waypoint name: " + mName + " description: " + mDesc;
        return ret;
    }

    /**
     * The builder for a Waypoint
     */
    public static class Builder {

        /**
         * Strings start out empty rather than null, so the getters return null only when a setter
         * is passed null.
         */
        private String mName = "";
        private String mDesc = "";
        private String mType = "";
        /**
         * The two ints start at 0, so a waypoint with no coordinates set cannot be told apart from
         * one set to 0.
         */
        private int mLate6 = 0;
        private int mLone6 = 0;

        public Builder setName(String name) {
            this.mName = name;
            return this;
        }

        public Builder setDesc(String desc) {
            this.mDesc = desc;
            return this;
        }

        public Builder setType(String type) {
            this.mType = type;
            return this;
        }


        public Builder setLate6(int late6) {
            this.mLate6 = late6;
            return this;
        }

        public Builder setLone6(int lone6) {
            this.mLone6 = lone6;
            return this;
        }

        public Waypoint build() {
            return new Waypoint(this);
        }
    }

}
