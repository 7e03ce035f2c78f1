package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' Circle: a circle (radius in metres) the map keeps in memory. */
public final class Circle {
    private final MapContents mContents;
    private volatile LatLng mCenter;
    private volatile double mRadius;
    private volatile float mStrokeWidth;
    private volatile int mStrokeColor;
    private volatile int mFillColor;
    private volatile float mZIndex;
    private volatile boolean mVisible;

    /** Made by GoogleMap.addCircle. */
    public Circle(MapContents contents, CircleOptions o) {
        if (o.getCenter() == null) {
            throw new IllegalArgumentException("no center in circle options");
        }
        mContents = contents;
        mCenter = o.getCenter();
        mRadius = o.getRadius();
        mStrokeWidth = o.getStrokeWidth();
        mStrokeColor = o.getStrokeColor();
        mFillColor = o.getFillColor();
        mZIndex = o.getZIndex();
        mVisible = o.isVisible();
    }

    public void remove() {
        mContents.remove(this);
    }

    public LatLng getCenter() {
        return mCenter;
    }

    /**
     * Unlike remove, setCenter and setRadius only store the new value and never call
     * MapContents.changed, whereas the library's circle is redrawn on the map when moved or
     * resized.
     */
    public void setCenter(LatLng center) {
        mCenter = center;
    }

    public double getRadius() {
        return mRadius;
    }

    public void setRadius(double meters) {
        mRadius = meters;
    }
}
