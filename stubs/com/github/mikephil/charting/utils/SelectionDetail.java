// Stand-in for MPAndroidChart's SelectionDetail: which entry of which data set is selected.
package com.github.mikephil.charting.utils;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/**
 * The entry, the index of its layer in the combined data, its data set's index in that layer and
 * the data set.
 */
public class SelectionDetail {

    public final Entry entry;
    public final int dataIndex;
    public final int dataSetIndex;
    public final IDataSet dataSet;

    public SelectionDetail(Entry entry, int dataIndex, int dataSetIndex, IDataSet dataSet) {
        this.entry = entry;
        this.dataIndex = dataIndex;
        this.dataSetIndex = dataSetIndex;
        this.dataSet = dataSet;
    }
}
