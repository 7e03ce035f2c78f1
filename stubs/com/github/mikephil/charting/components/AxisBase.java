// Stand-in for MPAndroidChart's AxisBase (the fork): range, labels, grid lines and axis line of one axis.
package com.github.mikephil.charting.components;

/**
 * The range is set by setAxisMin/MaxValue or else follows the data. Labels fall on round steps,
 * no closer than the minimum label spacing (fork).
 */
public abstract class AxisBase extends ComponentBase {

    protected boolean mDrawAxisLine = true;
    protected boolean mDrawGridLines = true;
    protected boolean mDrawLabels = true;
    protected Float mCustomMin = null;
    protected Float mCustomMax = null;
    protected float mMinLabelSpacing = 0f;

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    public void setAxisMinValue(float min) {
        mCustomMin = min;
    }

    public void setAxisMaxValue(float max) {
        mCustomMax = max;
    }

    /** Fork: the smallest step between two labels, in axis units. */
    public void setMinLabelSpacing(float spacing) {
        mMinLabelSpacing = spacing;
    }

    /** The axis range: the set bounds, else the data's {min, max}. */
    public float[] range(float dataMin, float dataMax) {
        float min = mCustomMin != null ? mCustomMin : dataMin;
        float max = mCustomMax != null ? mCustomMax : dataMax;
        return new float[]{min, max};
    }

    /** Label positions inside [from, to]: about five round steps. */
    public float[] labels(float from, float to) {
        float span = to - from;
        if (!(span > 0) || Float.isInfinite(span)) {
            return new float[0];
        }
        double rough = span / 5.0;
        double magnitude = Math.pow(10, Math.floor(Math.log10(rough)));
        double step = magnitude;
        for (double m : new double[]{1, 2, 5, 10}) {
            step = m * magnitude;
            if (step >= rough) {
                break;
            }
        }
        step = Math.max(step, mMinLabelSpacing);
        double first = Math.ceil(from / step) * step;
        int count = Math.max(0, (int) Math.floor((to - first) / step) + 1);
        float[] labels = new float[Math.min(count, 50)];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = (float) (first + i * step);
        }
        return labels;
    }

    /** The text of a label; whole numbers lose their decimals. */
    public String format(float value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.valueOf(Math.round(value * 100f) / 100f);
    }
}
