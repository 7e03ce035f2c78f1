// Stand-in for MPAndroidChart's ScatterData: the point layer of a chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

/**
 * Scatter data sets drawn as points or through the chart's custom drawable handler.
 */
public class ScatterData extends ChartData<IScatterDataSet> {

    public ScatterData(IScatterDataSet... dataSets) {
        super(dataSets);
    }
}
