package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' CameraPosition: the map's centre and zoom (the stand-in map is always north-up and flat). */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        // There is no null check here, unlike the real constructor, which throws
        // NullPointerException for a null target.
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }

    /** Builds a camera position. */
    public static final class Builder {
        private LatLng mTarget = new LatLng(0, 0);
        private float mZoom = 0;

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(mTarget, mZoom);
        }
    }
}
