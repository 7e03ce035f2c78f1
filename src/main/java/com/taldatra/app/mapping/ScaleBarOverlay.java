/*
 * Draws a map scale bar and the camera zoom level as a custom view on top of the map.
 * refreshConfig converts the dp constants into pixels, using the density and screen width held on
 * MainActivity, and places two helper points on one horizontal screen line. onDraw asks the linked
 * map's projection how far apart those points are on the ground. It rounds that distance down to a
 * power of two, in miles or in hundreds of feet, and scales the bar to match. linkMap must be
 * called before anything is drawn, and refreshConfig runs again on every configuration change.
 */
package com.taldatra.app.mapping;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import com.androidmapsextensions.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.util.Constants;

/**
 * Displays a scalebar and the current zoom level on top of the map.
 */
public final class ScaleBarOverlay extends View {
	// ===========================================================
	// Constants
	// ===========================================================

	public static final float TEXT_SIZE_DP = 15;
	public static final float STROKE_WIDTH_DP = 2;
	public static final float DISTANCE_FROM_TOP_DP = 22;
	public static final int MAX_SCALEBAR_WIDTH_DP = 200;
	public static final float BAR_TACK_LENGTH_DP = 7.0f;

	// ===========================================================
	// Fields
	// ===========================================================

	private Paint pBar = new Paint();
	private Paint pText = new Paint();
	private int pScreenWidthInPixels;
	private int DISTANCE_FROM_TOP_PX;
	private int BAR_TACK_LENGTH_PX;
	private int HELPER_POINT_WIDTH_PX;
	private Point HELPER_POINT1;
	private Point HELPER_POINT2;

	private GoogleMap mGoogleMap = null;

	// ===========================================================
	// Constructors
	// ===========================================================

	public ScaleBarOverlay(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScaleBarOverlay(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		// Makes sure the framework calls onDraw for this view.
		setWillNotDraw(false);
		refreshConfig();
	}

	public void refreshConfig() {
		// Configure paints and pixel dimensions
		final float DENSITY = MainActivity.sDensity;
		pBar.setColor(getResources().getColor(R.color.map_scalebar_color));
		pBar.setStrokeWidth(STROKE_WIDTH_DP * DENSITY);
		pText.setTextSize(TEXT_SIZE_DP * DENSITY);
		pText.setColor(getResources().getColor(R.color.map_scalebar_text_color));
		pText.setAntiAlias(true);

		// Width comes from the stored screen configuration, not from this view's own size. All x
		// positions are therefore screen-relative, and onDraw subtracts getLeft() to bring them
		// into view coordinates.
		pScreenWidthInPixels = (int)(MainActivity.sConfiguration.screenWidthDp * DENSITY);
		DISTANCE_FROM_TOP_PX = (int)(DISTANCE_FROM_TOP_DP * DENSITY);
		BAR_TACK_LENGTH_PX = (int)(BAR_TACK_LENGTH_DP * DENSITY);

		// The helper span is the smaller of 200 dp and two thirds of the screen. Example: density
		// 2 on a 360 dp screen gives 720 px; min(400, 475.2) = 400 px, so the helper points sit at
		// x=160 and x=560.
		final int MAX_SCALEBAR_WIDTH_PX = (int) Math.min(MAX_SCALEBAR_WIDTH_DP * DENSITY, 0.66 * pScreenWidthInPixels);
		HELPER_POINT1 = new Point((pScreenWidthInPixels - MAX_SCALEBAR_WIDTH_PX) / 2, DISTANCE_FROM_TOP_PX);
		HELPER_POINT2 = new Point((pScreenWidthInPixels + MAX_SCALEBAR_WIDTH_PX) / 2, DISTANCE_FROM_TOP_PX);
		HELPER_POINT_WIDTH_PX = Math.abs(HELPER_POINT2.x - HELPER_POINT1.x);
	}

	public void linkMap(final GoogleMap googleMap) {
		mGoogleMap = googleMap;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		refreshConfig();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Size ignores the measure specs. Width is the maximum bar width plus one stroke on each
		// side, and height is twice the distance from the top.
		setMeasuredDimension((int) ((ScaleBarOverlay.MAX_SCALEBAR_WIDTH_DP + 2 * ScaleBarOverlay.STROKE_WIDTH_DP) * MainActivity.sDensity),
				(int) (2 * ScaleBarOverlay.DISTANCE_FROM_TOP_DP * MainActivity.sDensity));
	}

	/**
	 * Turns both helper points into LatLng through the current projection and returns their ground
	 * distance in miles. It needs mGoogleMap to be set, which onDraw checks before calling.
	 */
	private double helperPointWidthInMiles() {
		final Projection projection = mGoogleMap.getProjection();
		final LatLng latLng1 = projection.fromScreenLocation(HELPER_POINT1);
		final LatLng latLng2 = projection.fromScreenLocation(HELPER_POINT2);
		float[] res = new float[1];
		Location.distanceBetween(latLng1.latitude, latLng1.longitude, latLng2.latitude, latLng2.longitude, res);
		return res[0] / Constants.METERS_IN_MILE;
	}

	@Override
	public void onDraw(final Canvas c) {
		super.onDraw(c);
		if (mGoogleMap == null || c == null) {
			return;
		}

		final double helperPointWidthInMiles = helperPointWidthInMiles();
		// Rounds the helper distance down to a power of two. Example: 3.7 mi gives log2 ≈ 1.89,
		// floor 1, so the bar stands for 2 mi.
		final double wholeLog = Math.floor(Math.log(helperPointWidthInMiles) / Math.log(2));
		final double scaleBarLengthMiles = Math.pow(2, wholeLog);
		String text;
		int scaleBarLengthPixels;

		// Because lengths are powers of two, 0.25 mi is the smallest length shown in miles; 0.125
		// and below switch to the feet branch.
		if (scaleBarLengthMiles >= 0.24) {
			// The bar is the helper width scaled by the length fraction. Example: 400 px × 2 / 3.7
			// ≈ 216 px.
			scaleBarLengthPixels = (int) (HELPER_POINT_WIDTH_PX * scaleBarLengthMiles / helperPointWidthInMiles);
			// Lengths of one mile or more print as whole numbers, such as "2 mi"; shorter ones
			// keep the decimal, such as "0.5 mi".
			text = (scaleBarLengthMiles >= 0.99 ? String.valueOf(Math.round(scaleBarLengthMiles)) : String.valueOf(scaleBarLengthMiles)) + " mi";
		} else {
			// There are 52.8 hundred-foot units per mile, so the foot bar is 100 times a power of
			// two. Example: 0.1 mi = 5.28 units, log2 ≈ 2.4, floor 2, giving a 400 ft bar drawn at
			// 400/528 of the helper width.
			final double helperPointWidthInHundredFeet = (5280.0 * 0.01) * helperPointWidthInMiles;
			final double wholeLogFeet = Math.floor(Math.log(helperPointWidthInHundredFeet) / Math.log(2));
			final int scaleBarLengthFeet = (int) (100.0 * Math.pow(2, wholeLogFeet));
			scaleBarLengthPixels = (int) (HELPER_POINT_WIDTH_PX * scaleBarLengthFeet / (5280.0 * helperPointWidthInMiles));
			text = String.valueOf(scaleBarLengthFeet) + " ft";
		}

		final int finalScaleBarLength = scaleBarLengthPixels;
		// getLeft() is subtracted from every x so the screen-centred bar and text land correctly
		// inside this view.
		final int leftOffset = getLeft();

		// Draw the scale bar:
		c.drawLine((pScreenWidthInPixels - finalScaleBarLength) / 2 - leftOffset, DISTANCE_FROM_TOP_PX, (pScreenWidthInPixels + finalScaleBarLength) / 2 - leftOffset,
				DISTANCE_FROM_TOP_PX, pBar);
		// The two end tacks are vertical ticks reaching BAR_TACK_LENGTH_PX above and below the bar
		// at each end.
		c.drawLine((pScreenWidthInPixels - finalScaleBarLength) / 2 - leftOffset, DISTANCE_FROM_TOP_PX - BAR_TACK_LENGTH_PX, (pScreenWidthInPixels - finalScaleBarLength) / 2
				- leftOffset, DISTANCE_FROM_TOP_PX + BAR_TACK_LENGTH_PX, pBar);
		c.drawLine((pScreenWidthInPixels + finalScaleBarLength) / 2 - leftOffset, DISTANCE_FROM_TOP_PX - BAR_TACK_LENGTH_PX, (pScreenWidthInPixels + finalScaleBarLength) / 2
				- leftOffset, DISTANCE_FROM_TOP_PX + BAR_TACK_LENGTH_PX, pBar);

		// Draw text indicating the length represented by the bar:
		float w = pText.measureText(text, 0, text.length());
		c.drawText(text, pScreenWidthInPixels / 2 - w / 2.0f - leftOffset, DISTANCE_FROM_TOP_PX - 3.0f * MainActivity.sDensity, pText); // Slightly above the bar

		final CameraPosition cameraPosition = mGoogleMap.getCameraPosition();
		final float zoom_level = cameraPosition.zoom;
		// Rounds the zoom to two decimals, for example 14.5678 becomes 14.57.
		text = String.valueOf(Math.round(100.0 * zoom_level) / 100.0f);
		w = pText.measureText(text, 0, text.length());
		c.drawText(text, pScreenWidthInPixels / 2 - w / 2.0f - leftOffset, DISTANCE_FROM_TOP_PX + 15.0f * MainActivity.sDensity, pText); // Below the bar
	}

}
