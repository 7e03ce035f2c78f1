/*
 * Setters store the new value and call changed, which marks the marker dirty. Once attach has run,
 * changed either refreshes at once on the main looper or hands the marker to the map's
 * refreshLater. Setters whose values feed clustering go through clusteringChanged, which also
 * schedules a clustering when the marker has a cluster group. refresh is the only place that
 * touches the library marker. It first handles removal, then asks the map whether the marker is
 * shown, creates or updates the library marker, switches its visibility with an optional fade, and
 * carries out any waiting info window requests.
 */
package com.androidmapsextensions.impl;

import android.animation.ValueAnimator;
import android.os.Looper;
import android.util.Pair;

import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Optional;
import com.taldatra.app.autocomplete.Attribute;
import com.taldatra.hamp.type.Datatype;

import java.util.ArrayList;
import java.util.SortedSet;

/**
 * A marker of the extended map. It keeps its whole state itself, so it can be built and changed
 * on any thread (the marker loader works in the background), and hands the state to the maps
 * library's marker on the main thread in refresh. The library marker exists only once the marker
 * has been shown; clustering decides when that is.
 */
public class DelegatingMarker implements Marker {

	/**
	 * How long the alpha ramp in fadeIn lasts when a fade-enabled marker goes from hidden to
	 * shown.
	 */
	private static final long FADE_IN_DURATION_MS = 250;

	/**
	 * Decides whether the marker is shown at the current zoom, creates library markers, and keeps
	 * the id index and the info window marker that this marker reports to.
	 */
	private final DelegatingGoogleMap mMap;
	/**
	 * Null until refresh first finds the marker shown, and null again after a removal; getReal and
	 * isInfoWindowShown both allow for that.
	 */
	private com.google.android.gms.maps.model.Marker mReal;
	/**
	 * Until attach sets this, changed only sets the dirty flag and refresh returns at once, so a
	 * marker can be filled in before the map sees it.
	 */
	private boolean mAttached = false;
	/**
	 * Volatile so that a removal marked on another thread is seen by the refresh that removes the
	 * library marker.
	 */
	private volatile boolean mRemoved = false;
	/**
	 * Starts true. refresh clears it before copying the values, so a setter that runs during the
	 * copy sets it again and the next refresh picks the change up.
	 */
	private volatile boolean mDirty = true;
	/**
	 * Info window requests kept for the next refresh. A show waits until the marker is shown; a
	 * hide runs as soon as there is a library marker.
	 */
	private boolean mInfoWindowPending = false;
	private boolean mHideInfoWindowPending = false;
	/**
	 * Written only through setDeclustered, which also refreshes; refresh itself does not read it.
	 */
	private boolean mDeclustered = false;

	private volatile LatLng mPosition;
	private volatile String mTitle;
	private volatile String mSnippet;
	private volatile BitmapDescriptor mIcon;
	/**
	 * Stored and returned only. Neither toRealOptions nor refresh passes it to the library marker,
	 * and setIconDescriptor triggers no refresh.
	 */
	private volatile BitmapDescriptor mIconDescriptor;
	private volatile float mAnchorU;
	private volatile float mAnchorV;
	private volatile float mInfoWindowAnchorU;
	private volatile float mInfoWindowAnchorV;
	private volatile boolean mDraggable;
	private volatile boolean mVisible;
	private volatile boolean mFlat;
	private volatile boolean mClickable;
	private volatile boolean mAnimateFadeInOut;
	private volatile float mRotation;
	private volatile float mAlpha;
	private volatile float mZIndex;

	/**
	 * The fields from here down carry data for the app's clustering, lists and filters. refresh
	 * never copies them onto the library marker.
	 */
	private volatile long mOptionalId;
	private volatile int mIconWidthDp;
	private volatile int mIconHeightDp;
	private volatile long mPositionTime;
	private volatile double mPositionAccuracy;
	private volatile Optional<ArrayList<Long>> mParents;
	private volatile Optional<ArrayList<Long>> mChildren;
	private volatile boolean mIsTown;
	private volatile Datatype mDatatype;
	private volatile SortedSet<Pair<Attribute, Boolean>> mAttributeSet;
	private volatile int mEleme2;
	private volatile int mMainMileagee5;
	/**
	 * Never null after update, which turns a null from the options into absent.
	 */
	private volatile Optional<Float> mMapPriority;
	private volatile long mClusterGroup;

	/**
	 * update runs while the marker is still unattached, so its changed call only marks the marker
	 * dirty and nothing reaches the map yet.
	 */
	DelegatingMarker(DelegatingGoogleMap map, MarkerOptions options) {
		mMap = map;
		update(options);
	}

	/**
	 * Takes every value of the options; an options icon of null keeps the icon the marker has.
	 */
	void update(MarkerOptions o) {
		// Position, title and snippet are taken even when null; only the two icons and the icon
		// size keep their old values.
		mPosition = o.getPosition();
		mTitle = o.getTitle();
		mSnippet = o.getSnippet();
		if (o.getIcon() != null) {
			mIcon = o.getIcon();
		}
		if (o.getIconDescriptor() != null) {
			mIconDescriptor = o.getIconDescriptor();
		}
		mAnchorU = o.getAnchorU();
		mAnchorV = o.getAnchorV();
		mInfoWindowAnchorU = o.getInfoWindowAnchorU();
		mInfoWindowAnchorV = o.getInfoWindowAnchorV();
		mDraggable = o.isDraggable();
		mVisible = o.isVisible();
		mFlat = o.isFlat();
		mClickable = o.isClickable();
		mAnimateFadeInOut = o.isAnimateFadeInOut();
		mRotation = o.getRotation();
		mAlpha = o.getAlpha();
		mZIndex = o.getZIndex();
		mOptionalId = o.getOptionalId();
		// The stored size is kept only when the options give 0 for both width and height. A single
		// nonzero value replaces both: width 32 with height 0 stores 32 and 0.
		if (o.getIconWidthDp() != 0 || o.getIconHeightDp() != 0) {
			mIconWidthDp = o.getIconWidthDp();
			mIconHeightDp = o.getIconHeightDp();
		}
		mPositionTime = o.getPositionTime();
		mPositionAccuracy = o.getPositionAccuracy();
		// A null Optional from the options becomes absent, so getParents and getChildren never
		// return null.
		mParents = o.getParents() != null ? o.getParents() : Optional.<ArrayList<Long>>absent();
		mChildren = o.getChildren() != null ? o.getChildren() : Optional.<ArrayList<Long>>absent();
		mIsTown = o.getIsTown();
		mDatatype = o.getDatatype();
		mAttributeSet = o.getAttributeSet();
		mEleme2 = o.getEleme2();
		mMainMileagee5 = o.getMainMileagee5();
		mMapPriority = o.getMapPriority() != null ? o.getMapPriority() : Optional.<Float>absent();
		mClusterGroup = o.getClusterGroup();
		// A single changed call covers the whole batch. update schedules no clustering itself,
		// even when the position changes.
		changed();
	}

	/**
	 * From now on, changes reach the map. This changed call gives the marker its first refresh, or
	 * queues one from a worker thread.
	 */
	void attach() {
		mAttached = true;
		changed();
	}

	/**
	 * Clearing the waiting show makes isInfoWindowPending report false. The next refresh takes the
	 * library marker off the map.
	 */
	void markRemoved() {
		mRemoved = true;
		mInfoWindowPending = false;
		changed();
	}

	boolean isRemoved() {
		return mRemoved;
	}

	boolean isDeclustered() {
		return mDeclustered;
	}

	void setDeclustered(boolean declustered) {
		mDeclustered = declustered;
		changed();
	}

	boolean isClickable() {
		return mClickable;
	}

	/**
	 * Null for a marker that has never been shown or has been removed.
	 */
	com.google.android.gms.maps.model.Marker getReal() {
		return mReal;
	}

	/**
	 * The library marker was dragged; its position becomes the marker's.
	 */
	void positionFromReal() {
		// Does nothing without a library marker. It calls no changed, so no refresh or
		// reclustering follows the drag.
		if (mReal != null) {
			mPosition = mReal.getPosition();
		}
	}

	/**
	 * Hands the change on: at once on the main thread, else through the map's refresher. A
	 * change that moves the marker for clustering also asks for a new clustering.
	 */
	private void changed() {
		// Set even while unattached. refresh only checks the flag for an existing library marker,
		// because a new one is built from all the current values.
		mDirty = true;
		if (!mAttached) {
			return;
		}
		// Only code on the main looper refreshes directly; any other thread leaves the refresh to
		// the map.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			refresh();
		} else {
			mMap.refreshLater(this);
		}
	}

	/**
	 * A cluster group of -1 only refreshes. Any other group, once attached, also schedules a
	 * clustering after the refresh.
	 */
	private void clusteringChanged() {
		changed();
		if (mAttached && mClusterGroup != -1) {
			mMap.scheduleClustering(false);
		}
	}

	@Override
	public void refresh() {
		if (!mAttached) {
			return;
		}
		// A removed marker first has its library marker forgotten by the map, then removed from
		// the map. It never gets a new one, because every later call returns here.
		if (mRemoved) {
			if (mReal != null) {
				mMap.forgetReal(mReal);
				mReal.remove();
				mReal = null;
			}
			return;
		}
		// Asked on every refresh, so visibility follows zoom and clustering even when no value is
		// dirty.
		boolean show = mMap.isShownAtCurrentZoom(this);
		if (mReal == null) {
			// A marker that was never shown gets no library marker at all.
			if (!show) {
				return;
			}
			mDirty = false;
			// The new marker starts hidden. wasShown below is then false, and a marker shown on
			// its first refresh fades in when fading is enabled.
			mReal = mMap.createReal(this, toRealOptions().visible(false));
		} else if (mDirty) {
			mDirty = false;
			mReal.setPosition(mPosition);
			mReal.setTitle(mTitle);
			mReal.setSnippet(mSnippet);
			// A null icon leaves the library marker with the icon it already has.
			if (mIcon != null) {
				mReal.setIcon(mIcon);
			}
			mReal.setAnchor(mAnchorU, mAnchorV);
			mReal.setInfoWindowAnchor(mInfoWindowAnchorU, mInfoWindowAnchorV);
			mReal.setDraggable(mDraggable);
			mReal.setFlat(mFlat);
			mReal.setRotation(mRotation);
			mReal.setAlpha(mAlpha);
			mReal.setZIndex(mZIndex);
		}
		// Read before setVisible so that a switch from hidden to shown can be detected.
		boolean wasShown = mReal.isVisible();
		mReal.setVisible(show);
		if (show && !wasShown && mAnimateFadeInOut) {
			fadeIn();
		}
		// A waiting hide runs whether or not the marker is shown. A waiting show stays waiting
		// until a refresh finds show true.
		if (mHideInfoWindowPending) {
			mHideInfoWindowPending = false;
			mReal.hideInfoWindow();
		}
		if (show && mInfoWindowPending) {
			mInfoWindowPending = false;
			mReal.showInfoWindow();
		}
	}

	/**
	 * Only display values are carried here; visibility is left to the caller, and a null icon is
	 * left out.
	 */
	private com.google.android.gms.maps.model.MarkerOptions toRealOptions() {
		com.google.android.gms.maps.model.MarkerOptions o = new com.google.android.gms.maps.model.MarkerOptions()
				.position(mPosition)
				.title(mTitle)
				.snippet(mSnippet)
				.anchor(mAnchorU, mAnchorV)
				.infoWindowAnchor(mInfoWindowAnchorU, mInfoWindowAnchorV)
				.draggable(mDraggable)
				.flat(mFlat)
				.rotation(mRotation)
				.alpha(mAlpha)
				.zIndex(mZIndex);
		if (mIcon != null) {
			o.icon(mIcon);
		}
		return o;
	}

	private void fadeIn() {
		// The marker is captured so that updates stop once mReal is removed or replaced.
		final com.google.android.gms.maps.model.Marker real = mReal;
		// Ramps from 0 up to the marker's own alpha. An alpha of 0.8 goes from 0 to 0.8 over 250
		// ms rather than to full opacity.
		ValueAnimator animator = ValueAnimator.ofFloat(0.0f, mAlpha);
		animator.setDuration(FADE_IN_DURATION_MS);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (mReal == real) {
					real.setAlpha((Float) animation.getAnimatedValue());
				}
			}
		});
		animator.start();
	}

	@Override
	public long getOptionalId() {
		return mOptionalId;
	}

	@Override
	public void setOptionalId(long optionalId) {
		// The old id goes to the map's reindex so it can move the index entry before any
		// clustering is scheduled.
		long old = mOptionalId;
		mOptionalId = optionalId;
		mMap.reindex(this, old);
		clusteringChanged();
	}

	@Override
	public LatLng getPosition() {
		return mPosition;
	}

	@Override
	public void setPosition(LatLng position) {
		mPosition = position;
		clusteringChanged();
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	@Override
	public void setTitle(String title) {
		mTitle = title;
		changed();
	}

	@Override
	public String getSnippet() {
		return mSnippet;
	}

	@Override
	public void setSnippet(String snippet) {
		mSnippet = snippet;
		changed();
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	@Override
	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
		changed();
	}

	public BitmapDescriptor getIconDescriptor() {
		return mIconDescriptor;
	}

	/**
	 * Only the field changes; no refresh or clustering follows.
	 */
	@Override
	public void setIconDescriptor(BitmapDescriptor iconDescriptor) {
		mIconDescriptor = iconDescriptor;
	}

	@Override
	public int getIconWidthDp() {
		return mIconWidthDp;
	}

	/**
	 * Icon size feeds clustering, so a change reclusters as well as refreshes.
	 */
	@Override
	public void setIconWidthDp(int iconWidthDp) {
		mIconWidthDp = iconWidthDp;
		clusteringChanged();
	}

	@Override
	public int getIconHeightDp() {
		return mIconHeightDp;
	}

	@Override
	public void setIconHeightDp(int iconHeightDp) {
		mIconHeightDp = iconHeightDp;
		clusteringChanged();
	}

	@Override
	public float getAnchorU() {
		return mAnchorU;
	}

	@Override
	public float getAnchorV() {
		return mAnchorV;
	}

	/**
	 * Only the info window anchor has a setter; the icon anchor changes only through update.
	 */
	@Override
	public void setInfoWindowAnchor(float u, float v) {
		mInfoWindowAnchorU = u;
		mInfoWindowAnchorV = v;
		changed();
	}

	@Override
	public float getRotation() {
		return mRotation;
	}

	@Override
	public void setRotation(float rotation) {
		mRotation = rotation;
		changed();
	}

	@Override
	public long getPositionTime() {
		return mPositionTime;
	}

	@Override
	public double getPositionAccuracy() {
		return mPositionAccuracy;
	}

	@Override
	public boolean isVisible() {
		return mVisible;
	}

	/**
	 * Each call schedules its own clustering when the marker is attached and grouped.
	 */
	@Override
	public void setVisible(boolean visible) {
		mVisible = visible;
		clusteringChanged();
	}

	/**
	 * Visibility change of a bulk change, which clusters once for all markers.
	 */
	void setVisibleNoClustering(boolean visible) {
		mVisible = visible;
		changed();
	}

	public long getClusterGroup() {
		return mClusterGroup;
	}

	public Optional<Float> getMapPriority() {
		return mMapPriority;
	}

	/**
	 * Priority feeds clustering, so a change reclusters as well.
	 */
	public void setMapPriority(Optional<Float> mapPriority) {
		mMapPriority = mapPriority;
		clusteringChanged();
	}

	public boolean isTown() {
		return mIsTown;
	}

	public Optional<ArrayList<Long>> getParents() {
		return mParents;
	}

	public Optional<ArrayList<Long>> getChildren() {
		return mChildren;
	}

	public Datatype getDatatype() {
		return mDatatype;
	}

	public SortedSet<Pair<Attribute, Boolean>> getAttributeSet() {
		return mAttributeSet;
	}

	public int getEleme2() {
		return mEleme2;
	}

	public int getMainMileagee5() {
		return mMainMileagee5;
	}

	@Override
	public Pair<Integer, Integer> getMinMaxZoomRendered() {
		return mMap.minMaxZoomRendered(this);
	}

	/**
	 * Opens the info window now if the marker is shown, else as soon as clustering shows it.
	 */
	@Override
	public void showInfoWindow() {
		mMap.setInfoWindowMarker(this);
		mHideInfoWindowPending = false;
		mInfoWindowPending = true;
		changed();
	}

	@Override
	public void hideInfoWindow() {
		mInfoWindowPending = false;
		mMap.clearInfoWindowMarker(this);
		mHideInfoWindowPending = true;
		changed();
	}

	boolean isInfoWindowPending() {
		return mInfoWindowPending;
	}

	@Override
	public boolean isInfoWindowShown() {
		// False when the marker has no library marker, whatever is waiting.
		return mReal != null && mReal.isInfoWindowShown();
	}

	@Override
	public void remove() {
		// Removal goes through the map. This method sets no flag on the marker itself.
		mMap.removeDelegate(this);
	}
}
