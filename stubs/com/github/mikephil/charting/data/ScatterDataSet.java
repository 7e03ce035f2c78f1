// Stand-in for MPAndroidChart's ScatterDataSet (the fork): marker points that are clustered per zoom level.
package com.github.mikephil.charting.data;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.util.LongSparseArray;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.taldatra.app.fragments.ElevClusterer;
import com.taldatra.app.mapping.markers.ElevProfileMarker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * After every bulk change the entries whose data are ElevProfileMarkers are clustered again, one
 * ElevClusterer run per cluster group, on a worker thread (a change made off the UI thread waits for
 * it); the results land in
 * renderingOrderForClusterGroup (group to the pair of marker id to min scale and marker id to max
 * scale) and the chart is redrawn.
 */
public class ScatterDataSet extends DataSet implements IScatterDataSet {

    private static final Comparator<Entry> BY_X = new Comparator<Entry>() {
        @Override
        public int compare(Entry a, Entry b) {
            return Float.compare(a.getXVal(), b.getXVal());
        }
    };

    /** Fork: per cluster group, the scale range in which each marker is drawn; read on the UI thread. */
    public final LongSparseArray<Pair<LongSparseArray<Float>, LongSparseArray<Float>>> renderingOrderForClusterGroup =
            new LongSparseArray<>();

    private final CombinedChart mChart;
    private ClusterTask mClusterTask;

    public ScatterDataSet(List<Entry> entries, String label, CombinedChart chart) {
        super(entries, label);
        mChart = chart;
    }

    @Override
    public void bulkChangeVisibility(Collection<Entry> toShow, Collection<Entry> toHide) {
        for (Entry e : toShow) {
            e.setVisible(true);
        }
        for (Entry e : toHide) {
            e.setVisible(false);
        }
        // Hidden markers take no room, so the rest cluster anew.
        recluster(false);
    }

    @Override
    public synchronized void bulkAddRemoveUpdate(Collection<Entry> toAdd, Collection<Entry> toRemove,
                                                 Collection<Entry> toUpdate, boolean interruptIfClustering) {
        Map<Entry, Boolean> removed = new IdentityHashMap<>();
        for (Entry e : toRemove) {
            removed.put(e, Boolean.TRUE);
        }
        Set<Object> updatedData = new HashSet<>();
        for (Entry e : toUpdate) {
            updatedData.add(e.getData());
        }
        List<Entry> entries = new ArrayList<>(mEntries.size() + toAdd.size());
        for (Entry e : mEntries) {
            if (!removed.containsKey(e) && !(e.getData() != null && updatedData.contains(e.getData()))) {
                entries.add(e);
            }
        }
        entries.addAll(toAdd);
        entries.addAll(toUpdate);
        Collections.sort(entries, BY_X);
        mEntries = entries;
        recluster(interruptIfClustering);
    }

    private synchronized void recluster(boolean interrupt) {
        if (interrupt && mClusterTask != null) {
            mClusterTask.cancel(false);
        }
        DisplayMetrics metrics = mChart.getResources().getDisplayMetrics();
        mClusterTask = new ClusterTask(this, new ArrayList<>(mEntries), metrics.density, metrics.widthPixels);
        // Runs are serial, so a later change's result always lands last.
        mClusterTask.execute();
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the UI thread (the marker loader's hand-off) the fork returns with the result
            // posted, ahead of what the caller then posts to the UI thread.
            try {
                mClusterTask.get();
            } catch (Exception e) {
                // cancelled or failed: the last result stays
            }
        }
    }

    /** Clusters one snapshot of the entries, group by group. */
    private static final class ClusterTask
            extends AsyncTask<Void, Void, LongSparseArray<Pair<LongSparseArray<Float>, LongSparseArray<Float>>>> {
        private final ScatterDataSet mSet;
        private final List<Entry> mSnapshot;
        private final float mDensity;
        private final int mScreenWidth;

        ClusterTask(ScatterDataSet set, List<Entry> snapshot, float density, int screenWidth) {
            mSet = set;
            mSnapshot = snapshot;
            mDensity = density;
            mScreenWidth = screenWidth;
        }

        @Override
        protected LongSparseArray<Pair<LongSparseArray<Float>, LongSparseArray<Float>>> doInBackground(Void... params) {
            List<Entry> markers = new ArrayList<>();
            Set<Long> groups = new HashSet<>();
            for (Entry e : mSnapshot) {
                if (e.getData() instanceof ElevProfileMarker) {
                    markers.add(e);
                    groups.add(((ElevProfileMarker) e.getData()).getClusterGroup());
                }
            }
            LongSparseArray<Pair<LongSparseArray<Float>, LongSparseArray<Float>>> result = new LongSparseArray<>();
            for (long group : groups) {
                Pair<LongSparseArray<Float>, LongSparseArray<Float>> order =
                        new ElevClusterer(markers, group, mDensity, mScreenWidth).computeRenderingOrder(this);
                if (order == null) {
                    return null;
                }
                result.put(group, order);
            }
            return result;
        }

        @Override
        protected void onPostExecute(LongSparseArray<Pair<LongSparseArray<Float>, LongSparseArray<Float>>> result) {
            if (result == null) {
                return;
            }
            mSet.renderingOrderForClusterGroup.clear();
            mSet.renderingOrderForClusterGroup.putAll(result);
            mSet.mChart.invalidate();
        }
    }
}
