/*
 * Extends android.graphics.Point with a segment index, a point index and a first zoom level, so
 * screen coordinates keep track of the point they came from. setSegmentPoint refills an existing
 * instance with the same fields the constructors set.
 */
package com.taldatra.app.mapping.lines;

import android.graphics.Point;

public final class SegmentPoint extends Point {
	public int segmentID;
	public int pointID;
	public int zoomLevelFirstOccurence;

	/**
	 * Copies all five fields from sp, leaving the two instances independent.
	 */
	public SegmentPoint(SegmentPoint sp) {
		this.segmentID = sp.segmentID;
		this.pointID = sp.pointID;
		this.zoomLevelFirstOccurence = sp.zoomLevelFirstOccurence;
		this.x = sp.x;
		this.y = sp.y;
	}

	public SegmentPoint(int s, int p, int z, int x, int y) {
		this.segmentID = s;
		this.pointID = p;
		this.zoomLevelFirstOccurence = z;
		this.x = x;
		this.y = y;
	}

	public SegmentPoint(int s, int pid, int z, Point p) {
		this.segmentID = s;
		this.pointID = pid;
		this.zoomLevelFirstOccurence = z;
		this.x = p.x;
		this.y = p.y;
	}
	
	public final void setSegmentPoint(int s, int pid, int z, Point p) {
		this.segmentID = s;
		this.pointID = pid;
		this.zoomLevelFirstOccurence = z;
		this.x = p.x;
		this.y = p.y;
	}
 
	@Override
	public final String toString() {
		return  "SegmentPoint("  + segmentID + "," + pointID + "," + zoomLevelFirstOccurence + "," + x + ", "
				+ y + ")";
	}
}
