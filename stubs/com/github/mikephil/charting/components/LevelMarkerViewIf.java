// Stand-in for MPAndroidChart's LevelMarkerViewIf (the fork): a marker view in a regular and a shifted layout.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.data.Entry;

/**
 * The chart shows the regular view above a selected entry, and the shifted one where the regular
 * one would leave the top of the chart.
 */
public interface LevelMarkerViewIf {

    void inflateContent(Entry e);

    MarkerView getMarkerViewRegular();

    MarkerView getMarkerViewShifted();

    int getMeasuredWidth();

    int getMeasuredHeight();

    int getXOffset(float xpos);

    int getYOffset(float ypos);
}
