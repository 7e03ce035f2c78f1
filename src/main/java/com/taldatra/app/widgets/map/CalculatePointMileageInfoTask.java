/*
 * Computes a mileage label for a map position off the UI thread and shows it in the map view's
 * position marker. doInBackground loads the mileage calculator for the trail id stored under
 * "SELECTED_TRAIL", runs it on the first LatLng given to execute and formats the first result's
 * short name and mileage; a missing calculator, list, result, name or mileage, or a lookup
 * exception, gives null. onPostExecute writes the label, or a fixed fallback, into the marker
 * title and re-opens its info window.
 */
package com.taldatra.app.widgets.map;

import android.database.SQLException;

import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Optional;
import com.taldatra.app.mileagecalc.MileageCalculator;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TextUtils;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.util.format.MileageFormatter;

import java.lang.ref.WeakReference;
import java.util.List;

class CalculatePointMileageInfoTask extends ThreadPoolAsyncTask<LatLng, Void, String>
{
	
	/**
	 * Held weakly so a pending task does not keep a discarded map view alive; every use checks
	 * get() first.
	 */
	private WeakReference<MyMapViewWithLoading> mMapViewRef;

	CalculatePointMileageInfoTask(MyMapViewWithLoading mapView) {
		mMapViewRef = new WeakReference<MyMapViewWithLoading>(mapView);
	}
	
	@Override
	protected String doInBackground(LatLng... param) {
		// Only the first argument is used, so execute must receive at least one LatLng.
		LatLng ll = param[0];
		String ans = null;
		// get short name and mileage from extras
		Optional<MileageCalculator> mc;
		try {
			mc = MileageCalculator.getInstance(SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID));
			if (mc.isPresent()) {    			
				List<MileageCalculator.MileageCalculatorResult> m = mc.get().computeMileage(ll, MileageCalculator.IncludeTracks.WITH_EXTRA_NO_MAIN); 
				if (m != null) {
					// Only the first result is read; a non-null but empty list would make get(0)
					// throw.
					if (m.get(0) == null || m.get(0).getShortName() == null || m.get(0).getMileage() == null) {
						// mileage not available
						ans = null;
					} else {    			
						// Two-argument formatting of name and mileage; the track task passes an
						// extra snap flag.
						ans = MileageFormatter.getInstance().toString(m.get(0).getShortName(), m.get(0).getMileage());
					}
				} else {
					ans = null;
				}
			} else {
				ans = null;
			}
		} catch (ClassNotFoundException | SQLException e) {
			// mileage not available
			e.printStackTrace();
			ans = null;
		}
		return ans;
	}
	
	@Override
	protected void onPostExecute(String res) {
		// get() is called again on later lines, so the view must stay reachable between these
		// calls.
		if (mMapViewRef.get() != null) {
			final Marker pointInfoMarker = mMapViewRef.get().getPositionMarker();
			if (pointInfoMarker != null) {
		        if (!TextUtils.isEmpty(res)) {
		            pointInfoMarker.setTitle(res);
		        } else {
		            // Reached for a null or empty result.
		            pointInfoMarker.setTitle("Tracks not downloaded yet");
		        }
		        // Hiding and re-showing forces the map to rebuild the window, so InfoWindowAdapter
		        // reads the new title.
		        pointInfoMarker.hideInfoWindow();
		        pointInfoMarker.showInfoWindow();
		    }			
		}
	}		
	
	@Override
	protected void onCancelled() {
	}

}
