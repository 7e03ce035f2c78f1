/*
 * Runs after a polyline touch: off the UI thread it computes the mileage of the touched track
 * point for the trail stored under "SELECTED_TRAIL" and formats the first result with
 * SnapToTrail.YES. On the UI thread it writes the label into the map view's track info marker as
 * title and snippet and re-opens its window. Any missing calculator, list, result, name or
 * mileage, or a lookup exception, yields null; the marker then keeps its previous text, yet the
 * window is still re-opened.
 */
package com.taldatra.app.widgets.map;

import android.database.SQLException;

import com.androidmapsextensions.Marker;
import com.google.common.base.Optional;
import com.taldatra.app.mapping.lines.TrackClickResponse;
import com.taldatra.app.mileagecalc.MileageCalculator;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TextUtils;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.util.format.MileageFormatter;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Called on touch event on polyline.
 */
class CalculateTrackMileageInfoTask extends ThreadPoolAsyncTask<TrackClickResponse, Void, String>
{
	
	/**
	 * Weak so a running task does not keep a discarded map view alive; each use rechecks get().
	 */
	private WeakReference<MyMapViewWithLoading> mMapViewRef;

	CalculateTrackMileageInfoTask(MyMapViewWithLoading mapView) {
		mMapViewRef = new WeakReference<MyMapViewWithLoading>(mapView);
	}
	
	@Override
	protected String doInBackground(TrackClickResponse... param) {
		// Only the first argument is read; execute must be given at least one response.
		TrackClickResponse tcr = param[0];
		String ans = null;
		// get short name and mileage of the clicked track
		Optional<MileageCalculator> mc;
		try {
			mc = MileageCalculator.getInstance(SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID));
			if (mc.isPresent()) {  			
				List<MileageCalculator.MileageCalculatorResult> m = mc.get().computeMileage(tcr); 
				if (m != null) {
					// Only the first result counts; a non-null empty list would make get(0) throw.
					if (m.get(0) == null || m.get(0).getShortName() == null || m.get(0).getMileage() == null) {
						// mileage not available
						ans = null;
					} else {    			
						ans = MileageFormatter.getInstance().toString(m.get(0).getShortName(), 
								 m.get(0).getMileage(), MileageCalculator.SnapToTrail.YES);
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
		if (mMapViewRef.get() != null) {
			final Marker pointInfoMarker = mMapViewRef.get().getTrackInfoMarker();
			if (pointInfoMarker != null) {
		        // For a null or empty result the earlier title and snippet stay as they were.
		        if (!TextUtils.isEmpty(res)) {
		            pointInfoMarker.setTitle(res);
		            pointInfoMarker.setSnippet(res);
		        }     
		        // Hiding an open window before showing it again makes the map redraw it with the
		        // updated text.
		        if (pointInfoMarker.isInfoWindowShown()) {
		            pointInfoMarker.hideInfoWindow();
		        }
		        pointInfoMarker.showInfoWindow();
		    }			
		}
	}		
	
	@Override
	protected void onCancelled() {
	}

}
