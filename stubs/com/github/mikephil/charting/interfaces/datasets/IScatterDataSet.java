// Stand-in for MPAndroidChart's IScatterDataSet (the fork): a data set drawn as separate points.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.Collection;

/**
 * Points that are shown, hidden, added and removed in bulk (fork).
 */
public interface IScatterDataSet extends IDataSet {

    /** Makes the first entries visible and the second hidden. */
    void bulkChangeVisibility(Collection<Entry> toShow, Collection<Entry> toHide);

    /**
     * Adds, removes and replaces entries in one step; a replaced entry is the one with the same
     * data. With interruptIfClustering, work still running for the previous change is dropped.
     */
    void bulkAddRemoveUpdate(Collection<Entry> toAdd, Collection<Entry> toRemove, Collection<Entry> toUpdate,
                             boolean interruptIfClustering);
}
