/*
 * Polyline click listener that holds the map view only weakly and ignores every polyline click it
 * receives.
 */
package com.taldatra.app.widgets.map;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Polyline;

import java.lang.ref.WeakReference;

class PolylineClickListener implements GoogleMap.OnPolylineClickListener {

    private WeakReference<MyMapViewWithLoading> mMapViewRef;

    PolylineClickListener(MyMapViewWithLoading mapView) {
        this.mMapViewRef = new WeakReference<>(mapView);
    }

    @Override
    public void onPolylineClick(com.androidmapsextensions.Polyline polyline) {

    }

}
