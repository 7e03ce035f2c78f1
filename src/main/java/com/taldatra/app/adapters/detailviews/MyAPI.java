/*
 * Connects a map view and a bottom-sheet view pager, both held as references from the API
 * superclass, and checks each reference for null before every use so calls quietly do nothing once
 * a view is gone. Selecting a detail records its id and type in default preferences, with the
 * version reset to 0. The methods switch action mode on and off, route screen transitions and
 * version requests to the pager and the camera, reload pages, and adjust page heights for the
 * keyboard. saveState and resumeState share preference keys: resumeState restores what saveState
 * last wrote, or falls back to defaults.
 */
package com.taldatra.app.adapters.detailviews;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.util.SparseArray;
import android.view.View;

import co.com.zenretia.custombottomsheetbehavior.lib.behaviors.BottomSheetBehaviorGoogleMapsLike;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.BottomSheetPage;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.API;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.BottomSheetPagerAdapterWithLoading;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.BottomSheetViewPagerWithLoading;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.MapViewWithLoading;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.backstack.ScreenTransition;
import com.taldatra.app.fragments.handlers.EditHandler;
import com.taldatra.app.loaders.DetailObjectOrderItem;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Keyboard;
import com.taldatra.app.util.SP;
import com.taldatra.app.widgets.map.MyMapViewWithLoading;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class MyAPI extends API implements MyAPIIf {

	
	/**
	 * Supplied at construction and returned by getEditHandler; the pager reaches it through this
	 * API after the current page's UI loads.
	 */
	private EditHandler mEditHandler = null;
	
	public MyAPI(MapViewWithLoading mMapViewRef,
			BottomSheetViewPagerWithLoading mViewPagerRef, EditHandler handler) {
		super(mMapViewRef, mViewPagerRef);
		mEditHandler = handler;
		
		// On every selection the id and type are written, and DETAIL_VERSION is reset to 0, in a
		// single asynchronous apply().
		addOnSelectedListener(new OnSelectedListener() {
			@Override
			public void onSelected(long id, DetailTypeEnum detailType) {
				SP.getDef().edit().putLong("DETAIL_ID", id).putLong("DETAIL_VERSION", 0L ).putInt("DETAIL_TYPE", detailType).apply();
			}
		});
	}
	
	public EditHandler getEditHandler() {
		return mEditHandler;
	}
	
	/**
	 * true enters action mode: the app bar is made INVISIBLE, which keeps its layout space, map
	 * marker and info-window clicks do nothing, and the sheet is hidden. false restores the bar,
	 * the map clicks and an expanded, non-collapsible sheet.
	 */
	public void setActionMode(boolean onOff) {
		if (mMapViewRef != null && mMapViewRef.get() != null) {
			AppBarLayout appBarLayout = (AppBarLayout) mMapViewRef.get().getRootView().findViewById(R.id.appbarlayout);
			appBarLayout.setVisibility(onOff ? View.INVISIBLE : View.VISIBLE);
		}
		if (mMapViewRef != null && mMapViewRef.get() != null) {
			mMapViewRef.get().setInfoWindowClickAction(onOff ? MapViewWithLoading.InfoWindowClickAction.NONE : MapViewWithLoading.InfoWindowClickAction.ANCHOR_BOTTOM_SHEET);
			mMapViewRef.get().setMarkerClickAction(onOff ? MapViewWithLoading.MarkerClickAction.NONE : MapViewWithLoading.MarkerClickAction.OPEN_INFO_WINDOW);
		}
		if (mViewPagerRef != null && mViewPagerRef.get() != null) {
			final MyBottomSheetViewPager viewPager = (MyBottomSheetViewPager) mViewPagerRef.get();
			if (onOff) {
				// The sheet is made collapsible and hidden only inside the keyboard-closed
				// callback, so these state changes run after the keyboard has gone.
				Keyboard.closeWithCallback(viewPager, new Keyboard.OnKeyboardClosed() {
					@Override
					public void onKeyboardClosed() {
						viewPager.setBottomSheetCollapseable(true);
						viewPager.setBottomSheetState(BottomSheetBehaviorGoogleMapsLike.STATE_HIDDEN,false);
					}
				});
			} else {
				// Leaving action mode makes the sheet non-collapsible again and moves it to the
				// expanded state.
				viewPager.setBottomSheetCollapseable(false);
				viewPager.setBottomSheetState(BottomSheetBehaviorGoogleMapsLike.STATE_EXPANDED,false);
			}
		}
	}
	
	/**
	 * Clears the map's selection and hides the sheet without animation; each view is handled only
	 * if it is still present.
	 */
	public void clearSelection() {
		if (mMapViewRef != null && mMapViewRef.get() != null) {
			((MyMapViewWithLoading) mMapViewRef.get()).clearSelection();
		}
		if (mViewPagerRef != null && mViewPagerRef.get() != null) {
			((MyBottomSheetViewPager)mViewPagerRef.get()).setBottomSheetState(BottomSheetBehaviorGoogleMapsLike.STATE_HIDDEN,false);
		}	
	}
	
	/**
	 * Every order item matching both id and type is removed, so duplicates all go. Iterator.remove
	 * allows removal during the walk without a ConcurrentModificationException. setOrderList gets
	 * the same list back, and only when something was removed.
	 */
	public void removeIdFromOrderList(long removeId, DetailTypeEnum type) {
		if (mViewPagerRef != null && mViewPagerRef.get() != null) {
			final MyBottomSheetViewPager viewPager = (MyBottomSheetViewPager) mViewPagerRef.get();
			final MyBottomSheetViewPagerAdapter mcadp = (MyBottomSheetViewPagerAdapter)viewPager.getAdapter();
			List<DetailObjectOrderItem> list = mcadp.getOrderList();
			boolean exists = false;
			for (Iterator<DetailObjectOrderItem> it = list.iterator(); it.hasNext(); ) {
				DetailObjectOrderItem dooi = it.next();
				if ( dooi.getId() == removeId && dooi.getDetailType() == type) {
					it.remove();
					exists = true;
				}
			}
			if (exists)
				mcadp.setOrderList(list);
			
		}
	}
	
	/**
	 * The pager is scrolled first, without animation, and then the optional sheet state is
	 * applied. Separately, the camera animates only when the transition carries a target id.
	 * Either half runs on its own if only one view is available.
	 */
	@Override
	public void requestScreenTransition(ScreenTransition st) {
		
		if (mViewPagerRef != null && mViewPagerRef.get() != null) {
			MyBottomSheetViewPager adp = (MyBottomSheetViewPager) mViewPagerRef.get();
			adp.scrollToTransition(st, false);
			if (st.bottomSheetState().isPresent()) {
				adp.setBottomSheetState(st.bottomSheetState().get(), false);
			}
		}
		if (mMapViewRef != null && mMapViewRef.get() != null) {
			if (st.target_id().isPresent()) {
				mMapViewRef.get().animateCameraToId(st.target_id().get());
			}
		}
	}
	
	
	/**
	 * Returns null when no page is selected.
	 */
	@Override
	public DetailTypeEnum getSelectedPageType() {
		MyBottomSheetPageBase page = (MyBottomSheetPageBase) getSelectedPage();
		if (page == null)
			return null;
		return page.getPageType();
	}
	
	/**
	 * Absent when no page is selected; otherwise the selected page's overridden version.
	 */
	@Override
	public Optional<Long> getSelectedOverriddenVersion() {
		MyBottomSheetPageBase page = (MyBottomSheetPageBase) getSelectedPage();
		if (page == null)
			return Optional.absent();
		return ((MyBottomSheetPageBase)getSelectedPage()).overriddenVersion();
	}
	
	/**
	 * Forwards to the pager's scrollToIdVersion, which selects the page and applies the version to
	 * it; nothing happens without a pager.
	 */
	@Override
	public void requestVersion(long id, @NonNull Optional<Long> version, DetailTypeEnum type, @NonNull Optional<Boolean> isLastVersion, boolean resetActivePhoto, boolean anim) {
		if (mViewPagerRef != null && mViewPagerRef.get() != null) {
			MyBottomSheetViewPager adp = (MyBottomSheetViewPager) mViewPagerRef.get();
			adp.scrollToIdVersion(id, version, type, anim);
		}
	}
	
	/**
	 * Acts only if a page for this id and type already exists. With forceLastVersion the override
	 * is cleared before reload, so the reload runs without it.
	 */
	public void requestReload(long id, DetailTypeEnum type, boolean forceLastVersion) {
		Optional<BottomSheetPage> page = getPageForIdIfExists(id, type);
		if (page.isPresent()) {
			if (forceLastVersion)
				((MyBottomSheetPageBase)page.get()).setOverriddenVersion(Optional.<Long>absent());
			((MyBottomSheetPageBase)page.get()).reload();
		}
	}
	
	/**
	 * Reloads whichever page is currently selected, if there is one.
	 */
	public void requestReload() {
		MyBottomSheetPageBase page = (MyBottomSheetPageBase) getSelectedPage();
		if (page != null) {
			page.reload();
		}
	}
	
	
	/**
	 * Returns null when the map view is gone.
	 */
	@Nullable
	public LatLng getCenterMarkerLatLng() {
		if (mMapViewRef != null && mMapViewRef.get() != null) {
			return ((MyMapViewWithLoading)mMapViewRef.get()).getCenterMarkerLatLng();
		}
		return null;
	}
	
	public void centerMapOnId(long id) {
		if (mMapViewRef != null && mMapViewRef.get() != null) {
			((MyMapViewWithLoading)mMapViewRef.get()).centerMapOnId(id);
		}
	}
	
	
	
	/**
	 * The sheet state is saved even without a map. Camera coordinates are stored as ints in
	 * micro-degrees, truncated toward zero: latitude 47.1234567 becomes 47123456. The ±180e6 range
	 * fits easily in an int.
	 */
	public void saveState() {
		SP.Editor e = SP.getDef().edit();
		int state = getBottomSheetState();
		e.putInt("BOTTOM_SHEET_STATE", state);
		if (mMapViewRef != null && mMapViewRef.get() != null) {
			MyMapViewWithLoading map = (MyMapViewWithLoading)mMapViewRef.get();
			CameraPosition cameraPosition = map.getMap().getCameraPosition();
			e.putFloat("LAST_MAP_ZOOM", cameraPosition.zoom);
			e.putInt("LAST_MAP_CENTER_LATE6", (int) (cameraPosition.target.latitude*1e6));
			e.putInt("LAST_MAP_CENTER_LONE6", (int) (cameraPosition.target.longitude*1e6));
			// Saves true when a marker is showing its info window or has one pending.
			e.putBoolean("LAST_MAP_INFO_WINDOW_SHOWING", map.getExtendedMap().getMarkerShowingInfoWindowOrPendingShow()!=null);
		}
		e.apply();
	}
	
	/**
	 * With nothing saved, the camera goes to zoom 4 centred on 0,0, and the sheet takes
	 * Constants.DEFAULT_BOTTOM_SHEET_STATE.
	 */
	public void resumeState() {
		final int state = SP.getDef().getInt("BOTTOM_SHEET_STATE", Constants.DEFAULT_BOTTOM_SHEET_STATE);			
		setBottomSheetState(state);
		
		float zoom = SP.getDef().getFloat("LAST_MAP_ZOOM", 4f);
		int late6 = SP.getDef().getInt("LAST_MAP_CENTER_LATE6", 0);
		int lone6 = SP.getDef().getInt("LAST_MAP_CENTER_LONE6", 0);
		if (mMapViewRef != null && mMapViewRef.get() != null) {
			MyMapViewWithLoading map = (MyMapViewWithLoading)mMapViewRef.get();
			// Micro-degrees are converted back, for example 47123456 * 1e-6 = 47.123456. The
			// camera animates rather than jumps.
			map.getExtendedMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(late6 * 1e-6, lone6 * 1e-6), zoom));
		}
		SP.getDef().getBoolean("LAST_MAP_INFO_WINDOW_SHOWING", false);
	}
	
	
	/**
	 * Applies the keyboard height to the page of every active view, each found through its
	 * BOTTOM_SHEET_PAGE tag, and to every non-null cached page. Each active view must carry that
	 * tag, or the call on page fails.
	 */
	public void setAllBottomSheetHeightsForKeyboardOpen(int keyboardHeight) {
		if(mViewPagerRef != null && mViewPagerRef.get() != null){
			BottomSheetPagerAdapterWithLoading adapter = (BottomSheetPagerAdapterWithLoading)mViewPagerRef.get().getAdapter();
			if (adapter != null) {
				SparseArray<View> allActiveViews = adapter.allActiveViews();
				Collection<BottomSheetPage> allCachedViews = adapter.allCachedViews();
				final int size = allActiveViews.size();
				for (int i = 0; i < size; i++) {
					View view = allActiveViews.valueAt(i);
					BottomSheetPage page = (BottomSheetPage)view.getTag(R.id.BOTTOM_SHEET_PAGE);
					page.setBottomSheetHeightForKeyboardOpen(keyboardHeight);
				}
				for (BottomSheetPage page : allCachedViews) {
					if (page != null)
						page.setBottomSheetHeightForKeyboardOpen(keyboardHeight);
				}
			}
		}
	}

	
}
