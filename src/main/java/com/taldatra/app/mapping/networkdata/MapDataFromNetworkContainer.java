/*
 * Decides what a map view loads when its data comes from the network: the first call starts a sync
 * and the shared marker load, and every call, the first included, redraws the tracks.
 */
package com.taldatra.app.mapping.networkdata;

import android.content.Context;

import com.androidmapsextensions.GoogleMap;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.services.sync.SyncUtils;
import com.taldatra.app.widgets.map.MyMapViewWithLoading;

/**
 * The map's data when it is set to load from the network (MyMapViewWithLoading.LOAD_FROM_NETWORK):
 * the first load asks the server for what changed, through a sync, and shows the tracks and
 * markers of the local store, which the sync then refreshes; later loads (camera changes) only
 * redraw the tracks.
 */
public class MapDataFromNetworkContainer {

	private final MyMapViewWithLoading mMapView;
	private boolean mSyncRequested = false;

	public MapDataFromNetworkContainer(Context activityContext, GoogleMap googleMap, MyMapViewWithLoading mapView) {
		mMapView = mapView;
	}

	public void loadAsync() {
		// The flag is set here and never cleared, so a container registers its view with the
		// shared marker container and triggers a sync only once, however often the camera moves.
		if (!mSyncRequested) {
			mSyncRequested = true;
			SyncUtils.TriggerRefresh();
			MainActivity.sMarkerContainer.addMarkerLoaderClient(mMapView);
			MainActivity.sMarkerContainer.loadAsync();
		}
		mMapView.loadPolylines();
	}
}
