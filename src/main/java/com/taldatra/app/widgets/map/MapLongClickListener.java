/*
 * Places a position marker on the map at the point of each long press, first hiding the map view's
 * old position and track-info markers. It opens the marker's info window with a placeholder title
 * and starts a background task for that point. The task is then stored on the view, where
 * MarkerDragListener can cancel it later.
 */
package com.taldatra.app.widgets.map;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MarkerOptions;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;

class MapLongClickListener implements GoogleMap.OnMapLongClickListener {
    /**
     * Held weakly so the listener does not keep the map view alive; each use re-reads it through
     * get().
     */
    private WeakReference<MyMapViewWithLoading> mMapViewRef;

    MapLongClickListener(MyMapViewWithLoading mapView) {
        this.mMapViewRef = new WeakReference<>(mapView);
    }

    @Override
    public void onMapLongClick(LatLng position) {
        if (mMapViewRef.get() != null) {

            //remove old marker
            mMapViewRef.get().hidePosMarker();
            // Both old markers are hidden before the new one is added under the same optional
            // position-marker id.
            mMapViewRef.get().hideTrackInfoMarker();
            // create new marker
            com.androidmapsextensions.Marker newMarker = mMapViewRef.get().getExtendedMap().addMarker(new MarkerOptions().
                    optionalId(MyMapViewWithLoading.MARKER_ID_POS).
                    position(position).
                    alpha(1.0f).
                    visible(true).
                    iconWidthDp(32).iconHeightDp(48).
                    anchor(0.5f, 1.0f).
                    clusterGroup(-1).
                    draggable(true).
                    title("Calculating..."));
            mMapViewRef.get().setPositionMarker(newMarker);
            mMapViewRef.get().getPositionMarker().showInfoWindow();
            // The task gets the view and the pressed LatLng and runs on the MILEAGE_CALCULATOR
            // thread group.
            CalculatePointMileageInfoTask task = new CalculatePointMileageInfoTask(mMapViewRef.get());
            task.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.MILEAGE_CALCULATOR, position);
            mMapViewRef.get().setCalculatePointMileageInfoTask(task);
        }
    }
}
