/*
 * A Track with display attributes added: colour, line type, and flags for user and extra tracks.
 * It also holds the diagonal of the track's bounding box in miles. That diagonal is computed once
 * at construction with a spherical distance between the track's south-west and north-east E6
 * corners, and the fields cannot change afterwards.
 */
package com.taldatra.app.mapping.lines;

import com.taldatra.app.mileagecalc.MileageCalculator;
import com.taldatra.app.util.Enums.LineType;
import com.taldatra.hamp.type.Track;

public class TrackExtended extends Track {

	private final boolean mIsUserTrack;
	private final boolean mIsExtraTrack;
	private final int mColor;
	private final LineType mLineType;
	private final double mBBDiagonalMiles;
	
	public TrackExtended(Track track, int color, LineType lineType, boolean isUserTrack, boolean isExtraTrack) {
		super(track);
		this.mColor = color;
		this.mLineType = lineType;
		this.mIsUserTrack = isUserTrack;
		this.mIsExtraTrack = isExtraTrack;
		// Corners are read from the track argument passed in, which is also handed to the
		// superclass constructor.
		this.mBBDiagonalMiles = MileageCalculator.distanceMilesSpherical(track.getSwlate6(), track.getSwlone6(), track.getNelate6(), track.getNelone6());
	}
	public int getColor() {
		return mColor;
	}
	public LineType getLineType() {
		return mLineType;
	}
	public boolean isUserTrack() {
		return mIsUserTrack;
	}
	public boolean isExtraTrack() {
		return mIsExtraTrack;
	}
	public double getBBDiagonalMiles() {
		return mBBDiagonalMiles;
	}
	
}
