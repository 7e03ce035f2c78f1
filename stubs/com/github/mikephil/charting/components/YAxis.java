// Stand-in for MPAndroidChart's YAxis: a vertical axis, left or right.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

/**
 * Its labels are written by the value formatter when one is set.
 */
public class YAxis extends AxisBase {

    /** Which vertical axis values are measured against. */
    public enum AxisDependency { LEFT, RIGHT }

    private YAxisValueFormatter mFormatter;

    /**
     * This stub ignores the dependency, while MPAndroidChart's YAxis keeps it for
     * getAxisDependency.
     */
    public YAxis(AxisDependency dependency) {
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        mFormatter = formatter;
    }

    @Override
    public String format(float value) {
        return mFormatter != null ? mFormatter.getFormattedValue(value, this) : super.format(value);
    }
}
