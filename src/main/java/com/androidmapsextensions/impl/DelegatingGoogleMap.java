/*
 * Implements the extended map over the library map. It keeps its own DelegatingMarkers, indexed by
 * optional id and by library marker, and decides for each one whether it shows at the current
 * zoom. Adding, updating, removing or re-filtering markers calls scheduleClustering, which posts
 * one merged request to the main thread. startClustering then runs a ClusteringTask on a
 * background pool over a snapshot of the markers. clusteringDone installs the per-group zoom
 * ranges and refreshes every marker. Camera changes refresh markers only when the scaled integer
 * zoom changes.
 */
package com.androidmapsextensions.impl;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LongSparseArray;
import android.util.Pair;
import android.view.View;

import com.androidmapsextensions.Circle;
import com.androidmapsextensions.CircleOptions;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.Polyline;
import com.androidmapsextensions.TileOverlay;
import com.androidmapsextensions.TileOverlayOptions;
import com.androidmapsextensions.clusterer.TaldaTraClusterer;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.SP;
import com.taldatra.hamp.type.Datatype;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The extended map over the maps library's map. Markers are DelegatingMarkers; whenever the set
 * of markers or their clustering data changes, TaldaTraClusterer works out each cluster group's
 * zoom ranges in the background (one run at a time), RenderingOrder keeps the result on disk for
 * a quick start next time, and every marker is then shown only inside its range. Library markers
 * are touched on the main thread only; changes from other threads go through the
 * MarkerRefresher.
 */
public class DelegatingGoogleMap implements GoogleMap {

	private final com.google.android.gms.maps.GoogleMap mReal;
	/**
	 * Moves clustering starts and full refreshes onto the main thread, where library markers may
	 * be touched.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final MarkerRefresher mRefresher = new MarkerRefresher();

	// Guarded by itself, together with mById.
	private final Set<DelegatingMarker> mMarkers = new LinkedHashSet<>();
	/**
	 * One marker per id: a marker added under an id already present takes over the entry, and the
	 * older one is then reachable only through mMarkers.
	 */
	private final Map<Long, DelegatingMarker> mById = new HashMap<>();
	// Main thread only.
	private final Map<com.google.android.gms.maps.model.Marker, DelegatingMarker> mByReal = new HashMap<>();
	/**
	 * getTileOverlays hands out copies, so only addTileOverlay and the remove callbacks change
	 * this list.
	 */
	private final List<TileOverlay> mTileOverlays = new ArrayList<>();

	/**
	 * For each cluster group, a pair of maps from optional id to the minimum (first) and exclusive
	 * maximum (second) scaled zoom at which that marker shows. It is replaced whole rather than
	 * edited, so readers on any thread see either the old result or the new one.
	 */
	private volatile LongSparseArray<Pair<LongSparseArray<Integer>, LongSparseArray<Integer>>> mRenderingOrder =
			new LongSparseArray<>();
	/**
	 * Set on the first clustering start, so the disk copy is read at most once per map.
	 */
	private boolean mRenderingOrderFromDisk = false;
	private volatile boolean mClusteringEnabled = true;
	/**
	 * Starts at MIN_VALUE so the first cameraChanged always refreshes, whatever the zoom.
	 */
	private int mRenderedZoom = Integer.MIN_VALUE;
	/**
	 * The run whose result will be used; a run that has been replaced finds it no longer matches
	 * and is ignored.
	 */
	private ClusteringTask mClusteringTask = null;
	/**
	 * Set when a non-interrupting request arrives during a run; exactly one extra run follows,
	 * however many such requests came in.
	 */
	private boolean mClusteringRerun = false;
	private boolean mClusteringInterrupt = false;
	/**
	 * True while a request is posted but not yet run, so repeated calls from any thread post only
	 * once.
	 */
	private final AtomicBoolean mClusteringPosted = new AtomicBoolean(false);
	private volatile DelegatingMarker mInfoWindowMarker = null;

	private OnMarkerClickListener mOnMarkerClickListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private OnMarkerDragListener mOnMarkerDragListener;
	private OnCameraChangeListener mOnCameraChangeListener;
	private InfoWindowAdapter mInfoWindowAdapter;

	public DelegatingGoogleMap(com.google.android.gms.maps.GoogleMap real) {
		mReal = real;
		real.setOnCameraChangeListener(new com.google.android.gms.maps.GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				// Markers are shown or hidden for the new zoom before the app's listener runs.
				cameraChanged();
				if (mOnCameraChangeListener != null) {
					mOnCameraChangeListener.onCameraChange(position);
				}
			}
		});
		real.setOnMarkerClickListener(new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
				DelegatingMarker dm = mByReal.get(marker);
				// Taps on markers added straight to the library map, or on non-clickable ones, are
				// reported as handled, so the library neither opens an info window nor moves the
				// camera.
				if (dm == null || !dm.isClickable()) {
					return true;
				}
				return mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(dm);
			}
		});
		real.setOnInfoWindowClickListener(new com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
				DelegatingMarker dm = mByReal.get(marker);
				if (dm != null && mOnInfoWindowClickListener != null) {
					mOnInfoWindowClickListener.onInfoWindowClick(dm);
				}
			}
		});
		real.setOnMarkerDragListener(new com.google.android.gms.maps.GoogleMap.OnMarkerDragListener() {
			@Override
			public void onMarkerDragStart(com.google.android.gms.maps.model.Marker marker) {
				DelegatingMarker dm = dragged(marker);
				if (dm != null && mOnMarkerDragListener != null) {
					mOnMarkerDragListener.onMarkerDragStart(dm);
				}
			}

			@Override
			public void onMarkerDrag(com.google.android.gms.maps.model.Marker marker) {
				DelegatingMarker dm = dragged(marker);
				if (dm != null && mOnMarkerDragListener != null) {
					mOnMarkerDragListener.onMarkerDrag(dm);
				}
			}

			@Override
			public void onMarkerDragEnd(com.google.android.gms.maps.model.Marker marker) {
				DelegatingMarker dm = dragged(marker);
				if (dm != null && mOnMarkerDragListener != null) {
					mOnMarkerDragListener.onMarkerDragEnd(dm);
				}
			}
		});
		real.setInfoWindowAdapter(new com.google.android.gms.maps.GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
				DelegatingMarker dm = mByReal.get(marker);
				// A null here makes the library fall back to getInfoContents, and from there to
				// its default window.
				return dm != null && mInfoWindowAdapter != null ? mInfoWindowAdapter.getInfoWindow(dm) : null;
			}

			@Override
			public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
				DelegatingMarker dm = mByReal.get(marker);
				return dm != null && mInfoWindowAdapter != null ? mInfoWindowAdapter.getInfoContents(dm) : null;
			}
		});
	}

	/**
	 * Copies the dragged library position into the DelegatingMarker before any drag listener reads
	 * it.
	 */
	private DelegatingMarker dragged(com.google.android.gms.maps.model.Marker marker) {
		DelegatingMarker dm = mByReal.get(marker);
		if (dm != null) {
			dm.positionFromReal();
		}
		return dm;
	}

	@Override
	public com.google.android.gms.maps.GoogleMap getReal() {
		return mReal;
	}

	// ---- markers ----

	private DelegatingMarker addInternal(MarkerOptions options) {
		DelegatingMarker dm = new DelegatingMarker(this, options);
		applyPointIcon(dm, options);
		// The set and the id map change together under one lock, so snapshots and id lookups never
		// see a marker in one but not the other.
		synchronized (mMarkers) {
			mMarkers.add(dm);
			mById.put(dm.getOptionalId(), dm);
		}
		dm.attach();
		return dm;
	}

	/**
	 * A point marker given without an icon gets the icon, and the map priority, of its attributes
	 * under the active filter.
	 */
	private static void applyPointIcon(DelegatingMarker dm, MarkerOptions options) {
		// A POINT marker with no icon that is not a town gets an attribute icon; the same marker
		// given an icon, or marked as a town, keeps what it has.
		if (options.getIcon() == null && options.getDatatype() == Datatype.POINT && !options.getIsTown()) {
			// Uses the filter stored in preferences at this moment; bulkRefreshIconsWithFilter
			// reapplies icons after the filter changes.
			Attributes.getInstance().setIconAndMapPriority(dm, SP.getDef().getCustomAttributeFilters().getActiveSet());
		}
	}

	/**
	 * Used for single removals; bulk removals call removeInternal directly and cluster once at the
	 * end.
	 */
	void removeDelegate(DelegatingMarker dm) {
		removeInternal(dm);
		scheduleClustering(false);
	}

	private void removeInternal(DelegatingMarker dm) {
		synchronized (mMarkers) {
			mMarkers.remove(dm);
			// Drops the id entry only if it still points at this marker, so removing an older
			// marker that shared the id leaves the newer one findable.
			if (mById.get(dm.getOptionalId()) == dm) {
				mById.remove(dm.getOptionalId());
			}
		}
		if (mInfoWindowMarker == dm) {
			mInfoWindowMarker = null;
		}
		dm.markRemoved();
	}

	/**
	 * Called with the previous id after dm's id has changed. The old entry is dropped only if it
	 * belonged to dm, and a new entry is added only while dm is still on the map.
	 */
	void reindex(DelegatingMarker dm, long oldId) {
		synchronized (mMarkers) {
			if (mById.get(oldId) == dm) {
				mById.remove(oldId);
			}
			if (mMarkers.contains(dm)) {
				mById.put(dm.getOptionalId(), dm);
			}
		}
	}

	/**
	 * Copied under the lock, so callers can loop over it while other threads add or remove
	 * markers.
	 */
	private List<DelegatingMarker> snapshot() {
		synchronized (mMarkers) {
			return new ArrayList<>(mMarkers);
		}
	}

	@Override
	public Marker addMarker(MarkerOptions options) {
		DelegatingMarker dm = addInternal(options);
		// Group -1 never clusters, so adding such a marker needs no run.
		if (dm.getClusterGroup() != -1) {
			scheduleClustering(false);
		}
		return dm;
	}

	@Override
	public List<Marker> bulkAddMarker(List<MarkerOptions> options) {
		return bulkAddRemoveUpdateMarker(options, new ArrayList<Marker>(), new ArrayList<MarkerOptions>(), false);
	}

	@Override
	public List<Marker> bulkAddRemoveUpdateMarker(List<MarkerOptions> markerOptionsToAdd, List<Marker> markersToRemove,
			Collection<MarkerOptions> markersToUpdate, boolean interruptIfClustering) {
		// Removals come first, so an update whose id belonged to a removed marker finds nothing
		// and changes nothing.
		for (Marker marker : markersToRemove) {
			if (marker instanceof DelegatingMarker) {
				removeInternal((DelegatingMarker) marker);
			}
		}
		for (MarkerOptions options : markersToUpdate) {
			DelegatingMarker dm;
			synchronized (mMarkers) {
				dm = mById.get(options.getOptionalId());
			}
			// Options whose id is not on the map are ignored rather than added.
			if (dm != null) {
				dm.update(options);
				// Re-applied after the update, so an update with no icon gives a point marker its
				// attribute icon again.
				applyPointIcon(dm, options);
			}
		}
		List<Marker> added = new ArrayList<>(markerOptionsToAdd.size());
		for (MarkerOptions options : markerOptionsToAdd) {
			added.add(addInternal(options));
		}
		scheduleClustering(interruptIfClustering);
		return added;
	}

	@Override
	public void bulkRemoveMarker(List<Marker> markers) {
		bulkAddRemoveUpdateMarker(new ArrayList<MarkerOptions>(), markers, new ArrayList<MarkerOptions>(), false);
	}

	@Override
	public void bulkChangeVisibility(Collection<Long> toShow, Collection<Long> toHide) {
		changeVisibility(toShow, true);
		changeVisibility(toHide, false);
		// Always interrupting: a run started on the old visibility is dropped and a fresh one
		// begins.
		scheduleClustering(true);
	}

	private void changeVisibility(Collection<Long> ids, boolean visible) {
		for (Long id : ids) {
			DelegatingMarker dm;
			synchronized (mMarkers) {
				dm = mById.get(id);
			}
			if (dm != null) {
				dm.setVisibleNoClustering(visible);
			}
		}
	}

	@Override
	public void bulkRefreshIconsWithFilter(Collection<Integer> tagList) {
		for (DelegatingMarker dm : snapshot()) {
			if (dm.getDatatype() == Datatype.POINT && !dm.isTown()) {
				Attributes.getInstance().setIconAndMapPriority(dm, tagList);
			}
		}
		// Interrupts any running clustering and starts over with the new icons and priorities.
		scheduleClustering(true);
	}

	@Override
	public void removeMarker(long optionalId) {
		DelegatingMarker dm;
		synchronized (mMarkers) {
			dm = mById.get(optionalId);
		}
		if (dm != null) {
			removeDelegate(dm);
		}
	}

	// ---- info window ----

	void setInfoWindowMarker(DelegatingMarker dm) {
		mInfoWindowMarker = dm;
	}

	void clearInfoWindowMarker(DelegatingMarker dm) {
		if (mInfoWindowMarker == dm) {
			mInfoWindowMarker = null;
		}
	}

	@Override
	public Marker getMarkerShowingInfoWindowOrPendingShow() {
		// mByReal is main-thread only, so this must be called on the main thread; a window the
		// library already shows wins over a pending one.
		for (Map.Entry<com.google.android.gms.maps.model.Marker, DelegatingMarker> e : mByReal.entrySet()) {
			if (e.getKey().isInfoWindowShown()) {
				return e.getValue();
			}
		}
		DelegatingMarker pending = mInfoWindowMarker;
		// A pending marker counts only while it is still on the map and still waiting to show.
		return pending != null && !pending.isRemoved() && pending.isInfoWindowPending() ? pending : null;
	}

	// ---- showing on the library map (main thread) ----

	com.google.android.gms.maps.model.Marker createReal(DelegatingMarker dm,
			com.google.android.gms.maps.model.MarkerOptions options) {
		com.google.android.gms.maps.model.Marker real = mReal.addMarker(options);
		mByReal.put(real, dm);
		return real;
	}

	void forgetReal(com.google.android.gms.maps.model.Marker real) {
		mByReal.remove(real);
	}

	void refreshLater(DelegatingMarker dm) {
		mRefresher.refresh(dm);
	}

	private int currentZoom() {
		// Zoom is scaled to an int by truncation: zoom 12.37 with a multiple of 10 gives 123.
		return (int) (mReal.getCameraPosition().zoom * TaldaTraClusterer.ZOOM_INT_MULTIPLE);
	}

	/**
	 * Whether the marker shows at the current zoom: it must be visible and, unless clustering is
	 * off for it, inside its group's zoom range. A group not clustered yet shows all its markers;
	 * a marker the clustering left out does not show.
	 */
	boolean isShownAtCurrentZoom(DelegatingMarker dm) {
		if (dm.isRemoved() || !dm.isVisible()) {
			return false;
		}
		if (!mClusteringEnabled || dm.isDeclustered() || dm.getClusterGroup() == -1) {
			return true;
		}
		Pair<LongSparseArray<Integer>, LongSparseArray<Integer>> order = mRenderingOrder.get(dm.getClusterGroup());
		if (order == null || order.first == null || order.second == null) {
			return true;
		}
		Integer min = order.first.get(dm.getOptionalId());
		Integer max = order.second.get(dm.getOptionalId());
		if (min == null || max == null) {
			return false;
		}
		int zoom = currentZoom();
		// The maximum is exclusive: with a range of 100 to 120, scaled zoom 119 shows the marker
		// and 120 hides it, so the next range can start at 120 without overlap.
		return min <= zoom && zoom < max;
	}

	/**
	 * Null both when the group has no result yet and when the marker was left out of it.
	 */
	Pair<Integer, Integer> minMaxZoomRendered(DelegatingMarker dm) {
		Pair<LongSparseArray<Integer>, LongSparseArray<Integer>> order = mRenderingOrder.get(dm.getClusterGroup());
		if (order == null || order.first == null || order.second == null) {
			return null;
		}
		Integer min = order.first.get(dm.getOptionalId());
		Integer max = order.second.get(dm.getOptionalId());
		return min == null || max == null ? null : new Pair<>(min, max);
	}

	private void refreshAll() {
		for (DelegatingMarker dm : snapshot()) {
			dm.refresh();
		}
	}

	@Override
	public void cameraChanged() {
		int zoom = currentZoom();
		// Refreshing every marker is skipped while the scaled zoom stays the same, such as when
		// the map is only panned.
		if (zoom != mRenderedZoom) {
			mRenderedZoom = zoom;
			refreshAll();
		}
	}

	@Override
	public void clusterify(boolean enabled) {
		// A volatile write, so the main-thread refresh posted next sees it; posting lets this be
		// called from any thread.
		mClusteringEnabled = enabled;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				refreshAll();
			}
		});
	}

	@Override
	public void declusterify(Marker marker) {
		// Markers from elsewhere are ignored; the mark is cleared by the next finished clustering.
		if (marker instanceof DelegatingMarker) {
			((DelegatingMarker) marker).setDeclustered(true);
		}
	}

	// ---- clustering ----

	/**
	 * Asks for a clustering run on the main thread; requests made before it starts are merged.
	 * A run already going is either let finish and run again (interrupt false) or dropped.
	 */
	void scheduleClustering(boolean interrupt) {
		if (interrupt) {
			// The flag stays set until the posted run reads it, so one interrupting request makes
			// the whole merged run interrupt.
			mClusteringInterrupt = true;
		}
		if (mClusteringPosted.compareAndSet(false, true)) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Cleared before starting, so a request arriving from here on posts a new run.
					mClusteringPosted.set(false);
					boolean interruptRun = mClusteringInterrupt;
					mClusteringInterrupt = false;
					startClustering(interruptRun);
				}
			});
		}
	}

	private void startClustering(boolean interrupt) {
		if (mClusteringTask != null) {
			if (!interrupt) {
				// Lets the current run finish; clusteringDone then starts one more run with the
				// latest markers.
				mClusteringRerun = true;
				return;
			}
			// cancel(false) does not stop the background thread; the result goes to onCancelled,
			// where clusteringDone ignores it because the task is replaced below.
			mClusteringTask.cancel(false);
		}
		// Markers changed after this snapshot wait for the next run.
		List<DelegatingMarker> markers = snapshot();
		if (!mRenderingOrderFromDisk) {
			// The first time, the order kept for the nearest number of markers stands in until
			// this run is done.
			mRenderingOrderFromDisk = true;
			int size = 0;
			for (DelegatingMarker dm : markers) {
				// Counts only markers the clustering would show: 40 visible and 10 hidden markers
				// outside group -1 count as 40.
				if (dm.isVisible() && dm.getClusterGroup() != -1) {
					size++;
				}
			}
			mRenderingOrder = RenderingOrder.readFromDiskClosestSize(size);
			// Refreshes at once so markers follow the disk ranges; without them, every marker of a
			// group would show until the run ends.
			refreshAll();
		}
		mClusteringTask = new ClusteringTask(markers);
		mClusteringTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void clusteringDone(ClusteringTask task,
			LongSparseArray<Pair<LongSparseArray<Integer>, LongSparseArray<Integer>>> result) {
		// A result from a run that was replaced is dropped without touching any state.
		if (task != mClusteringTask) {
			return;
		}
		mClusteringTask = null;
		// Null, meaning some group yielded no order or the run was cancelled, keeps the previous
		// ranges in place.
		if (result != null) {
			mRenderingOrder = result;
			for (DelegatingMarker dm : snapshot()) {
				// The new ranges override single-marker exceptions made by declusterify.
				if (dm.isDeclustered()) {
					dm.setDeclustered(false);
				}
			}
			refreshAll();
		}
		// The rerun starts only after the result is installed, so the map shows the finished
		// ranges while it works on the newer markers.
		if (mClusteringRerun) {
			mClusteringRerun = false;
			startClustering(false);
		}
	}

	/**
	 * Clusters every group of a snapshot of the markers, then keeps the result on disk.
	 */
	private class ClusteringTask extends AsyncTask<Void, Void, LongSparseArray<Pair<LongSparseArray<Integer>, LongSparseArray<Integer>>>> {

		private final List<DelegatingMarker> mSnapshot;

		ClusteringTask(List<DelegatingMarker> snapshot) {
			mSnapshot = snapshot;
		}

		@Override
		protected LongSparseArray<Pair<LongSparseArray<Integer>, LongSparseArray<Integer>>> doInBackground(Void... params) {
			Set<Long> groups = new TreeSet<>();
			for (DelegatingMarker dm : mSnapshot) {
				groups.add(dm.getClusterGroup());
			}
			LongSparseArray<Pair<LongSparseArray<Integer>, LongSparseArray<Integer>>> result = new LongSparseArray<>();
			for (long group : groups) {
				Pair<LongSparseArray<Integer>, LongSparseArray<Integer>> order =
						new TaldaTraClusterer(mSnapshot, group).computeRenderingOrder(this);
				if (order == null) {
					// One group failing drops the whole result, so ranges from two different runs
					// are never mixed.
					return null;
				}
				result.put(group, order);
			}
			// Saved from the background thread, and only for complete results.
			RenderingOrder.persistToDisk(result, mSnapshot);
			return result;
		}

		@Override
		protected void onPostExecute(LongSparseArray<Pair<LongSparseArray<Integer>, LongSparseArray<Integer>>> result) {
			clusteringDone(this, result);
		}

		@Override
		protected void onCancelled(LongSparseArray<Pair<LongSparseArray<Integer>, LongSparseArray<Integer>>> result) {
			clusteringDone(this, null);
		}
	}

	// ---- shapes ----

	@Override
	public Circle addCircle(CircleOptions options) {
		return new Circle(mReal.addCircle(options.getReal()));
	}

	@Override
	public Polyline addPolyline(PolylineOptions options) {
		return new Polyline(mReal.addPolyline(options));
	}

	@Override
	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		// An array, so the remove callback, created before the overlay exists, can still reach it
		// once it is assigned.
		final TileOverlay[] added = new TileOverlay[1];
		added[0] = new TileOverlay(mReal.addTileOverlay(options.getReal()), new Runnable() {
			@Override
			public void run() {
				mTileOverlays.remove(added[0]);
			}
		});
		mTileOverlays.add(added[0]);
		return added[0];
	}

	@Override
	public List<TileOverlay> getTileOverlays() {
		// A copy, so overlays can be removed while looping over the returned list.
		return new ArrayList<>(mTileOverlays);
	}

	// ---- camera and settings, handed on ----

	@Override
	public CameraPosition getCameraPosition() {
		return mReal.getCameraPosition();
	}

	@Override
	public Projection getProjection() {
		return mReal.getProjection();
	}

	@Override
	public UiSettings getUiSettings() {
		return mReal.getUiSettings();
	}

	@Override
	public void moveCamera(CameraUpdate update) {
		mReal.moveCamera(update);
	}

	@Override
	public void animateCamera(CameraUpdate update) {
		mReal.animateCamera(update);
	}

	@Override
	public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
		mReal.animateCamera(update, callback == null ? null : new com.google.android.gms.maps.GoogleMap.CancelableCallback() {
			@Override
			public void onFinish() {
				callback.onFinish();
			}

			@Override
			public void onCancel() {
				callback.onCancel();
			}
		});
	}

	@Override
	public int getMapType() {
		return mReal.getMapType();
	}

	@Override
	public void setMapType(int type) {
		mReal.setMapType(type);
	}

	@Override
	public void setMyLocationEnabled(boolean enabled) {
		mReal.setMyLocationEnabled(enabled);
	}

	@Override
	public void setOnMapClickListener(final OnMapClickListener listener) {
		mReal.setOnMapClickListener(listener == null ? null : new com.google.android.gms.maps.GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				listener.onMapClick(point);
			}
		});
	}

	@Override
	public void setOnMapLongClickListener(final OnMapLongClickListener listener) {
		mReal.setOnMapLongClickListener(listener == null ? null : new com.google.android.gms.maps.GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng point) {
				listener.onMapLongClick(point);
			}
		});
	}

	@Override
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		// Kept here rather than on the library map, because the library listener set in the
		// constructor reads it on every tap.
		mOnMarkerClickListener = listener;
	}

	@Override
	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	@Override
	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		mOnMarkerDragListener = listener;
	}

	@Override
	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	@Override
	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}
}
