// Stand-in for MPAndroidChart's ILineDataSet (the fork): a data set drawn as a line.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.drawable.Drawable;

/**
 * A line through the entries, optionally filled down to the bottom of the chart.
 */
public interface ILineDataSet extends IDataSet {

    /** Fork: whether the line (and its fill) is drawn at all. */
    void setRenderLines(boolean renderLines);

    boolean isRenderLines();

    float getLineWidth();

    boolean isDrawFilledEnabled();

    int getFillColor();

    Drawable getFillDrawable();
}
