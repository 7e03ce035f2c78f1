/*
 * Keeps every track of the selected trail in memory, with all its path points. On each draw it
 * builds one clickable polyline per track from the points whose zlfo is at most the integer zoom.
 * loadAsync starts the single TrackLoader, whose onPostExecute swaps in the new map and draws it.
 * Once tracks are loaded, further loadAsync calls only redraw on a zoom change; only
 * abandonAndRestart discards them. The busy and queue flags carry requests made during a load over
 * to its end, and isLocationOnPath tests taps against the segments actually drawn.
 */
package com.taldatra.app.mapping.lines;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Polyline;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterHelper;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.loaders.TrackForMapFragmentLoader;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.LineType;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.widgets.map.MyMapViewWithLoading;
import com.taldatra.hamp.type.Track;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws the tracks of the selected trail on the map, the map's counterpart of ElevLineContainer:
 * the main trail (tracks tagged mt, main_trail or has_mileage_markers) in red, the other tracks
 * thinner in blue, a highlighted track in yellow. The tracks and their path points are loaded in
 * the background; each point is drawn from the zoom level its zlfo names, so a camera change only
 * redraws when the zoom level changed. As in ElevLineContainer, one load runs at a time and later
 * requests are held back until it finishes. All other calls are made on the main thread.
 */
public class PolylineContainer {

	/**
	 * Selects each track at its newest version that is not deleted and is in the trail's
	 * selector_map at that version. ismain is 1 when a main-trail tag is present; the loader draws
	 * tracks without it as extra tracks.
	 */
	private static final String TRACKS_SQL = "SELECT t.id, t.version, t.changeset_id, t.owner_id, t.name, t.description, "
			+ "t.swlate6, t.swlone6, t.nelate6, t.nelone6, "
			+ "EXISTS (SELECT 1 FROM tags WHERE target_id=t.id AND target_version=t.version "
			+ "AND k IN ('mt', 'main_trail', 'has_mileage_markers')) ismain "
			+ "FROM (SELECT id, MAX(version) version, changeset_id, owner_id, name, description, swlate6, swlone6, "
			+ "nelate6, nelone6, deleted FROM tracks GROUP BY id) t "
			+ "JOIN selector_map sm ON (sm.target_id=t.id AND sm.target_version=t.version AND sm.selector_id=?) "
			+ "WHERE t.deleted=0";

	/**
	 * Polyline widths, in screen pixels, as PolylineOptions takes them.
	 */
	private static final float WIDTH_MAIN = 6f;
	private static final float WIDTH_EXTRA = 4f;

	private final GoogleMap mGoogleMap;
	private final int mColorMain;
	private final int mColorExtra;
	private final int mColorHighlighted;

	/** The tracks by id, with their polylines while drawn. */
	private Map<Long, TrackLine> mTrackLines = new LinkedHashMap<>();
	/**
	 * -1 means nothing is drawn; currentZoom never returns -1, so loadAsync then always redraws.
	 */
	private int mDrawnZoom = -1;
	private long mHighlightedTrackId = 0;

	/**
	 * Null until the first load and after a restart; once set, loadAsync stops loading and only
	 * redraws.
	 */
	private TrackLoader mLoader = null;
	private boolean mIsBusy = false;
	private boolean mQueueReload = false;
	private boolean mQueueNuke = false;

	public PolylineContainer(final Context activityContext, final GoogleMap googleMap, final MyMapViewWithLoading mapView) {
		mGoogleMap = googleMap;
		mColorMain = activityContext.getResources().getColor(R.color.Red);
		mColorExtra = activityContext.getResources().getColor(R.color.trackOverlayColorOpaque);
		mColorHighlighted = activityContext.getResources().getColor(R.color.track_on_map_highlighted);
	}

	/** A track with its points in path order, each with its path point id and first zoom level. */
	private static class TrackLine {
		final TrackExtended mTrack;
		/**
		 * Parallel lists: index i of mPoints, mPathPointIds and mZlfos describes the same path
		 * point.
		 */
		final List<LatLng> mPoints = new ArrayList<>();
		final List<Long> mPathPointIds = new ArrayList<>();
		final List<Integer> mZlfos = new ArrayList<>();
		/** The points drawn at the current zoom, and their path point ids. */
		final List<LatLng> mDrawnPoints = new ArrayList<>();
		/**
		 * Kept in step with mDrawnPoints, so a segment that was hit maps back to its path point
		 * ids.
		 */
		final List<Long> mDrawnPathPointIds = new ArrayList<>();
		Polyline mPolyline;

		TrackLine(TrackExtended track) {
			mTrack = track;
		}
	}

	/**
	 * Loads the tracks when none are loaded yet, and otherwise only redraws them when the zoom
	 * level changed. A request made during a load leads to a single reload afterwards.
	 */
	public void loadAsync() {
		if (mIsBusy) {
			mQueueReload = true;
		} else if (mLoader == null) {
			mLoader = new TrackLoader();
			mLoader.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.TRACK_LOADER, SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID));
			mIsBusy = true;
		} else if (currentZoom() != mDrawnZoom) {
			draw();
		}
	}

	/** With clearFirst, drops what is drawn and loads the tracks again. */
	public void loadAsync(boolean clearFirst) {
		if (clearFirst) {
			abandonAndRestart();
		} else {
			loadAsync();
		}
	}

	/** While a load is still running, the restart is only flagged and carried out when it ends. */
	public void abandonAndRestart() {
		// The loader is PENDING or RUNNING; onPostExecute sees mQueueNuke, drops the result and
		// starts over.
		if (mLoader != null && mLoader.getStatus() != AsyncTask.Status.FINISHED) {
			mQueueNuke = true;
		} else {
			// clearAll only removes polylines; the old tracks stay in mTrackLines until the new
			// load replaces them.
			clearAll();
			mLoader = null;
			loadAsync();
		}
	}

	/** Removes every track from the map. */
	public void clearAll() {
		for (TrackLine trackLine : mTrackLines.values()) {
			if (trackLine.mPolyline != null) {
				trackLine.mPolyline.remove();
				trackLine.mPolyline = null;
			}
		}
		// Nothing is drawn now, so a later loadAsync with tracks loaded redraws at any zoom.
		mDrawnZoom = -1;
	}

	public void highlightTrack(final long track_id) {
		// Restores the previous highlight first, so at most one track is highlighted.
		removeHighlighting();
		mHighlightedTrackId = track_id;
		// The id is stored in preferences as well as in mHighlightedTrackId; a track that is not
		// drawn yet takes the highlight when draw builds its polyline.
		SP.getDef().edit().putLong("HIGHLIGHTED_TRACK_ID", track_id).apply();
		TrackLine trackLine = mTrackLines.get(track_id);
		if (trackLine != null && trackLine.mPolyline != null) {
			trackLine.mPolyline.setColor(mColorHighlighted);
			trackLine.mPolyline.setZIndex(2f);
		}
	}

	public void removeHighlighting() {
		TrackLine trackLine = mTrackLines.get(mHighlightedTrackId);
		if (trackLine != null && trackLine.mPolyline != null) {
			trackLine.mPolyline.setColor(trackLine.mTrack.getColor());
			// The same colour and z index that draw gives an unhighlighted track: extra tracks at
			// 0 and main ones at 1, both under the highlight at 2.
			trackLine.mPolyline.setZIndex(trackLine.mTrack.isExtraTrack() ? 0f : 1f);
		}
		// Preferences are written only when a highlight existed.
		if (mHighlightedTrackId != 0) {
			mHighlightedTrackId = 0;
			SP.getDef().edit().putLong("HIGHLIGHTED_TRACK_ID", 0).apply();
		}
	}

	/** The first point of the track, or null when it is not loaded. */
	public LatLng getTrackStartLL(long id) {
		TrackLine trackLine = mTrackLines.get(id);
		return trackLine == null || trackLine.mPoints.isEmpty() ? null : trackLine.mPoints.get(0);
	}

	public String getTrackName(long id) {
		TrackLine trackLine = mTrackLines.get(id);
		return trackLine == null ? null : trackLine.mTrack.getName();
	}

	/**
	 * The drawn track segment nearest to ll on the screen, if it is within the tolerance (a
	 * squared distance in pixels): the position snapped onto it and the path points at its ends,
	 * the lower id first. Null when no track is that close.
	 */
	public TrackClickResponse isLocationOnPath(Projection projection, LatLng ll, double toleranceSquaredPx) {
		final Point tap = projection.toScreenLocation(ll);
		TrackLine bestLine = null;
		int bestIndex = -1;
		double bestU = 0;
		// Starting at the tolerance means only a strictly closer segment can win; on a tie, the
		// first one found stays.
		double bestDistance = toleranceSquaredPx;
		for (TrackLine trackLine : mTrackLines.values()) {
			if (trackLine.mPolyline == null || trackLine.mDrawnPoints.size() < 2) {
				continue;
			}
			// Each segment is measured in screen pixels between consecutive drawn points, so hits
			// follow the line as it is shown at this zoom.
			Point a = projection.toScreenLocation(trackLine.mDrawnPoints.get(0));
			for (int i = 1; i < trackLine.mDrawnPoints.size(); i++) {
				Point b = projection.toScreenLocation(trackLine.mDrawnPoints.get(i));
				double px = b.x - a.x;
				double py = b.y - a.y;
				double lengthSquared = px * px + py * py;
				// u is where the tap projects onto the segment. It is clamped to 0..1, so a tap
				// past an end is measured to that end, and a zero-length segment uses its start.
				// Example: a (0,0), b (10,0) and a tap at (4,3) give u 0.4, closest point (4,0)
				// and squared distance 9, which beats a tolerance of 16.
				double u = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((tap.x - a.x) * px + (tap.y - a.y) * py) / lengthSquared));
				double dx = a.x + u * px - tap.x;
				double dy = a.y + u * py - tap.y;
				double distance = dx * dx + dy * dy;
				if (distance < bestDistance) {
					bestDistance = distance;
					bestLine = trackLine;
					bestIndex = i - 1;
					bestU = u;
				}
				a = b;
			}
		}
		if (bestLine == null) {
			return null;
		}
		LatLng start = bestLine.mDrawnPoints.get(bestIndex);
		LatLng end = bestLine.mDrawnPoints.get(bestIndex + 1);
		// The snapped position interpolates latitude and longitude linearly with u between the
		// segment's drawn ends.
		LatLng snapped = new LatLng(start.latitude + bestU * (end.latitude - start.latitude),
				start.longitude + bestU * (end.longitude - start.longitude));
		long id1 = bestLine.mDrawnPathPointIds.get(bestIndex);
		long id2 = bestLine.mDrawnPathPointIds.get(bestIndex + 1);
		// the path points carry no elevation here
		return new TrackClickResponse(bestLine.mPolyline, snapped, 0, bestLine.mTrack, Math.min(id1, id2), Math.max(id1, id2));
	}

	private int currentZoom() {
		CameraPosition cameraPosition = mGoogleMap.getCameraPosition();
		// The zoom is truncated, not rounded, so the level compared with mDrawnZoom changes only
		// at whole numbers; a missing camera position counts as 0.
		return cameraPosition == null ? 0 : (int) cameraPosition.zoom;
	}

	/** Draws each track with the points shown at the current zoom, or none while tracks are off. */
	private void draw() {
		// Old polylines go first. If tracks are switched off, mDrawnZoom stays -1, so each later
		// loadAsync checks the switch again.
		clearAll();
		if (!SP.getDef().getBoolean("FILTER_TRACKS_ON_OFF", true)) {
			return;
		}
		final int zoom = currentZoom();
		for (TrackLine trackLine : mTrackLines.values()) {
			trackLine.mDrawnPoints.clear();
			trackLine.mDrawnPathPointIds.clear();
			// Example: zlfos 0, 15, 12 and 15 at zoom 12 keep points 0, 2 and 3, the last only
			// because it is the track's end.
			for (int i = 0; i < trackLine.mPoints.size(); i++) {
				// the ends of a track show at every zoom
				if (trackLine.mZlfos.get(i) <= zoom || i == 0 || i == trackLine.mPoints.size() - 1) {
					trackLine.mDrawnPoints.add(trackLine.mPoints.get(i));
					trackLine.mDrawnPathPointIds.add(trackLine.mPathPointIds.get(i));
				}
			}
			TrackExtended track = trackLine.mTrack;
			trackLine.mPolyline = mGoogleMap.addPolyline(new PolylineOptions()
					.addAll(trackLine.mDrawnPoints)
					.color(track.getId() == mHighlightedTrackId ? mColorHighlighted : track.getColor())
					.width(track.isExtraTrack() ? WIDTH_EXTRA : WIDTH_MAIN)
					.zIndex(track.getId() == mHighlightedTrackId ? 2f : track.isExtraTrack() ? 0f : 1f)
					.clickable(true));
		}
		mDrawnZoom = zoom;
	}

	private class TrackLoader extends ThreadPoolAsyncTask<Long, Void, Map<Long, TrackLine>> {
		@Override
		protected Map<Long, TrackLine> doInBackground(final Long... selectorIds) {
			Map<Long, TrackLine> trackLines = new LinkedHashMap<>();
			try {
				final SQLiteDatabase db;
				try (ContentProviderClient client = MyApplication.getInstance().getContentResolver()
						.acquireContentProviderClient(Constants.AUTHORITY_MASTER)) {
					db = ((MasterProvider) client.getLocalContentProvider()).getDatabase();
				}
				// Only the first argument is used: the trail id that loadAsync passes.
				try (Cursor c = db.rawQuery(TRACKS_SQL, new String[] {String.valueOf(selectorIds[0])})) {
					while (c.moveToNext()) {
						Track track = new Track().setId(c.getLong(0)).setVersion(c.getLong(1)).setChangeset_id(c.getLong(2))
								.setOwner_id(c.getLong(3)).setName(c.getString(4)).setDescription(c.getString(5))
								.setSwlate6(c.getInt(6)).setSwlone6(c.getInt(7)).setNelate6(c.getInt(8)).setNelone6(c.getInt(9));
						// An ismain of 0 makes an extra track: the extra colour, a dashed line
						// type, the thinner width and the lowest z index.
						boolean isExtraTrack = c.getInt(10) == 0;
						trackLines.put(track.getId(), new TrackLine(new TrackExtended(track, isExtraTrack ? mColorExtra : mColorMain,
								isExtraTrack ? LineType.DASHED : LineType.SOLID, false, isExtraTrack)));
					}
				}
				// the path points of the newest version of each track of the trail, in path order
				MasterHelper.SpecifiedQuery sq = TrackForMapFragmentLoader.constructSpecifiedQueryStatic("", null);
				try (Cursor c = MyApplication.getInstance().getContentResolver().query(sq.uri, null, null, null, null)) {
					if (c != null) {
						int colId = c.getColumnIndexOrThrow("id");
						int colTrackId = c.getColumnIndexOrThrow("track_id");
						int colLate6 = c.getColumnIndexOrThrow("late6");
						int colLone6 = c.getColumnIndexOrThrow("lone6");
						int colZlfo = c.getColumnIndexOrThrow("zlfo");
						while (c.moveToNext()) {
							// Points of tracks that are not in the trail, or whose track row was
							// not loaded, are dropped.
							TrackLine trackLine = trackLines.get(c.getLong(colTrackId));
							if (trackLine != null) {
								// Coordinates are stored as integer millionths of a degree:
								// 47123456 becomes 47.123456.
								trackLine.mPoints.add(new LatLng(c.getInt(colLate6) / 1e6, c.getInt(colLone6) / 1e6));
								trackLine.mPathPointIds.add(c.getLong(colId));
								trackLine.mZlfos.add(c.getInt(colZlfo));
							}
						}
					}
				}
			} catch (SQLException e) {
				// A failure keeps whatever was read before it, so the map may show only some of
				// the tracks or points.
				Log.e("e", "Loading tracks failed: " + e);
			}
			return trackLines;
		}

		@Override
		protected void onPostExecute(Map<Long, TrackLine> trackLines) {
			mIsBusy = false;
			// a restart asked for during the load discards its result
			if (mQueueNuke) {
				mQueueNuke = mQueueReload = false;
				clearAll();
				mLoader = null;
				loadAsync();
				return;
			}
			// The old polylines are removed before their map is replaced, since nothing refers to
			// them afterwards.
			clearAll();
			mTrackLines = trackLines;
			draw();
			if (mQueueReload) {
				mQueueReload = false;
				loadAsync();
			}
		}
	}
}
