// Stand-in for MPAndroidChart's IDataSet: what every data set of a chart offers.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * A labelled list of entries ordered by x, drawn in one colour.
 */
public interface IDataSet {

    List<Entry> getEntries();

    Entry getEntryForIndex(int index);

    int getEntryCount();

    String getLabel();

    int getColor();

    boolean isHighlightEnabled();
}
