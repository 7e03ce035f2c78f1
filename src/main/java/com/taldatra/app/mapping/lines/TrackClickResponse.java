/*
 * Immutable result of a click on a track polyline. It holds the clicked polyline, the click
 * position snapped onto the line with its elevation, the extended track and two path point ids.
 * The constructor is package-private, so only classes in this package create it.
 */
package com.taldatra.app.mapping.lines;

import com.androidmapsextensions.Polyline;
import com.google.android.gms.maps.model.LatLng;

public class TrackClickResponse {
	
	private final Polyline polyline;
	private final LatLng snappedClickLL;
	private final int snappedClickEleme2;
	private final TrackExtended trackExtended;
	private final long pathPointId1;
	private final long pathPointId2;

	TrackClickResponse(Polyline polyline, LatLng snappedClickLL, int snappedClickEleme2, TrackExtended trackExtended, long pathPointId1, long pathPointId2) {
		this.polyline = polyline;
		this.snappedClickLL = snappedClickLL;
		this.snappedClickEleme2 = snappedClickEleme2;
		this.trackExtended = trackExtended;
		this.pathPointId1 = pathPointId1;
		this.pathPointId2 = pathPointId2;
	}
	
	public Polyline getPolyline() {
		return polyline;
	}
	public LatLng getSnappedClickLL() {
		return snappedClickLL;
	}
	/**
	 * The stored int elevation is widened to double on return.
	 */
	public double getSnappedClickEleme2() {
		return snappedClickEleme2;
	}
	public TrackExtended getTrackExtended() {
		return trackExtended;
	}
	public long getPathPointId1() {
		return pathPointId1;
	}
	public long getPathPointId2() {
		return pathPointId2;
	}
}
