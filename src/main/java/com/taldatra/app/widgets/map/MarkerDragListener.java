/*
 * Reacts to drags of the map view's current position marker. When a drag starts it resets the info
 * window to the placeholder title. When the drag ends it cancels any stored point task and starts
 * a new one for the marker's final position, then stores that task on the view. Other markers,
 * events after the view is gone, and moves during a drag are ignored.
 */
package com.taldatra.app.widgets.map;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;

public class MarkerDragListener implements GoogleMap.OnMarkerDragListener {

    private WeakReference<MyMapViewWithLoading> mMapViewRef;

    MarkerDragListener(MyMapViewWithLoading mapView) {
        this.mMapViewRef = new WeakReference<>(mapView);
    }

    @Override
    public void onMarkerDragStart(com.androidmapsextensions.Marker marker) {
        if (mMapViewRef.get() != null) {
            Marker positionMarker = mMapViewRef.get().getPositionMarker();
            // Compared by identity, so only the exact marker object the view holds is affected.
            if (positionMarker != null && marker == positionMarker) {
                positionMarker.setTitle("Calculating...");
                positionMarker.showInfoWindow();
            }
        }
    }

    @Override
    public void onMarkerDrag(com.androidmapsextensions.Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(com.androidmapsextensions.Marker marker) {
        if (mMapViewRef.get() != null) {
            //update the mileage info
            Marker positionMarker = mMapViewRef.get().getPositionMarker();
            if (positionMarker != null && marker == positionMarker) {

                // user is no longer dragging the marker.
                if (mMapViewRef.get().getCalculatePointMileageInfoTask() != null) {
                    mMapViewRef.get().getCalculatePointMileageInfoTask().cancel(true);
                }

                CalculatePointMileageInfoTask task = new CalculatePointMileageInfoTask(mMapViewRef.get());
                task.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.MILEAGE_CALCULATOR, marker.getPosition());
                mMapViewRef.get().setCalculatePointMileageInfoTask(task);
            }
        }
    }
}
