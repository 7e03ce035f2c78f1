// Stand-in for MPAndroidChart's CombinedData: a line layer and a scatter layer in one chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Its data sets are those of both layers, lines first.
 */
public class CombinedData extends ChartData<IDataSet> {

    private LineData mLineData;
    private ScatterData mScatterData;

    public CombinedData() {
        super();
    }

    public void setData(LineData data) {
        mLineData = data;
    }

    public void setData(ScatterData data) {
        mScatterData = data;
    }

    public LineData getLineData() {
        return mLineData;
    }

    public ScatterData getScatterData() {
        return mScatterData;
    }

    /** The layers that are set, lines first. */
    public List<ChartData> getAllData() {
        List<ChartData> all = new ArrayList<ChartData>();
        if (mLineData != null) {
            all.add(mLineData);
        }
        if (mScatterData != null) {
            all.add(mScatterData);
        }
        return all;
    }

    @Override
    public List<IDataSet> getDataSets() {
        List<IDataSet> sets = new ArrayList<IDataSet>();
        for (ChartData data : getAllData()) {
            sets.addAll(data.getDataSets());
        }
        return sets;
    }
}
