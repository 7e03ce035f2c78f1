// Stand-in for MPAndroidChart's Entry (the fork): one data point, value first, then x, with optional data.
package com.github.mikephil.charting.data;

/**
 * A value (y) at an x position; hidden entries stay in their data set but are not drawn.
 */
public class Entry {

    private final float mVal;
    private final float mXVal;
    private final Object mData;
    private volatile boolean mVisible = true;

    public Entry(float val, float xVal) {
        this(val, xVal, null);
    }

    public Entry(float val, float xVal, Object data) {
        mVal = val;
        mXVal = xVal;
        mData = data;
    }

    public float getVal() {
        return mVal;
    }

    public float getXVal() {
        return mXVal;
    }

    public Object getData() {
        return mData;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }
}
