/*
 * Loads an elevation-against-mileage line for the selected trail in the background and installs it
 * in the elevation profile chart. loadAsync starts a RouteLoader unless one is marked busy, in
 * which case it only queues a reload. abandonAndRestart defers a full restart while a loader is
 * still running. RouteLoader reads path points through the content provider and builds a styled
 * LineDataSet. On the main thread it then merges that set with the chart's existing scatter data,
 * clears the busy flag and runs any queued restart or reload. Loader status is posted on EventBus
 * as EventLoaderStatus(12, busy).
 */
package com.taldatra.app.mapping.lines;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterData;
import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.fragments.ElevProfileFragment;
import com.taldatra.app.util.Events.EventLoaderStatus;
import com.taldatra.app.util.LatLngBoundsMutable;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadPoolAsyncTask;

import org.greenrobot.eventbus.EventBus;

public class ElevLineContainer {

	/**
	 * The most recent loader task; its status decides whether abandonAndRestart must defer.
	 */
	private RouteLoader mLoader = null;

	/**
	 * Set when loadAsync submits a task and cleared in onPostExecute or nuke. While it is set,
	 * loadAsync only records mQueueReload.
	 */
	private boolean mIsBusy = false;
	private boolean mQueueReload = false;
	/**
	 * Deferred restart request. onPostExecute checks it before mQueueReload and clears both flags,
	 * so a pending restart absorbs a pending reload.
	 */
	private boolean mQueueNuke = false;

	private final ElevProfileFragment mElevProfileFragment;
	
	private final int colorTrackOnMapHighlighted;
 
	public ElevLineContainer(final Context activityContext, final ElevProfileFragment elevProfileFragment) {
		mElevProfileFragment = elevProfileFragment;
		colorTrackOnMapHighlighted = (int) (activityContext.getResources().getColor(R.color.track_on_map_highlighted));
	}

	public void abandonAndRestart() {
		// A running task is not cancelled; the restart waits for its onPostExecute. With no task,
		// or a finished one, the reset and reload happen at once.
		if (mLoader != null && mLoader.getStatus() != AsyncTask.Status.FINISHED) {
			mQueueNuke = true;
		} else {
			nuke();
			loadAsync();
		}
	}

	public void nuke() {
		// Only clears the busy flag and announces the loader as idle; chart data is left as it is.
		mIsBusy = false;
		EventBus.getDefault().post(new EventLoaderStatus(12, false));
	}

	public void highlightTrack(final long track_id) {
		// Only one track id is stored, so highlighting a track replaces any earlier highlight.
		removeHighlighting();
		SP.getDef().edit().putLong("HIGHLIGHTED_TRACK_ID", track_id).apply();
	}

	public void removeHighlighting() {
		final long highlighted_track_id = SP.getDef().getLong("HIGHLIGHTED_TRACK_ID", 0);
		// 0 is both the default and the no-highlight value, so the write is skipped when nothing
		// is highlighted.
		if (highlighted_track_id != 0) {
			SP.getDef().edit().putLong("HIGHLIGHTED_TRACK_ID", 0).apply();
		}
	}

	public void loadAsync() {
		Log.e("e", "LOADING ELEV TRACKS ASYNC !!!!!!!!!!!!!!!!!!!11");
		if (mIsBusy) {
			Log.e("e", "QUEING RELOAD");
			mQueueReload = true;
		} else {
			// The params are sent empty; doInBackground does not read them.
			final TaskParams tp = new TaskParams();
			mLoader = new RouteLoader();
			mLoader.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.TRACK_LOADER, new TaskParams[] { tp });
			Log.e("e", "EXECUTING ASYNC");
			mIsBusy = true;
			EventBus.getDefault().post(new EventLoaderStatus(12, true));
		}
	}
	
	// Red line of width 3, filled with a vertical color gradient
	private LineDataSet getNewLineDataSet() {
		LineDataSet ret = new LineDataSet(null, "Line Data Set");
		ret.setLineWidth(3f);
		ret.setColor(MyApplication.getInstance().getResources().getColor(R.color.Red));
		ret.setFillColor(MyApplication.getInstance().getResources().getColor(R.color.LightSalmon));
		ret.setDrawFilled(true);
		// Builds a vertical gradient over the fill's full height each time it is resized, with
		// seven colours at the listed stop fractions, repeated beyond that range.
		ShapeDrawable.ShaderFactory myCustomDrawableFactory = new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				LinearGradient mLinearGradient = new LinearGradient(0, 0, 0, height, new int[] {
						1726934766,
						1723579323,
						1720403219,
						1727308896,
						1728029952,
						1721421106,
						1713539874
				}, new float[] { 0, .25f, .4f, .55f, .7f, .85f, 1f }, Shader.TileMode.REPEAT);
				return mLinearGradient;
			}
		};
		PaintDrawable gradientDrawable = new PaintDrawable();
		gradientDrawable.setShape(new RectShape());
		gradientDrawable.setShaderFactory(myCustomDrawableFactory);
		ret.setFillDrawable(gradientDrawable);
		// Turns off chart highlighting for this line.
		ret.setHighlightEnabled(false);
		return ret;
	}
		
	class TaskParams {
		LatLngBoundsMutable llbForNewRequest;
		int zoom;
	}
	
	private class RouteLoader extends ThreadPoolAsyncTask<TaskParams, Void, LineData> {
		@Override
		protected LineData doInBackground(final TaskParams... params) {

			// These bounds cover every non-negative track id, so in practice the HAVING clause
			// filters only on deleted.
			long atrackid = 0;
			long btrackid = Long.MAX_VALUE;

			// The innermost query keeps each track's highest non-deleted version. The middle level
			// keeps tracks mapped to the selected trail (default 3) whose concatenated tag keys
			// match one of the three patterns. The outer joins walk paths to path points in track
			// and sequence order, filtered by mileage and zlfo.
			final String sql = "SELECT pp.eleme2 aeleme2, pp.mainlinemileagee5 amainlinemileagee5 "
					+ "FROM (SELECT tmax.id, tmax.version "
					+ "FROM (SELECT id, MAX(version) version "
					+ "FROM tracks "
					+ "GROUP BY id "
					+ "HAVING id >=" + atrackid + 
					" AND id <=" + btrackid +
					" AND deleted=0) tmax " 
					+ " LEFT JOIN selector_map sm ON (sm.target_id=tmax.id AND sm.target_version=tmax.version) "
					+ " LEFT JOIN tags ON (tags.target_id=tmax.id AND tags.target_version=tmax.version) "
					+ " WHERE sm.selector_id=" + SP.getDef().getLong("SELECTED_TRAIL", 3L) + " "
					+ " GROUP BY tmax.id, tmax.version "
					+ " HAVING (group_concat(tags.k) LIKE '%mt%' OR group_concat(tags.k) LIKE '%main_trail%' OR group_concat(tags.k) LIKE '%has_mileage_markers%') ) tmaxclean "
					+ " LEFT JOIN paths_map ON (paths_map.track_id=tmaxclean.id AND paths_map.track_version=tmaxclean.version) "
					+ " LEFT JOIN path_points_map ppm ON (ppm.path_id=paths_map.path_id AND ppm.path_version=paths_map.path_version) "
					+ " LEFT JOIN path_points pp ON (pp.id=ppm.pp_id AND pp.version=ppm.pp_version) "
					+ " WHERE pp.mainlinemileagee5<265900000 AND pp.zlfo<=13 "
					+ " ORDER BY tmaxclean.id ASC, ppm.sequence_id ASC";

			LineDataSet lineDataSet = getNewLineDataSet();

			// The SQL travels as the "rawquery" parameter on the base content URI.
			final Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", sql).build();
			try (Cursor cursor = MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null)) {
				if (cursor != null) {
					// On an empty cursor, isAfterLast is already true here, so the loop is skipped
					// and an empty data set is returned.
					cursor.moveToFirst();
					int eleme2, mainlinemileagee5;
					while (!cursor.isAfterLast()) {
						eleme2 = cursor.getInt(0);
						mainlinemileagee5 = cursor.getInt(1);
						// elevation in centimeters converted to feet, mileage stored as miles * 1e5
						lineDataSet.addEntry(new Entry(0.01f * eleme2 * 3.28084f, mainlinemileagee5 * 1e-5f));
						cursor.moveToNext();
					}
				}
			} catch (SQLException e) {
			}
			
			// FILTER_TRACKS_ON_OFF defaults to true. When it is false, the entries stay in the
			// data set but no line is rendered.
			if (SP.getDef().getBoolean("FILTER_TRACKS_ON_OFF", true) == false) {
				lineDataSet.setRenderLines(false);
			} else {
				lineDataSet.setRenderLines(true);
			}

			return new LineData(lineDataSet);
		}

		@Override
		protected void onPostExecute(LineData lineData) {
			
			// Runs on the main thread and expects the chart to already hold CombinedData. Its
			// scatter data is carried over, so only the line part is replaced.
			CombinedData data = (CombinedData) mElevProfileFragment.mChart.getData();
			ScatterData scatterData = data.getScatterData();

			CombinedData combinedData = new CombinedData();
			combinedData.setData(lineData);
			if (scatterData != null) {
				combinedData.setData(scatterData);
			}

			mElevProfileFragment.mChart.setData(combinedData);

			mElevProfileFragment.mChart.notifyDataSetChanged();
			mElevProfileFragment.mChart.invalidate();

			mElevProfileFragment.setChartShown(true);
			// The busy flag is cleared on both branches, but queued work is only run when line
			// data arrived.
			if (lineData == null) {
				mIsBusy = false;
				return;
			} else {
				mIsBusy = false;
				if (mQueueNuke) {
					// A queued restart starts fresh and drops any queued reload. Because both
					// flags are cleared here, the reload check below is then skipped.
					mQueueNuke = mQueueReload = false;
					nuke();
					loadAsync();
				}
				if (mQueueReload) {
					Log.e("e", "Poping reload off queue");
					mQueueReload = false;
					loadAsync();
				}
			}
		}
	}
}
