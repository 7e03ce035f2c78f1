package com.taldatra.app.widgets.treecards.townsegmentcards;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.LineData;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.widgets.LoaderListener;

/**
 * A background async task for loading the elevation line data of a trail segment.
 * The input is the start and end mileage of the segment this task needs to load.
 * The output is the LineData, which is set on the chart when the task finishes.
 */


public class RenderTownSegmentAsyncTask extends ThreadPoolAsyncTask<Void, Void, LineData> {
    /**
     * The chart can be swapped by the renderer while the task runs, so the result lands on
     * whichever chart was set last.
     */
    private CombinedChart mChart = null;
    private int mStartMileagee5;
    private int mEndMileagee5;
    private LoaderListener mLoaderListener;

    public RenderTownSegmentAsyncTask(int start_mileagee5, int end_mileagee5, CombinedChart chart, LoaderListener loaderListener) {
        mStartMileagee5 = start_mileagee5;
        mEndMileagee5 = end_mileagee5;
        mChart = chart;
        mLoaderListener = loaderListener;
    }

    public CombinedChart getChart() {
        return mChart;
    }

    public int getStartMileagee5() {
        return mStartMileagee5;
    }

    public int getEndMileagee5() {
        return mEndMileagee5;
    }

    public void setChart(CombinedChart chart) {
        mChart = chart;
    }

    public void setLoaderListener(LoaderListener loaderListener) {
        mLoaderListener = loaderListener;
    }

    @Override
    protected LineData doInBackground(Void... params) {
        // Runs off the UI thread; getLineData also stores the result in the segment cache, so a
        // later request for the same range skips the query.
        return TownSegmentRenderer.getInstance().getLineData(mStartMileagee5, mEndMileagee5);
    }

    @Override
    protected void onPostExecute(LineData lineData) {
        TownSegmentRenderer.getInstance().removeLoader(this);
        // A cancelled task never touches the chart or the listener, since another task now owns
        // that chart.
        if (!isCancelled()) {
            TownSegmentRenderer.getInstance().setView(mChart, lineData);
            if (mLoaderListener != null) {
                mLoaderListener.onLoadFinished();
            }
        }
    }

    @Override
    protected void onCancelled() {
        TownSegmentRenderer.getInstance().removeLoader(this);
    }
}
