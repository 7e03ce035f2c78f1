package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' CircleOptions: the centre, radius and look a circle is added with. */
public final class CircleOptions {
    private LatLng mCenter;
    private double mRadius = 0;
    private float mStrokeWidth = 10.0f;
    private int mStrokeColor = 0xff000000;
    private int mFillColor = 0;
    private float mZIndex = 0;
    /**
     * Always true: there is no visible(boolean) setter here, unlike the real CircleOptions.
     */
    private boolean mVisible = true;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(double meters) {
        mRadius = meters;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public boolean isVisible() {
        return mVisible;
    }
}
