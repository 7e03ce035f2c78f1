// Stand-in for MPAndroidChart's YAxisValueFormatter: writes the labels of a y axis.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

/**
 * Turns a label value into its text.
 */
public interface YAxisValueFormatter {

    String getFormattedValue(float value, YAxis yAxis);

    void setDigits(int digits);
}
