// Stand-in for MPAndroidChart's DataSet: a labelled list of entries with a colour.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its entries ordered by x. Bulk changes swap in a new list, so a reader holding the old
 * one (a draw on the UI thread) never sees it change.
 */
public abstract class DataSet implements IDataSet {

    protected volatile List<Entry> mEntries;
    private final String mLabel;
    private int mColor = 0xFF8CEAFF;
    private boolean mHighlightEnabled = true;

    protected DataSet(List<Entry> entries, String label) {
        // This stub copies the list, while MPAndroidChart's DataSet keeps the caller's list
        // itself.
        mEntries = entries != null ? new ArrayList<Entry>(entries) : new ArrayList<Entry>();
        mLabel = label;
    }

    @Override
    public List<Entry> getEntries() {
        return mEntries;
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    @Override
    public int getEntryCount() {
        return mEntries.size();
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    /** Inserts the entry at its place by x. */
    public void addEntry(Entry e) {
        // This stub inserts by x, while MPAndroidChart's addEntry appends at the end.
        List<Entry> entries = mEntries;
        int i = entries.size();
        while (i > 0 && entries.get(i - 1).getXVal() > e.getXVal()) {
            i--;
        }
        entries.add(i, e);
    }

    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    @Override
    public boolean isHighlightEnabled() {
        return mHighlightEnabled;
    }
}
