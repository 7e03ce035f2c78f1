// Stand-in for MPAndroidChart's LineDataSet (the fork): entries drawn as a line, optionally filled.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Line width in dp; the fill is the drawable if one is set, else the fill colour.
 */
public class LineDataSet extends DataSet implements ILineDataSet {

    /**
     * This stub starts at 1, while MPAndroidChart starts line width at 2.5 dp.
     */
    private float mLineWidth = 1f;
    private boolean mDrawFilled = false;
    private int mFillColor = 0xFF8CEAFF;
    private Drawable mFillDrawable;
    private volatile boolean mRenderLines = true;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setLineWidth(float width) {
        // This stub stores the width as given, while MPAndroidChart clamps it to 0.2–10 dp and
        // keeps pixels.
        mLineWidth = width;
    }

    @Override
    public float getLineWidth() {
        return mLineWidth;
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return mDrawFilled;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    @Override
    public int getFillColor() {
        return mFillColor;
    }

    public void setFillDrawable(Drawable drawable) {
        mFillDrawable = drawable;
    }

    @Override
    public Drawable getFillDrawable() {
        return mFillDrawable;
    }

    @Override
    public void setRenderLines(boolean renderLines) {
        mRenderLines = renderLines;
    }

    @Override
    public boolean isRenderLines() {
        return mRenderLines;
    }
}
