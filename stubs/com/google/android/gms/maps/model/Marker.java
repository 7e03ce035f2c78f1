/*
 * Play services' Marker also has getId, getTag and setTag; this stub has none of them.
 */
package com.google.android.gms.maps.model;

/** Stand-in for Google Play services' Marker: a marker the map keeps in memory, with its info window state. */
public final class Marker {
    private final MapContents mContents;
    private volatile LatLng mPosition;
    private volatile String mTitle;
    private volatile String mSnippet;
    private volatile BitmapDescriptor mIcon;
    private volatile float mAnchorU;
    private volatile float mAnchorV;
    private volatile float mInfoWindowAnchorU;
    private volatile float mInfoWindowAnchorV;
    private volatile boolean mDraggable;
    private volatile boolean mVisible;
    private volatile boolean mFlat;
    private volatile float mRotation;
    private volatile float mAlpha;
    private volatile float mZIndex;

    /** Made by GoogleMap.addMarker. */
    public Marker(MapContents contents, MarkerOptions o) {
        if (o.getPosition() == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        mContents = contents;
        mPosition = o.getPosition();
        mTitle = o.getTitle();
        mSnippet = o.getSnippet();
        mIcon = o.getIcon();
        mAnchorU = o.getAnchorU();
        mAnchorV = o.getAnchorV();
        mInfoWindowAnchorU = o.getInfoWindowAnchorU();
        mInfoWindowAnchorV = o.getInfoWindowAnchorV();
        mDraggable = o.isDraggable();
        mVisible = o.isVisible();
        mFlat = o.isFlat();
        mRotation = o.getRotation();
        mAlpha = o.getAlpha();
        mZIndex = o.getZIndex();
    }

    public void remove() {
        mContents.remove(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mContents.changed();
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public float getAnchorU() {
        return mAnchorU;
    }

    public float getAnchorV() {
        return mAnchorV;
    }

    public void setAnchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
    }

    public float getInfoWindowAnchorU() {
        return mInfoWindowAnchorU;
    }

    public float getInfoWindowAnchorV() {
        return mInfoWindowAnchorV;
    }

    public void setInfoWindowAnchor(float u, float v) {
        mInfoWindowAnchorU = u;
        mInfoWindowAnchorV = v;
        mContents.changed();
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /** Hiding a marker also closes its info window. */
    public void setVisible(boolean visible) {
        mVisible = visible;
        if (!visible) {
            hideInfoWindow();
        }
    }

    /**
     * Play services' Marker also reads flat, rotation and alpha back through isFlat, getRotation
     * and getAlpha; this stub stores all three but has no such getters.
     */
    public void setFlat(boolean flat) {
        mFlat = flat;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
    }

    /** Opens this marker's info window (closing any other); the map asks its InfoWindowAdapter for the view. */
    public void showInfoWindow() {
        if (mVisible) {
            mContents.showInfoWindow(this);
        }
    }

    public void hideInfoWindow() {
        mContents.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return mContents.getInfoWindowMarker() == this;
    }
}
