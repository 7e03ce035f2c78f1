// Stand-in for MPAndroidChart's CustomDrawableHandler (the fork): draws a scatter data set in place of the chart.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.buffer.ScatterBuffer;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Called with the canvas saved and clipped to the content, and the pixel positions of the data
 * set's entries in the buffer.
 */
public interface CustomDrawableHandler {

    void drawDataSet(Canvas c, IScatterDataSet dataSet, ViewPortHandler viewPortHandler, ScatterBuffer buffer);
}
