/*
 * Builds and shows elevation charts for trail mileage ranges, with mileages carried as integers
 * scaled by 1e5 ("e5"). loadTownSegment first asks TownSegmentCache for the range and only loads
 * on a miss: either directly on the calling thread or through a RenderTownSegmentAsyncTask, which
 * calls back into getLineData, removeLoader and setView. Running tasks are tracked in
 * sTownSegmentLoaders under the same packed key the cache uses. getLineData reads elevation points
 * through the content provider, converts them for display and stores the result in the cache.
 * setView fits the left axis to the loaded values.
 */
package com.taldatra.app.widgets.treecards.townsegmentcards;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.DistanceUnits;
import com.taldatra.app.util.SP;
import com.taldatra.app.widgets.LoaderListener;

/**
 * Organizes and coordinates rendering of trail segment elevation charts.
 * Singleton. Manages a cache of line data keyed by the segment's mileage range,
 * and a list of loaders in case a load is initiated on a different
 * thread.
 */

public class TownSegmentRenderer {

    /**
     * Created eagerly when the class loads, so the preference listener is registered at that
     * moment too.
     */
    private static TownSegmentRenderer sInstance = new TownSegmentRenderer();
    /**
     * Keyed like the cache (end in the high 32 bits, start in the low 32); a task removes itself
     * when it has finished or was cancelled, so only running tasks are kept.
     */
    private static final LongSparseArray<RenderTownSegmentAsyncTask> sTownSegmentLoaders = new LongSparseArray<>();

//*****************************************************************************
// Members
//*****************************************************************************

    public enum LOAD_ON_THREAD {
        THIS,
        WORKER,
    }

    /**
     * Read once at construction and then refreshed by mSPListener; getLineData multiplies each x
     * value by the factor this selects.
     */
    private DistanceUnits sDistanceUnits = DistanceUnits.findByValue(SP.getDef().getInt("SELECTED_DISTANCE", Constants.DEFAULT_DISTANCE));

    /**
     * Reacts only to the SELECTED_DISTANCE key and ignores every other preference change.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, @NonNull String key) {
            if (key.equals("SELECTED_DISTANCE")) {
                sDistanceUnits = DistanceUnits.findByValue(SP.getDef().getInt("SELECTED_DISTANCE", Constants.DEFAULT_DISTANCE));
            }
        }
    };

//*****************************************************************************
// Getters and setters
//*****************************************************************************

    public static TownSegmentRenderer getInstance() {
        return sInstance;
    }

    /**
     * Registers the listener for the lifetime of the singleton; it is never unregistered.
     */
    private TownSegmentRenderer() {
        SP.getDef().registerOnSharedPreferenceChangeListener(mSPListener);
    }

    /**
     * Kilometres per mile when KM is selected, otherwise 1, so 100 miles shows as 160.934 in KM
     * mode.
     */
    public double distanceUnitFactor() {
        return sDistanceUnits == DistanceUnits.KM ? 1.60934 : 1d;
    }

//*****************************************************************************
// public
//*****************************************************************************

    public void invalidateCaches() {
        TownSegmentCache.getInstance().invalidate();
    }

    /**
     * A cache hit is drawn at once whatever load_on_thread says. loaderListener is used only on
     * the WORKER path, so it is not called for a cache hit or for THIS.
     */
    public void loadTownSegment(CombinedChart chart, int startMileagee5, int endMileagee5,
                                LOAD_ON_THREAD load_on_thread, LoaderListener loaderListener) {
        LineData lineData = TownSegmentCache.getInstance().getCachedOrNull(startMileagee5, endMileagee5);
        if (lineData != null) {
            setView(chart, lineData);
        } else if (load_on_thread == LOAD_ON_THREAD.THIS) {
            // Execute loading on this thread
            lineData = getLineData(startMileagee5, endMileagee5);
            setView(chart, lineData);
        } else if (load_on_thread == LOAD_ON_THREAD.WORKER) {
            // Execute loading on a thread pool worker thread; the listener is notified when it is done.

            // Show an empty placeholder chart while loading
            setView(chart, null);

            // First cancel tasks targeted at this chart.
            for(int i=0; i<sTownSegmentLoaders.size(); i++) {
                // Every running task drawing into this chart is cancelled, including one for the
                // same range, so that task fails the isCancelled check below and a fresh task is
                // started.
                RenderTownSegmentAsyncTask asyncTask = sTownSegmentLoaders.valueAt(i);
                if (asyncTask.getChart() == chart) {
                    asyncTask.cancel(true);
                }
            }

            // But if it is already rendering the right task...
            long hash = ((long) endMileagee5 << 32) | (startMileagee5 & 0xffffffffL);
            // Key packing matches TownSegmentCache.getHash: start 5 and end 7 give
            // 0x0000000700000005.
            RenderTownSegmentAsyncTask asyncTask = sTownSegmentLoaders.get(hash);
            // An existing live task for the same range is reused and pointed at this chart and its
            // listener instead of querying twice.
            if (asyncTask != null && !asyncTask.isCancelled()) {
                // Reached only for a live task that belonged to another chart. It is redirected
                // here, so that chart keeps the empty placeholder.
                asyncTask.setChart(chart);
                asyncTask.setLoaderListener(loaderListener);
            } else {
                // Task not found, create a new one
                asyncTask = new RenderTownSegmentAsyncTask(startMileagee5, endMileagee5, chart, loaderListener);
                // The task is registered right after starting. It removes itself in onPostExecute
                // or onCancelled.
                asyncTask.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.PROFILE_IMAGE_LOADER);
                sTownSegmentLoaders.put(hash, asyncTask);
            }
        }
    }

    /**
     * Called by a task on the main thread once it has finished or was cancelled. A newer task for
     * the same range may have taken its place already, and stays.
     */
    void removeLoader(RenderTownSegmentAsyncTask asyncTask) {
        // indexOfValue matches by identity, so a newer task stored under the same key is not
        // removed by an older one finishing.
        int i = sTownSegmentLoaders.indexOfValue(asyncTask);
        if (i >= 0) {
            sTownSegmentLoaders.removeAt(i);
        }
    }

    /**
     * With null the chart gets an empty CombinedData and an axis without labels or grid lines,
     * which serves as the loading placeholder. With data the axis is re-enabled and its range
     * fitted.
     */
    public void setView(CombinedChart chart, LineData lineData) {
        CombinedData combinedData = new CombinedData();
        if (lineData == null) {
            YAxis leftAxis = chart.getAxisLeft();
            leftAxis.setDrawLabels(false);
            leftAxis.setDrawGridLines(false);
            chart.setData(combinedData);
        } else {
            YAxis leftAxis = chart.getAxisLeft();
            leftAxis.setDrawLabels(true);
            leftAxis.setDrawGridLines(true);

            combinedData.setData(lineData);

            chart.setData(combinedData);

            // Scans every entry of every data set for the lowest and highest elevation.
            float min = Float.MAX_VALUE;
            float max = Float.MIN_VALUE;
            for (ILineDataSet dataSet : lineData.getDataSets()) {
                for (Entry e : dataSet.getEntries()) {
                    if (e.getVal() > max) { max = e.getVal(); }
                    if (e.getVal() < min) { min = e.getVal(); }
                }
            }

            // Pads the range by 10% of its span. For min 3000 and max 5000, c is 200, so min
            // becomes 2800, which is not below 400 and is not snapped to zero, and max becomes
            // 5200.
            float c = 0.1f * (max - min);
            min = Math.max(0f, min-c);
            if (min > 0f && min < 2f*c) {
                min = 0f;
            }
            max = max + c;
            // A max that falls short of 10200 by less than 2c is raised to exactly 10200.
            if (max < 10200 && max + 2*c > 10200) {
                max = 10200;
            }

            // Forces a span of at least 1100, split evenly between both ends. For 2800..3200 the
            // gap is 700, giving 2450..3550, with min kept at or above 0.
            float diff = max - min;
            if (diff < 1100) {
                max = max + (1100-diff)/2;
                min = min - (1100-diff)/2;
                min = Math.max(0, min);
            }

            // Min is floored to a whole thousand: 2450 becomes 2000. Because of that floor,
            // minDiff comes out 0 here. In the example the thousands differ by 1, maxDiff is 450,
            // and the else branch keeps min at 2000, so the axis spans 2000 to 3550.
            min = (int) Math.floor(min / 1000) * 1000;
            if ((int) Math.floor(max / 1000) - (int) Math.floor(min / 1000) <= 1) {
                float maxDiff = ((int) Math.floor(max / 1000) + 1) * 1000 - max;
                float minDiff = min - (int) Math.floor(min / 1000) * 1000;
                if (maxDiff < minDiff) {
                    max = ((int) Math.floor(max / 1000) + 1) * 1000;
                } else {
                    min = (int) Math.floor(min / 1000) * 1000;
                }
            }
            leftAxis.setAxisMinValue(min);
            leftAxis.setAxisMaxValue(max);
        }

        // Both calls are needed after replacing the data, so the chart recomputes its bounds and
        // redraws.
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    /**
     * Returns a fresh styled data set with no entries and highlighting off. Each getLineData call
     * fills its own copy.
     */
    private LineDataSet getNewLineDataSet() {
        LineDataSet ret = new LineDataSet(null, "Line Data Set");
        ret.setLineWidth(3f);
        ret.setColor(MyApplication.getInstance().getResources().getColor(R.color.Red));
        ret.setFillColor(MyApplication.getInstance().getResources().getColor(R.color.LightSalmon));
        ret.setDrawFilled(true);

        // The factory rebuilds a vertical gradient whenever the fill drawable is resized, spanning
        // its full height. The seven colours pair one to one with the seven stops.
        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                LinearGradient linearGradient = new LinearGradient(0, 0, 0, height,
                        new int[] {
                                Color.parseColor("#66eeeeee"),
                                Color.parseColor("#66bbbbbb"),
                                Color.parseColor("#668b4513"),
                                Color.parseColor("#66f4a460"),
                                Color.parseColor("#66ffa500"),
                                Color.parseColor("#669acd32"),
                                Color.parseColor("#66228b22")
                        },
                        new float[] {0, .25f, .4f, .55f, .7f, .85f, 1},
                        Shader.TileMode.REPEAT);
                return linearGradient;
            }
        };

        PaintDrawable gradientDrawable = new PaintDrawable();
        gradientDrawable.setShape(new RectShape());
        gradientDrawable.setShaderFactory(shaderFactory);

        ret.setFillDrawable(gradientDrawable);

        ret.setHighlightEnabled(false);

        return ret;
    }

    /**
     * Blocking query, run on the caller's thread or in a task's doInBackground. The range is
     * inclusive at both ends. It keeps only points with zlfo up to 13 on the newest, undeleted
     * version of tracks that belong to the selected trail and carry one of the listed tag keys.
     * Rows are ordered by track and sequence, so entries come out in path order.
     */
    public LineData getLineData(int startMileagee5, int endMileagee5) {
        Log.e("e", "Getting line data for start="+startMileagee5+" end="+endMileagee5);

        long mSelectorId = SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID);
        String sql =
                "SELECT pp.eleme2 aeleme2, pp.mainlinemileagee5 amainlinemileagee5 "+
                    "FROM ("+
                        "SELECT * FROM path_points WHERE mainlinemileagee5>="+startMileagee5+
                        " AND mainlinemileagee5<="+endMileagee5+" AND zlfo<=13 " +
                    ") pp "+
                    "LEFT JOIN path_points_map ppm ON (ppm.pp_id = pp.id AND ppm.pp_version = pp.version) "+
                    "LEFT JOIN paths_map pm ON (pm.path_id=ppm.path_id AND pm.path_version=ppm.path_version) "+
                    "LEFT JOIN tracks t ON (t.id=pm.track_id AND t.version=pm.track_version) "+
                    "LEFT JOIN selector_map sm ON (sm.target_id=t.id AND sm.target_version=t.version AND sm.selector_id="+mSelectorId+") "+
                    "WHERE t.version=(SELECT MAX(version) FROM tracks WHERE id=t.id) "+
                    "AND t.deleted=0 "+
                    "AND sm.selector_id="+mSelectorId+" "+
                    "AND EXISTS ("+
                        "SELECT v FROM tags WHERE target_id=t.id AND target_version=t.version AND (k='mt' OR k='main_trail' OR k='has_mileage_markers') " +
                    ") "+
                    "ORDER BY t.id ASC, t.version ASC, ppm.sequence_id ASC;";
        Log.e("e", sql);

        LineDataSet lineDataSet = getNewLineDataSet();

        // The SQL goes to the provider's base URI as the rawquery parameter, and the provider is
        // expected to run it.
        Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", sql).build();
        try (Cursor cursor = MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null)) {
            if ( cursor != null ) {
                // Column 0 is elevation and column 1 is mileage, following the SELECT order.
                // Elevation is scaled by 0.01 before the feet conversion, and mileage 250000
                // becomes 2.5 miles, or about 4.02 km.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    int eleme2 = cursor.getInt(0);
                    int mainlinemileagee5 = cursor.getInt(1);
                    // Elevation in feet, mileage in the selected distance unit
                    lineDataSet.addEntry(new Entry(
                            0.01f * eleme2 * Constants.FEET_IN_METER,
                            (float) (0.00001f * mainlinemileagee5 * distanceUnitFactor())
                    ));
                }
            }
        } catch (SQLException e) {
            // A failed query leaves the data set empty.
        }

        lineDataSet.setRenderLines(true);

        // Every result is cached here, including an empty one after a failed or empty query. Both
        // loading paths fill the cache, and the entry stays until invalidateCaches or LRU
        // eviction.
        LineData ret = new LineData(lineDataSet);
        TownSegmentCache.getInstance().put(startMileagee5, endMileagee5, ret);
        return ret;
    }


}
