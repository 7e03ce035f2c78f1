/*
 * Handles every camera move of the map: it repaints the scale bar when the user is not touching
 * the map and reloads map data, from the network or as local polylines, depending on the static
 * LOAD_FROM_NETWORK flag. The map view is held weakly and nothing happens once it is gone.
 */
package com.taldatra.app.widgets.map;

import android.util.Log;

import com.androidmapsextensions.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import java.lang.ref.WeakReference;

/**
 * When map is changed (pan, zoom, etc.), reloading of map data must be triggered.
 */
public class CameraChangeListener implements GoogleMap.OnCameraChangeListener {

	private WeakReference<MyMapViewWithLoading> mMapViewRef;
	/**
	 * When false, the next change only resets it to true instead of logging.
	 */
	private boolean nextCameraChangeIsManual = true;
    /**
     * Wall-clock milliseconds of the latest camera change.
     */
    private long lastCameraChangeTime = 0;

    CameraChangeListener(MyMapViewWithLoading mapView) {
        mMapViewRef = new WeakReference<MyMapViewWithLoading>(mapView);
	}
	
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		if (mMapViewRef.get() != null) {
			if (nextCameraChangeIsManual) {
	            Log.e("e", "Turning off FOLLOW_ME_ON_MAP");   				
			} else {
				nextCameraChangeIsManual = true;
			}
	        
	        lastCameraChangeTime = System.currentTimeMillis();
	        // The bar is repainted only on changes that arrive while the map is not touched.
	        if (mMapViewRef.get().getScaleBar() != null && ! mMapViewRef.get().isMapTouched()) { // repaint scale bar when map is not being touched
	            mMapViewRef.get().getScaleBar().invalidate();
	        }
	
			if (MyMapViewWithLoading.LOAD_FROM_NETWORK) {
				mMapViewRef.get().loadMapDataFromNetwork();
			} else {
				mMapViewRef.get().loadPolylines();
			}
		}
	}

}
