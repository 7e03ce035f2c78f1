/*
 * Mutable record for one point of a track segment: position, elevation, track identity, sequence,
 * first zoom level, colour and scaled mileage. Equality compares position, eleme2, track_id,
 * seq_id and zoomLevelFirstOccurence only; track_version, color and mileage do not count. Ordering
 * is by track id, then by sequence id.
 */
package com.taldatra.app.mapping.lines;

import com.taldatra.app.util.LatLngMutable;

public final class SegmentLatLng implements Comparable<SegmentLatLng> {
	
	/**
	 * Position stays NaN until it is filled in or copied.
	 */
	public LatLngMutable latlng = new LatLngMutable(Double.NaN, Double.NaN);
	public int eleme2;
	public long track_id;
	public long track_version;
	public long seq_id;
	public int zoomLevelFirstOccurence;
	public int color; 
	public int mainlinemileagee5;
	
	public int getLatE6() {
		// The cast truncates toward zero, for example 47.1234567 becomes 47123456.
		return (int)(latlng.latitude * 1e6); 
	}
	public int getLonE6() {
		return (int)(latlng.longitude * 1e6); 
	}
	
	public SegmentLatLng setSeq_id(final long seq_id) {
		// Returns this so calls can be chained.
		this.seq_id = seq_id;
		return this;
	}

	public SegmentLatLng copy(final SegmentLatLng sl) {
		// A new LatLngMutable is made so the copy does not share its position object with the
		// source.
		this.latlng = new LatLngMutable(sl.latlng.latitude, sl.latlng.longitude);
		this.eleme2 = sl.eleme2;
		this.track_id = sl.track_id;
		this.track_version = sl.track_version;
		this.seq_id = sl.seq_id;
		this.zoomLevelFirstOccurence = sl.zoomLevelFirstOccurence;
		this.color = sl.color;
		this.mainlinemileagee5 = sl.mainlinemileagee5;
		return this;
	}
	
	@Override
	public final String toString() {
		return String.format("%d, %d, %d, %s, %d",
				track_id,
				seq_id,
				zoomLevelFirstOccurence,
				latlng, eleme2);
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SegmentLatLng)) {
			return false;
		}
		final SegmentLatLng lhs = (SegmentLatLng) o;
		if (!latlng.equals(lhs.latlng))
			return false;
		if (eleme2 != lhs.eleme2)
			return false;
		if (track_id != lhs.track_id)
			return false;
		if (seq_id != lhs.seq_id)
			return false;
		if (zoomLevelFirstOccurence != lhs.zoomLevelFirstOccurence)
			return false;
		return true;
	}

	@Override
	public int compareTo(SegmentLatLng another) {
		// Equal points compare as 0 before the ids are looked at. Otherwise the result is the
		// difference of the track ids, or of the sequence ids when the track ids match.
		if (equals(another)) {
			return 0;
		}
		final long result = this.track_id - another.track_id;
		if (result != 0) {
			return (int) result;
		}
		return (int) (this.seq_id - another.seq_id);
	}
}
