package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play services' Polyline: a line the map keeps in memory. */
public final class Polyline {
    private final MapContents mContents;
    private volatile List<LatLng> mPoints;
    private volatile float mWidth;
    private volatile int mColor;
    private volatile float mZIndex;
    private volatile boolean mVisible;
    private volatile boolean mClickable;
    private volatile Object mTag;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(MapContents contents, PolylineOptions o) {
        mContents = contents;
        mPoints = new ArrayList<>(o.getPoints());
        mWidth = o.getWidth();
        mColor = o.getColor();
        mZIndex = o.getZIndex();
        mVisible = o.isVisible();
        mClickable = o.isClickable();
    }

    public void remove() {
        mContents.remove(this);
    }

    /** A copy of the points. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
        mContents.changed();
    }

    public float getWidth() {
        return mWidth;
    }

    public void setWidth(float width) {
        mWidth = width;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    /**
     * Play services' Polyline can also change this with setClickable; in this stub it stays as the
     * options set it.
     */
    public boolean isClickable() {
        return mClickable;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }
}
