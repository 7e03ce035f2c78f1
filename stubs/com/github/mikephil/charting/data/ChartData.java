// Stand-in for MPAndroidChart's ChartData: the data sets of one chart layer.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds data sets and reports the x and y extent of their entries.
 */
public class ChartData<T extends IDataSet> {

    protected final List<T> mDataSets = new ArrayList<T>();

    @SafeVarargs
    protected ChartData(T... dataSets) {
        for (T set : dataSets) {
            if (set != null) {
                mDataSets.add(set);
            }
        }
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    /** {xMin, xMax, yMin, yMax} over all entries, or null when there are none. */
    public float[] getExtent() {
        float[] ext = null;
        for (IDataSet set : getDataSets()) {
            for (Entry e : set.getEntries()) {
                if (ext == null) {
                    ext = new float[]{e.getXVal(), e.getXVal(), e.getVal(), e.getVal()};
                } else {
                    ext[0] = Math.min(ext[0], e.getXVal());
                    ext[1] = Math.max(ext[1], e.getXVal());
                    ext[2] = Math.min(ext[2], e.getVal());
                    ext[3] = Math.max(ext[3], e.getVal());
                }
            }
        }
        return ext;
    }
}
