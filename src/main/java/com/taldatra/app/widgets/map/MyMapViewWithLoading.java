/*
 * Map view that keeps a registry of the markers it places, keyed by id, and keeps that registry in
 * step with a marker loader, EventBus events and shared-preference changes. Construction registers
 * the view on the EventBus and registers a preference listener. runOnMapReady then wires the map
 * listeners, lays out the overlay widgets and restores the camera, and it starts loading tracks
 * and markers if loading was requested earlier. Loaded batches arrive through the
 * MarkerLoaderClient methods, which change the map and mAddedMarkers together. Location and
 * compass events drive a self-drawn blue dot and accuracy circle, whose circle and animators are
 * static and so shared by every instance.
 */
package com.taldatra.app.widgets.map;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import co.com.zenretia.custombottomsheetbehavior.lib.utils.DimensionUtils;

import com.androidmapsextensions.Circle;
import com.androidmapsextensions.CircleOptions;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.TileOverlay;
import com.androidmapsextensions.impl.DelegatingMarker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.common.base.Optional;
import com.google.maps.android.ui.IconGenerator;
import com.taldatra.app.R;
import com.taldatra.app.activity.FragmentSwitchingActivity;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.activity.backstack.OptionalKnownDetailData;
import com.taldatra.app.activity.backstack.ScreenTransition;
import com.taldatra.app.adapters.detailviews.MyBottomSheetViewPager;
import com.taldatra.app.animation.LatLngInterpolator;
import com.taldatra.app.animation.LinearFixed;
import com.taldatra.app.autocomplete.Attribute;
import com.taldatra.app.fragments.CompassSensorBroadcaster;
import com.taldatra.app.loaders.MarkerLoaderClient;
import com.taldatra.app.mapping.ScaleBarOverlay;
import com.taldatra.app.mapping.lines.PolylineContainer;
import com.taldatra.app.mapping.lines.TrackClickResponse;
import com.taldatra.app.mapping.markers.GoogleMapMarker;
import com.taldatra.app.mapping.markers.InternalMarker;
import com.taldatra.app.mapping.networkdata.MapDataFromNetworkContainer;
import com.taldatra.app.mapping.tiles.GoogleMapLayer;
import com.taldatra.app.mapping.tiles.MapLayer;
import com.taldatra.app.mapping.tiles.OfflineMapLayer;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Events.EventAddOrUpdatePointMarker;
import com.taldatra.app.util.Events.EventAddOrUpdateTownMarker;
import com.taldatra.app.util.Events.EventAddPoint;
import com.taldatra.app.util.Events.EventCompassUpdate;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventLocationUpdate;
import com.taldatra.app.util.Events.EventMinutelyTimer;
import com.taldatra.app.util.Events.EventRefreshMapPoints;
import com.taldatra.app.util.Events.EventRefreshMapTracks;
import com.taldatra.app.util.Events.EventReloadMapOrdering;
import com.taldatra.app.util.Events.EventResetMapWithNewTrail;
import com.taldatra.app.util.Events.EventShowOnMap;
import com.taldatra.app.util.Events.EventUpdatePointProxyId;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TagUtils;
import com.taldatra.app.util.format.Strings;
import com.taldatra.app.widgets.links.SpanStringConverter;
import com.taldatra.hamp.type.Datatype;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the MarkerLoaderClient that the shared marker container feeds, so its add, remove and
 * update callbacks must keep the map and mAddedMarkers consistent with each other.
 */
public class MyMapViewWithLoading extends TouchableExtendedMapView implements MarkerLoaderClient {
	
	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly; without
	 * this reference the listener could be garbage collected and stop firing.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mSPListener;
	private IconGenerator mIconFactory = null;
	
	public long lastCameraChangeTime = 0;
	private PolylineContainer mPolylineContainer = null;
	private MapDataFromNetworkContainer mMapDataFromNetworkContainer = null;
	private ScaleBarOverlay mScaleBar = null;
	
	/**
	 * Looked up from the root view in runOnMapReady, so it stays null until the map is ready and
	 * whenever the layout has no view with that id.
	 */
	public View mCenterMarker = null;
	private ImageButton mAddMarkerButton = null;
    private Marker mPositionMarker = null;
    private Marker mTrackInfoMarker = null;
    private CalculatePointMileageInfoTask mCalculatePointMileageInfoTask = null;
	private CalculateTrackMileageInfoTask mCalculateTrackMileageInfoTask = null;
	/**
	 * Width and height in pixels of the currently expanded info window, used by infoWindowHit; it
	 * is reset to null whenever the position or track info marker is hidden.
	 */
	private Pair<Integer, Integer> mInfoWindowExpandedDimsPx = null;
	
    private static final int BLUE_DOT_ANIMATION_DURATION = 500;
    /**
     * Fixed id under which the blue dot is stored in mAddedMarkers; the compass and location
     * handlers look it up to decide between animating and creating the dot.
     */
    public static final long BLUE_DOT_MARKER_ID = 9223372036854775797L;
    public static final long CAMERA_QUEUE_DELAY = 500;
    public static final long CAMERA_QUEUE_POLL_INTERVAL = 100;
    private static final int COMPASS_ANIMATION_DURATION = 130;
    public static final long MARKER_ID_POS = -9999998;
    /**
     * Id given to the single app-local track info marker, which is added directly to the map and
     * not stored in mAddedMarkers.
     */
    public static final long MARKER_ID_TRACK = -9999999;

    /**
     * NaN means no heading has been seen yet, so the first compass event always passes the
     * one-degree filter.
     */
    private static float sLastCompassUpdate = Float.NaN;
    /**
     * Static, so the accuracy circle and the three animators below are shared by all instances of
     * this view and survive a single view being recreated.
     */
    private static Circle sBlueDotCircle = null;
    private static ValueAnimator sBlueDotAnimatorRotation = null;
    private static ValueAnimator sBlueDotAnimatorPosition = null;
    private static ValueAnimator sBlueDotAnimatorAccuracy = null;

	/**
	 * Loading is started at most once per instance: startLoading sets this flag and
	 * setStartLoadingAfterMapReady checks it before doing anything.
	 */
	private boolean mStartedLoading = false;
	private boolean startLoadingAfterMapReady = false;
	
	/**
	 * Concurrent map because the loader callbacks and UI-thread event handlers both touch it;
	 * ConcurrentHashMap rejects null keys and values, and get returns null for an unknown id.
	 */
	private ConcurrentHashMap<Long, GoogleMapMarker> mAddedMarkers = new ConcurrentHashMap<Long, GoogleMapMarker>();
	
	/**
	 * Static switch read by startLoading: true loads map data from the network container, false
	 * loads polylines and markers from the local containers.
	 */
	public static boolean LOAD_FROM_NETWORK = false;
	
	/**
	 * Each of the four constructors passes its arguments to the base view and then runs init, so
	 * every instance registers on the EventBus and for preference changes.
	 */
	public MyMapViewWithLoading(Context context, GoogleMapOptions options) {
		super(context, options);
		init();
	}

	public MyMapViewWithLoading(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MyMapViewWithLoading(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyMapViewWithLoading(Context context) {
		super(context);
		init();
	}

	// Interpolates a bearing in degrees along the shorter arc
	private static float computeRotation(float fraction, float start, float end) {
		// Worked example: start 350, end 10 gives normalizeEnd -340, normalized 20, so the dot
		// turns +20 degrees; at fraction 0.5 the result is 360, wrapped to 0.
		float normalizeEnd = end - start;
		// Adding 360 before the remainder keeps the value non-negative, because Java's % keeps the
		// sign of the dividend; with start and end in [0, 360) the difference lies in (-360, 360).
		float normalizedEndAbs = (normalizeEnd + 360.0f) % 360.0f;
		float direction;
		if (normalizedEndAbs > 180.0f) {
			direction = -1.0f;
		} else {
			direction = 1.0f;
		}
		float rotation;
		if (direction > 0.0f) {
			rotation = normalizedEndAbs;
		} else {
			rotation = normalizedEndAbs - 360.0f;
		}
		// rotation lies in (-180, 180], so the raw result stays within (-180, 540) while start is
		// in [0, 360).
		float result = fraction * rotation + start;
		// Wraps the interpolated bearing back into [0, 360); for example start 10, end 350,
		// fraction 0.5 gives rotation -20 and result 0.
		return (result + 360.0f) % 360.0f;
	}

	// Rotate the blue dot with the compass, ignoring changes below one degree
	@Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
	public void onEvent(EventCompassUpdate ev) {
		// cleanDiff is applied to the heading difference before the one-degree test; headings that
		// change by less than that leave the dot as it is and do not update sLastCompassUpdate.
		if (Float.isNaN(sLastCompassUpdate)
				|| !(Math.abs(CompassSensorBroadcaster.cleanDiff(sLastCompassUpdate - ev.getTrueHeading())) < 1.0f)) {
			sLastCompassUpdate = ev.getTrueHeading();
			// The dot is animated only once it exists in mAddedMarkers; otherwise the branch below
			// creates it from the last stored location.
			if (mAddedMarkers.containsKey(BLUE_DOT_MARKER_ID)) {
				GoogleMapMarker gm = mAddedMarkers.get(BLUE_DOT_MARKER_ID);
				if (gm != null) {
					final Marker m = gm.getMarker();
					if (m != null) {
						final float startRotation = m.getRotation();
						final float endRotation = ev.getTrueHeading();
						// Cancelling the running rotation animator first stops two animators from
						// setting the rotation of the same marker against each other.
						if (sBlueDotAnimatorRotation != null) {
							sBlueDotAnimatorRotation.cancel();
						}
						sBlueDotAnimatorRotation = ValueAnimator.ofFloat(0.0f, 1.0f);
						sBlueDotAnimatorRotation.setDuration(COMPASS_ANIMATION_DURATION);
						sBlueDotAnimatorRotation.setInterpolator(new LinearInterpolator());
						sBlueDotAnimatorRotation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animation) {
								try {
									float v = animation.getAnimatedFraction();
									float bearing = computeRotation(v, startRotation, endRotation);
									if (m != null) {
										m.setRotation(bearing);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						sBlueDotAnimatorRotation.start();
					}
				}
			} else if (SP.getDef().contains("LAST_ME_LOCATION_LATE6") && SP.getDef().contains("LAST_ME_LOCATION_LONE6")) {
				// No blue dot yet, place it at the last known location
				LatLng ll = new LatLng(1e-6 * SP.getDef().getInt("LAST_ME_LOCATION_LATE6", 0),
						1e-6 * SP.getDef().getInt("LAST_ME_LOCATION_LONE6", 0));
				// The stored location is in microdegrees, so a stored value of 47500000 becomes
				// 47.5 degrees; a missing accuracy gives a circle of radius 0 m.
				float accuracym = SP.getDef().getFloat("LAST_ME_LOCATION_ACCURACY", 0.0f);
				BitmapDescriptor blueDot = BitmapDescriptorFactory.fromResource(R.drawable.blue_dot_needle);
				MarkerOptions mo = new MarkerOptions()
					.optionalId(BLUE_DOT_MARKER_ID)
					.position(ll)
					.icon(blueDot)
					.rotation(ev.getTrueHeading())
					.draggable(false)
					.flat(true)
					.clickable(true)
					.zIndex(2.0f)
					.clusterGroup(-1l)
					.anchor(0.5f, 0.5f)
					.infoWindowAnchor(0.0f, 0.0f);
				// addMarker records the dot in mAddedMarkers under BLUE_DOT_MARKER_ID, so the next
				// compass event takes the animation branch instead of creating a second dot.
				addMarker(mo);
				CircleOptions accuracyCircleOptions = new CircleOptions()
					.center(ll)
					.radius(accuracym)
					.fillColor(MyApplication.getInstance().getResources().getColor(R.color.blue_dot_accuracy_fill))
					.strokeColor(MyApplication.getInstance().getResources().getColor(R.color.blue_dot_accuracy_stroke))
					.zIndex(0.1f)
					.strokeWidth(1.0f * MainActivity.sDensity);
				// The circle is added to the map directly and kept only in the static
				// sBlueDotCircle, not in mAddedMarkers.
				sBlueDotCircle = mGoogleMap.addCircle(accuracyCircleOptions);
			}
		}
	}

	// Move the blue dot and its accuracy circle to the new location
	@Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
	public void onEvent(EventLocationUpdate ev) {
		// When the dot already exists, its position and accuracy radius are animated together over
		// BLUE_DOT_ANIMATION_DURATION milliseconds, starting from where the marker currently is.
		if (mAddedMarkers.containsKey(BLUE_DOT_MARKER_ID)) {
			GoogleMapMarker gm = mAddedMarkers.get(BLUE_DOT_MARKER_ID);
			if (gm != null) {
				final Marker m = gm.getMarker();
				if (m != null) {
					if (sBlueDotAnimatorPosition != null) {
						sBlueDotAnimatorPosition.cancel();
					}
					final LatLng startLocation = m.getPosition();
					final LatLng endLocation = new LatLng(ev.getLocation().getLatitude(), ev.getLocation().getLongitude());
					// The starting radius is read from the shared static circle, so the radius
					// animation continues from wherever a cancelled animation left it.
					final double startAccuracy = sBlueDotCircle.getRadius();
					final double endAccuracy = ev.getLocation().getAccuracy();
					// LinearFixed handles the position and a plain linear blend handles the
					// radius; for example a radius going from 20 m to 10 m is 15 m at fraction
					// 0.5.
					final LatLngInterpolator latLngInterpolator = new LinearFixed();
					sBlueDotAnimatorPosition = ValueAnimator.ofFloat(0.0f, 1.0f);
					sBlueDotAnimatorPosition.setDuration(BLUE_DOT_ANIMATION_DURATION);
					sBlueDotAnimatorPosition.setInterpolator(new LinearInterpolator());
					sBlueDotAnimatorPosition.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							try {
								float v = animation.getAnimatedFraction();
								LatLng newLocation = latLngInterpolator.interpolate(v, startLocation, endLocation);
								double newAccuracy = startAccuracy + v * (endAccuracy - startAccuracy);
								if (m != null && sBlueDotCircle != null) {
									m.setPosition(newLocation);
									sBlueDotCircle.setCenter(newLocation);
									sBlueDotCircle.setRadius(newAccuracy);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					sBlueDotAnimatorPosition.start();
				}
			}
		} else {
			// First fix with no dot on the map: the dot is created with rotation 0 and is turned
			// later by compass events.
			LatLng ll = new LatLng(ev.getLocation().getLatitude(), ev.getLocation().getLongitude());
			float accuracym = ev.getLocation().getAccuracy();
			BitmapDescriptor blueDot = BitmapDescriptorFactory.fromResource(R.drawable.blue_dot_needle);
			MarkerOptions mo = new MarkerOptions()
				.optionalId(BLUE_DOT_MARKER_ID)
				.position(ll)
				.icon(blueDot)
				.rotation(0.0f)
				.zIndex(2.0f)
				.draggable(false)
				.flat(true)
				.clickable(true)
				.clusterGroup(-1l)
				.anchor(0.5f, 0.5f)
				.infoWindowAnchor(0.0f, 0.0f);
			addMarker(mo);
			CircleOptions accuracyCircleOptions = new CircleOptions()
				.center(ll)
				.radius(accuracym)
				.zIndex(0.1f)
				.fillColor(MyApplication.getInstance().getResources().getColor(R.color.blue_dot_accuracy_fill))
				.strokeColor(MyApplication.getInstance().getResources().getColor(R.color.blue_dot_accuracy_stroke))
				.strokeWidth(1.0f * MainActivity.sDensity);
			// This replaces the static circle reference, so the circle created by an earlier dot
			// is no longer reachable through sBlueDotCircle.
			sBlueDotCircle = mGoogleMap.addCircle(accuracyCircleOptions);
		}
	}

	/**
	 * Single taps need no handling here; the map click listener set in runOnMapReady deals with
	 * taps on the map.
	 */
	@Override
	public void performOnSingleTapConfirmed(int px, int py) {
	}

	public ScaleBarOverlay getScaleBar() {
		return mScaleBar;
	}
	/**
	 * Package-private accessors let other classes in this package read and replace the position
	 * marker, the track info marker and the two mileage tasks.
	 */
	void setPositionMarker(Marker marker) {
		this.mPositionMarker = marker;
	}
	Marker getPositionMarker() {
		return this.mPositionMarker;
	}
	void setTrackInfoMarker(Marker marker) {
		this.mTrackInfoMarker = marker;
	}
	Marker getTrackInfoMarker() {
		return this.mTrackInfoMarker;
	}
	void setCalculatePointMileageInfoTask(CalculatePointMileageInfoTask task) {
		this.mCalculatePointMileageInfoTask = task;
	}
	CalculatePointMileageInfoTask getCalculatePointMileageInfoTask() {
		return this.mCalculatePointMileageInfoTask;
	}
	void setCalculateTrackMileageInfoTask(CalculateTrackMileageInfoTask task) {
		this.mCalculateTrackMileageInfoTask = task;
	}
	CalculateTrackMileageInfoTask getCalculateTrackMileageInfoTask() {
		return this.mCalculateTrackMileageInfoTask;
	}
	/**
	 * The view only stores the pair; it is cleared to null by hidePosMarker and
	 * hideTrackInfoMarker.
	 */
	public void setInfoWindowExpandedDimsPx(Pair<Integer, Integer> pair) {
		this.mInfoWindowExpandedDimsPx = pair;
	}

	/**
	 * Runs once per constructor; the order does not matter, because both registrations only take
	 * effect when events or preference changes arrive later.
	 */
	private void init() {
		try {
			// EventBus throws EventBusException when the subscriber is already registered; the
			// exception is swallowed so a second init on the same object does not fail.
			EventBus.getDefault().register(this);
		} catch (EventBusException e) {
			// already registered ignore
		}
		// Each branch reacts to one preference key; keys that match no branch are ignored, and
		// most branches do nothing before the polyline container exists.
		mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, @NonNull String key) {
        // A trail change reloads the tracks and also the shared marker container, because both
        // depend on the selected trail.
        if (key.equals("SELECTED_TRAIL")) {
          if (mPolylineContainer != null) {
            mPolylineContainer.loadAsync(true);
          }
          MainActivity.sMarkerContainer.loadAsync();
        } else if (key.equals("MAP_TRACKS_FOR_USER_ID")) {
          if (mPolylineContainer != null) {
            // Tracks are reloaded only when the key still exists, so removing the preference
            // leaves the current tracks on the map.
            if (SP.getDef().contains("MAP_TRACKS_FOR_USER_ID")) {
              mPolylineContainer.loadAsync(true);
            }
          }
        } else if (key.equals("MAP_SHOW_CENTER_MARKER") && mCenterMarker != null){
          // The center marker visibility follows the preference directly; the preference defaults
          // to false, which hides the marker.
          boolean showCenterMarker = SP.getDef().getBoolean(key, false);
          if (showCenterMarker) {
            mCenterMarker.setVisibility(View.VISIBLE);
          } else {
            mCenterMarker.setVisibility(View.GONE);
          }
        } else if (key.equals("FILTER_TRACKS_ON_OFF")) {
          if (mPolylineContainer != null) {
            // Turning the filter off clears all tracks at once, while turning it on reloads them;
            // a missing value counts as on.
            boolean show = SP.getDef().getBoolean("FILTER_TRACKS_ON_OFF", true);
            if (show == false) {
              mPolylineContainer.clearAll();
            } else {
              mPolylineContainer.loadAsync(true);
            }
          }
        } else if (key.equals("ACTIVE_CAB_MODE")) {
          // In the map pick-location mode the add button is hidden; any other mode, including
          // CAB_MODE_NONE, shows it.
          if (SP.getDef().getInt("ACTIVE_CAB_MODE", Constants.CAB_MODE_NONE) == Constants.CAB_MODE_MAP_PICKLOC) {
            if (mAddMarkerButton != null) {
              mAddMarkerButton.setVisibility(View.GONE);
            }
          } else {
            if (mAddMarkerButton != null) {
              mAddMarkerButton.setVisibility(View.VISIBLE);
            }
          }
        }
      }
    };
		// Registered on the default preferences from SP.getDef(), the same store that every key
		// above is read from.
		SP.getDef().registerOnSharedPreferenceChangeListener(mSPListener);
	}

	/**
	 * Acts only when the fine location permission is granted and the map exists; it leaves the
	 * built-in location layer off and starts the compass broadcasts that drive the blue dot.
	 */
	public void turnOnMyLocation() {
		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if (mGoogleMap != null) {
				mGoogleMap.setMyLocationEnabled(false);
				CompassSensorBroadcaster.getInstance().startBroadcasts();
			}
		}
	}

	/**
	 * Same permission and map checks as turnOnMyLocation, but it stops the compass broadcasts.
	 */
	public void turnOffMyLocation() {
		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if (mGoogleMap != null) {
				mGoogleMap.setMyLocationEnabled(false);
				CompassSensorBroadcaster.getInstance().stopBroadcasts();
			}
		}
	}

	@Override
	protected void runOnMapReady(GoogleMap googleMap) {
		// The base class is called first, so mGoogleMap is already set when the listeners and
		// helpers below use it.
		super.runOnMapReady(googleMap);
		Log.e("e",  "runOnMapReady");
		// Long clicks and the marker drag, info window and camera listeners are handled by helper
		// classes that are given this view.
		googleMap.setOnMapLongClickListener(new MapLongClickListener(this));
		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng position) {
				// A tap on empty map closes every transient element: the position marker, the
				// track info marker with its highlight, any open info window and the bottom sheet.
				MyMapViewWithLoading.this.hidePosMarker();
				MyMapViewWithLoading.this.hideTrackInfoMarker();
				Marker infoWindowExpandedMarker = mGoogleMap.getMarkerShowingInfoWindowOrPendingShow();
				if (infoWindowExpandedMarker != null) {
					infoWindowExpandedMarker.hideInfoWindow();
				}
				MyMapViewWithLoading.this.hideBottomSheet();
			}
		});
		googleMap.getReal().setOnPolylineClickListener(new com.google.android.gms.maps.GoogleMap.OnPolylineClickListener() {
			@Override
			public void onPolylineClick(Polyline polyline) {
				// The polyline callback carries no tap position, so the last single-tap-up screen
				// point recorded by the base view is projected back to a LatLng.
				if (MyMapViewWithLoading.this.mGoogleMap != null) {
					Projection projection = MyMapViewWithLoading.this.mGoogleMap.getProjection();
					if (projection != null) {
						int px = lastSingleTapUpX();
						int py = lastSingleTapUpY();
						LatLng ll = projection.fromScreenLocation(new Point(px, py));
						Log.e("e",  "POLY CLICKED !!!!!!!!! "+ll);
						if (MyMapViewWithLoading.this.mPolylineContainer != null) {
							// The tolerance is passed squared: 25 dp at density 2 is 50 px, giving
							// 2500. A null response means the tap was not close enough to any
							// track.
							TrackClickResponse trackClickResponse = MyMapViewWithLoading.this.mPolylineContainer.isLocationOnPath(projection, ll, Math.pow(25.0f * MainActivity.sDensity, 2.0f));
							if (trackClickResponse != null) {
								// The tapped track is highlighted before the bottom sheet is
								// scrolled to its detail page.
								MyMapViewWithLoading.this.mPolylineContainer.highlightTrack(trackClickResponse.getTrackExtended().getId());
								OptionalKnownDetailData data = new OptionalKnownDetailData();
								data.name = trackClickResponse.getTrackExtended().getName();
								// The transition carries the track id and its name, so the detail
								// page can show the name before the full data is loaded.
								ScreenTransition st = ScreenTransition.builder()
									.object_id(trackClickResponse.getTrackExtended().getId())
									.detailType(Optional.of(DetailTypeEnum.TRACK))
									.optionalKnownDetailData(data)
									.whichFragment(FragmentSwitchingActivity.CASE_MAP)
									.bottomSheetState(Optional.of(5))
									.build();
								((MyBottomSheetViewPager)MyMapViewWithLoading.this.mBottomSheetViewPagerWithLoading).scrollToTransition(st, false);
								// A mileage task still running for an earlier track is cancelled
								// and dropped before the info marker for the new track is shown.
								if (MyMapViewWithLoading.this.mCalculateTrackMileageInfoTask != null) {
									MyMapViewWithLoading.this.mCalculateTrackMileageInfoTask.cancel(true);
									MyMapViewWithLoading.this.mCalculateTrackMileageInfoTask = null;
								}
								if (MyMapViewWithLoading.this.mTrackInfoMarker != null) {
									Log.e("e",  "Moving marker");
									MyMapViewWithLoading.this.hidePosMarker();
									MyMapViewWithLoading.this.showTrackInfoMarker(trackClickResponse);
								} else {
									Log.e("e",  "Hiding and showing infomarker");
									MyMapViewWithLoading.this.hidePosMarker();
									MyMapViewWithLoading.this.showTrackInfoMarker(trackClickResponse);
								}
							}
						}
					}
				}
			}
			
		});
		// setOnCameraChangeListener is the older camera callback API; it is wired here together
		// with the info window adapter, so both use this view's state.
		googleMap.setOnMarkerDragListener(new MarkerDragListener(this));
		googleMap.setInfoWindowAdapter(new InfoWindowAdapter(this));
		googleMap.setOnCameraChangeListener(new CameraChangeListener(this));
		
		// The icon generator is created only once the map is ready, and bulkAddRemoveUpdateMarker
		// does nothing while it is still null.
		mIconFactory = new IconGenerator(getContext());
		mIconFactory.setStyle(IconGenerator.STYLE_BLUE);

		// The base map starts with no tiles; applyMapProvider further down picks a Google map type
		// or adds offline tile layers.
		googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
		
		// These three heights are added together below, so the scale bar sits just under the
		// status bar and the scrolling toolbar.
		int statusBarHeight = DimensionUtils.getStatusBarHeight(getContext());
		int scrollBarPadding = DimensionUtils.getScrollToolbarPaddingTop(getContext());
		int scrollBarHeight = DimensionUtils.getToolbarHeight(getContext());

		
		// Scale Bar
		mScaleBar = (ScaleBarOverlay) this.getRootView().findViewById(R.id.scalebar);
		// The scale bar is found in the root view, so the layout must contain R.id.scalebar, and
		// it must sit in a RelativeLayout for the cast below to work.
		mScaleBar.linkMap(googleMap);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mScaleBar.getLayoutParams();
		// Only the margin field is changed and requestLayout is not called, so the new margin
		// takes effect on the next layout pass.
		params.topMargin = statusBarHeight + scrollBarPadding + scrollBarHeight;

		googleMap.getUiSettings().setCompassEnabled(true);
		googleMap.getUiSettings().setMyLocationButtonEnabled(true);
		
		// Called after the UI settings are applied, so the compass broadcasts start only when the
		// location permission is already granted.
		turnOnMyLocation();
		
		// Hide zoom buttons 
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.getUiSettings().setAllGesturesEnabled(true);
		googleMap.getUiSettings().setMapToolbarEnabled(false);
		
        // Optional view: when the layout has no center marker, the visibility setup and the
        // preference branch for it are skipped.
        this.mCenterMarker = getRootView().findViewById(R.id.center_marker);
        if (this.mCenterMarker != null) {
			// The target's screen position is computed only for the log line below; it does not
			// affect where the marker is placed.
			Projection projection = googleMap.getProjection();
			Point screenPosition = projection.toScreenLocation(googleMap.getCameraPosition().target);
			Log.e("e", "camera target="+ googleMap.getCameraPosition().target + " screenPosition="+screenPosition);
			// Sets the starting visibility from the same preference that the listener in init
			// tracks for later changes.
			boolean showCenterMarker = SP.getDef().getBoolean("MAP_SHOW_CENTER_MARKER", false);
			if (showCenterMarker) {
				this.mCenterMarker.setVisibility(View.VISIBLE);
			} else {
				this.mCenterMarker.setVisibility(View.GONE);
			}
		}

		// Push the my location button below the toolbar
		View locationButton = ((View) this.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
		// The margin is toolbar height plus status bar height plus the top padding plus 8 px per
		// whole unit of density; for example 168 + 72 + 24 + 24 = 288 px at density 3.
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
		int toolbarHeight = DimensionUtils.getToolbarHeight(this.getContext());
		int statusHeight = DimensionUtils.getStatusBarHeight(this.getContext());
		toolbarHeight += statusHeight;
		toolbarHeight += (int) getResources().getDimension(R.dimen.scroll_toolbar_padding_top);
		// The cast binds before the multiplication, so a density of 2.625 adds 2 * 8 = 16 px, not
		// 21.
		toolbarHeight += (int) MainActivity.sDensity * 8;
		rlp.topMargin = toolbarHeight;


    // Push the compass below the toolbar
    View compassWidget = this.findViewWithTag("GoogleMapCompass");
    // The compass view is found by its tag and given the same top margin as the location button,
    // so the two stay level.
    RelativeLayout.LayoutParams rlp1 = (RelativeLayout.LayoutParams) compassWidget.getLayoutParams();
    toolbarHeight = DimensionUtils.getToolbarHeight(this.getContext());
    statusHeight = DimensionUtils.getStatusBarHeight(this.getContext());
    toolbarHeight += statusHeight;
    toolbarHeight += (int) getResources().getDimension(R.dimen.scroll_toolbar_padding_top);
    toolbarHeight += (int) MainActivity.sDensity * 8;
    rlp1.topMargin = toolbarHeight;

		// The add button is optional in the layout; its visibility starts from the current cab
		// mode, and the listener in init keeps it in step afterwards.
		this.mAddMarkerButton = (ImageButton) getRootView().findViewById(R.id.add);
		if (this.mAddMarkerButton != null) {
			if (SP.getDef().getInt("ACTIVE_CAB_MODE", Constants.CAB_MODE_NONE) == Constants.CAB_MODE_MAP_PICKLOC) {
				mAddMarkerButton.setVisibility(View.GONE);
			} else {
				mAddMarkerButton.setVisibility(View.VISIBLE);			
			}
			// setImageAlpha takes 0 to 255, so 90 draws the icon at roughly a third of full
			// opacity.
			mAddMarkerButton.setImageAlpha(90);
		}
        // The click listener is set only when the R.id.add view exists.
        if (mAddMarkerButton != null) {
        // A tap posts EventAddPoint and leaves the handling to its subscribers.
        mAddMarkerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	EventBus.getDefault().post(new EventAddPoint());
            }
        });
        }

		// Must run after setMapType(MAP_TYPE_NONE) above, since it can replace that type with a
		// visible Google layer.
		applyMapProvider();
		
		// After map is initialized, animate map to any requested location
		EventShowOnMap ev = EventBus.getDefault().getStickyEvent(EventShowOnMap.class);
		// A sticky EventShowOnMap posted before the map was ready takes priority over restoring
		// the last saved camera.
		if (ev == null) {
	    	// No preexisting center. Load the last lat lon + zoom
	    	float curZoom = this.mGoogleMap.getCameraPosition().zoom;
	    	// The current target is converted to microdegrees and truncated to int so it can be
	    	// compared exactly with the stored E6 values.
	    	int curLate6 = (int) (this.mGoogleMap.getCameraPosition().target.latitude * 1e6);
	    	int curLone6 = (int) (this.mGoogleMap.getCameraPosition().target.longitude * 1e6);
	    	// The stored zoom never lowers the current one; with no saved value and a current zoom
	    	// of 2, the result is 5.
	    	float zoom = Math.max(curZoom, SP.getDef().getFloat("LAST_MAP_ZOOM", 5.0f));
	    	int latE6 = SP.getDef().getInt("LAST_MAP_CENTER_LATE6", Constants.DEFAULT_LATE6);
	    	int lonE6 = SP.getDef().getInt("LAST_MAP_CENTER_LONE6", Constants.DEFAULT_LONE6);
	    	// The camera is moved only when zoom or center differ, which avoids an unneeded camera
	    	// change event.
	    	if (zoom != curZoom || latE6 != curLate6 || lonE6 != curLone6) {
	    		CameraPosition cameraPosition = new CameraPosition.Builder()
	    	    	.target(new LatLng(latE6 / 1e6, lonE6 / 1e6))      // Sets the center of the map
	    	    	.zoom(zoom)                   // Sets the zoom
	    	    	.build();
	    		this.mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	    	}
		} else {
			// animateMap handles the request, and the sticky event is removed so that a later
			// runOnMapReady does not replay it.
			this.animateMap(ev);
			EventBus.getDefault().removeStickyEvent(EventShowOnMap.class);
		}

		Log.e("e",  "startLoadingAfterMapReady="+startLoadingAfterMapReady);
		// Loading requested before the map existed was deferred by setStartLoadingAfterMapReady
		// and is started here.
		if (startLoadingAfterMapReady == true) {
			startLoading();
		}
	}
	

	/**
	 * The body is empty, so calling it has no effect.
	 */
	public void centerMapOnId(long id) {
	}
	
	public LatLng getCenterMarkerLatLng() {
        
		// Converts the center of the center marker view from screen pixels to a map position, so
		// mCenterMarker must be set and the map ready.
		int x = (int) (this.mCenterMarker.getX() + this.mCenterMarker.getWidth() / 2);
		int y = (int) (this.mCenterMarker.getY() + this.mCenterMarker.getHeight() / 2);
		return this.mGoogleMap.getProjection().fromScreenLocation(new Point(x, y));
	}
	
  public void setStartLoadingAfterMapReady() {
  	// Starts loading at once if the map is ready and nothing has started or been deferred;
  	// otherwise it marks loading to start in runOnMapReady. After loading has begun, it does
  	// nothing.
  	if ((mStartedLoading == false) && (startLoadingAfterMapReady == false) && (mGoogleMap != null)) {
  		// When this result arrived, our google map was already ready
  		startLoading();
  	} else if (mStartedLoading == false) {
  		startLoadingAfterMapReady = true;
  	}
  }

  private void startLoading() {
  	Log.e("e", "startLoading");
  	// Set before any loading call, so a second call through setStartLoadingAfterMapReady cannot
  	// start a second load.
  	mStartedLoading = true;
  	// Network loading replaces both local sources; the local branch registers this view with the
  	// marker container before asking it to load, so results reach the callbacks below.
  	if (LOAD_FROM_NETWORK) {
  		this.loadMapDataFromNetwork();
  	} else {
    	loadPolylines();
    	// Registering as a client lets the shared marker container call the bulk methods of this
    	// view with its results.
    	MainActivity.sMarkerContainer.addMarkerLoaderClient(this);
    	MainActivity.sMarkerContainer.loadAsync();
  	}
  }
  
	public void loadPolylines() {
		// The container is created lazily once and reused, so later calls only trigger another
		// asynchronous load.
		if (mPolylineContainer == null) {
			mPolylineContainer = new PolylineContainer(getActivity(), this.mGoogleMap, this);
		}
		mPolylineContainer.loadAsync();
	}
	
	public void loadMapDataFromNetwork() {
		// Created lazily on first use, like the polyline container, then asked to load
		// asynchronously.
		if (mMapDataFromNetworkContainer == null) {
			mMapDataFromNetworkContainer = new MapDataFromNetworkContainer(getActivity(), this.mGoogleMap, this);
		}
		mMapDataFromNetworkContainer.loadAsync();
	}
	
	// Re-key a marker whose point got a new id
	@Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventUpdatePointProxyId ev) {
		// Nothing happens when the old id is unknown; otherwise the same marker object moves from
		// the old key to the new one, and its id is updated everywhere it is stored.
		long oldId = ev.getOldId();
		long newId = ev.getNewId();
		if (mAddedMarkers.containsKey(oldId)) {
			GoogleMapMarker mwid = mAddedMarkers.get(oldId);
			if (mwid != null) {
				mwid.setId(newId);
				mwid.setVersion(Optional.<Long>of(1l)); // Assume version 1 if new
				mwid.getMarker().setOptionalId(newId);		
				// The old key is removed before the new one is put, so the marker is never listed
				// under both ids at once.
				mAddedMarkers.remove(oldId);
				mAddedMarkers.put(newId, mwid);
			}
		}
	}
	
	// This is for cases where the user explicitly drills into 
	// a place, recent place, etc. When a location is found.
	@Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventShowOnMap ev) {
		// The bottom sheet is scrolled to the detail page before the camera is animated, without a
		// page animation.
		this.mBottomSheetViewPagerWithLoading.scrollToId(ev.getId(), ev.getDetailType(), false);
		this.animateMap(ev);
	}
    
	@Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
	public void onEvent(EventResetMapWithNewTrail ev) {
		// The fallback zoom here is 4, while runOnMapReady falls back to 5 when no zoom is saved.
		float zoom = SP.getDef().getFloat("LAST_MAP_ZOOM", 4.0f);
	  	int latE6 = SP.getDef().getInt("LAST_MAP_CENTER_LATE6", Constants.DEFAULT_LATE6);
	  	int lonE6 = SP.getDef().getInt("LAST_MAP_CENTER_LONE6", Constants.DEFAULT_LONE6);
		CameraPosition cameraPosition = new CameraPosition.Builder()
    	.target(new LatLng(latE6 / 1e6, lonE6 / 1e6))      // Sets the center of the map
    	.zoom(zoom)                   // Sets the zoom
    	.build();
		this.mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		
		// The order here is: recenter on the stored position, drop every track and marker, then
		// reload markers and post a reload of the ordering. Tracks are dropped only when a
		// polyline container exists.
		if (mPolylineContainer != null) {
			// clearAll removes the drawn tracks and abandonAndRestart restarts track loading for
			// the new trail.
			mPolylineContainer.clearAll();
			mPolylineContainer.abandonAndRestart();
		}
		bulkRemoveAll();
		// bulkRemoveAll above also removes the blue dot marker, so its circle is removed here and
		// the next location or compass event recreates both.
		if (sBlueDotCircle != null) {
			sBlueDotCircle.remove();
			sBlueDotCircle = null;
		}
		MainActivity.sMarkerContainer.loadAsync();
		// All three parts of the reload request are left absent.
		EventBus.getDefault().post(new EventReloadMapOrdering(Optional.absent(), Optional.absent(), Optional.absent()));
	}
	
	// Update the timestamps of markers
	@Subscribe(sticky=false)
    public void onEvent(EventMinutelyTimer ev) {
		// This subscriber sets no thread mode, so EventBus delivers it on the posting thread; the
		// concurrent map allows iterating while other threads change it.
		for (Map.Entry<Long, GoogleMapMarker> e : this.mAddedMarkers.entrySet()) {
			GoogleMapMarker mwid = e.getValue();
			// Only user markers carry an age and accuracy snippet, such as an age followed by "+-"
			// and a distance; other marker types are skipped.
			if (mwid.getDatatype() == Datatype.USER) {
				final Marker m = mwid.getMarker();
				if (m != null) {
					String snippet = Strings.prettyMsecAge(System.currentTimeMillis() - m.getPositionTime(), "never") + " +- " + Strings.prettyDistance(m.getPositionAccuracy());
					// The snippet is replaced only when one already exists and its text changed,
					// so markers without a snippet are never given one.
					if (m.getSnippet() != null && m.getSnippet().equals(snippet) == false) {
						m.setSnippet(snippet);
						if (m.isInfoWindowShown()) {
							// Refresh the InfoWindow
							m.hideInfoWindow();
							m.showInfoWindow();
						}
					}
				}
			}
		}
	}
	
	// Filter may have changed
	@Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
	public void onEvent(EventRefreshMapTracks ev) {
		// Restarting the track loader makes it reapply the current filter.
		if (this.mPolylineContainer != null) {
			this.mPolylineContainer.abandonAndRestart();
		}
	}

	// Filter may have changed
	@Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
	public void onEvent(EventRefreshMapPoints ev) {
		// The marker container reloads and returns its results through the bulk callbacks of this
		// view.
		MainActivity.sMarkerContainer.loadAsync();
	}
		
	// Add/update point
	@Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
	public void onEvent(EventAddOrUpdatePointMarker ev) {
		// Point coordinates are in microdegrees; for example 47500000 becomes 47.5 degrees.
		LatLng position = new LatLng(ev.getPoint().getLate6() / 1e6, ev.getPoint().getLone6() / 1e6);
		SortedSet<Pair<Attribute, Boolean>> newAttributeSet = 
			Attributes.getInstance().getAlphaSortedAttributeSetForTags(ev.getPoint().getTags());
		// Known ids are updated in place, keeping the same marker object, and unknown ids get a
		// new marker.
		if (mAddedMarkers.containsKey(ev.getPoint().getId())) {
			final GoogleMapMarker mwid = mAddedMarkers.get(ev.getPoint().getId());
			// The icon is chosen from the point's tags and the active custom attribute filter, and
			// a water flag selects the descriptor variant.
			int newRes = Attributes.getInstance()
				.getSingleIconResourceSmall(ev.getPoint().getTags(), 
					SP.getDef().getCustomAttributeFilters().getActiveSet());
        	boolean hasWater = Attributes.getInstance().hasWater(newAttributeSet);
        	BitmapDescriptor bd = Attributes.getInstance().getBitmapDescriptor(newRes, hasWater);
        		mwid.getMarker().setIcon(bd);
        		mwid.setAttributeSet(newAttributeSet);
			// Read before the title and snippet change so that an open window can be hidden and
			// shown again below to redraw its content.
			boolean infoWindowOpen = mwid.getMarker().isInfoWindowShown();
			mwid.setTitle(ev.getPoint().getName());
			mwid.setSnippet(Strings.cleanUpHalfmileTitle(SpanStringConverter.stringToSpannedOrRtf(ev.getPoint().getDescription())));
			mwid.getMarker().setTitle(ev.getPoint().getName());
			mwid.getMarker().setSnippet(Strings.cleanUpHalfmileTitle(SpanStringConverter.stringToSpannedOrRtf(ev.getPoint().getDescription())));
			// 100 microdegrees is 0.0001 degrees in latitude or longitude.
			if (Math.abs((int)(mwid.getPosition().latitude * 1e6) - (int)ev.getPoint().getLate6()) > 100 ||
				Math.abs((int)(mwid.getPosition().longitude * 1e6) - (int)ev.getPoint().getLone6()) > 100) {
				// Moved a lot
				mwid.setPosition(position);
			}
			mwid.setPosition(position);
			// Hide and show the info window to force update
			if (infoWindowOpen == true) {
				mwid.getMarker().hideInfoWindow();
				mwid.getMarker().showInfoWindow();
			}
		} else if (mAddedMarkers.containsKey(ev.getPoint().getId()) == false) {
			// Add a new marker to the map
			Marker m = null;
			// New points go into cluster group 0 with a 0.9 alpha, above the base zIndex and below
			// the blue dot at 2.0.
			MarkerOptions mo = new MarkerOptions()
				.parents(Optional.absent())
				.children(Optional.absent())
				.attributeSet(newAttributeSet)
				.isTown(false)
				.datatype(Datatype.POINT)
				.position(position)
				.eleme2(ev.getPoint().getEleme2())
				.alpha(0.9f)
				.zIndex(1.0f)
				.visible(true)
				.optionalId(ev.getPoint().getId())
				.anchor(0.5f, 0.5f)
				.clusterGroup(-0l)
				.title(ev.getPoint().getName())
				.snippet(SpanStringConverter.stringToSpanned(ev.getPoint().getDescription()).toString());
			// Added straight to the map, not through addMarker, so the registry entry is built
			// from the point and its id.
			m = mGoogleMap.addMarker(mo);

			com.taldatra.hamp.type.Point point = ev.getPoint();
			GoogleMapMarker mwid = new GoogleMapMarker(m, point);
			mAddedMarkers.put(mwid.getId(), mwid);
			final Marker m1 = m;
			// Showing the info window is posted to the UI handler so it runs after the marker has
			// been added.
			MainActivity.sUiHandler.post(new Runnable() {
				@Override
				public void run() {
					// We are on main thread - show it
					m1.showInfoWindow();
				}
			});
		}
	}
	
	@Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
	public void onEvent(EventAddOrUpdateTownMarker ev) {
		// The town position and name come from its tags; a town without both late6 and lone6 is
		// ignored.
		Optional<Integer> late6 = TagUtils.getIntByKey(ev.getTown().getTags(), "late6");
		Optional<Integer> lone6 = TagUtils.getIntByKey(ev.getTown().getTags(), "lone6");
		if (late6.isPresent() && lone6.isPresent()) {
			LatLng position = new LatLng(late6.get() / 1e6, lone6.get() / 1e6);
			Optional<String> newName = TagUtils.getStringByKey(ev.getTown().getTags(), "name");
			if (mAddedMarkers.containsKey(ev.getTown().getId())) {
				GoogleMapMarker mwid = mAddedMarkers.get(ev.getTown().getId());
								
				// A title change regenerates the label icon, because town markers draw their name
				// as a bitmap from mIconFactory.
				if (newName.isPresent() && mwid.getMarker().getTitle().equals(newName.get()) == false) {
					// Track title changes
					Bitmap bm = mIconFactory.makeIcon(newName.get());
					BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bm); // cannot use abstraction layer call here
					mwid.getMarker().setIcon(icon);
					mwid.getMarker().setIconDescriptor(icon);
					// The size is stored in dp; for example a 120 px wide bitmap at density 3
					// gives 40 dp. infoWindowHit reads these dims.
					mwid.getMarker().setIconWidthDp((int)(bm.getWidth() / MainActivity.sDensity));
					mwid.getMarker().setIconHeightDp((int)(bm.getHeight() / MainActivity.sDensity));
					mwid.setTitle(newName.get());
					mwid.getMarker().setTitle(newName.get());
				}
				
				boolean infoWindowOpen = mwid.getMarker().isInfoWindowShown();
				// The marker moves only when either coordinate is off by more than 100
				// microdegrees, which ignores small differences.
				if (Math.abs((int)(mwid.getPosition().latitude * 1e6) - late6.get()) > 100 ||
					Math.abs((int)(mwid.getPosition().longitude * 1e6) - lone6.get()) > 100) {
					mwid.setPosition(position);
				}		
				// Showing the window again makes an already open info window redraw with the new
				// title.
				if (infoWindowOpen) {
					mwid.getMarker().showInfoWindow();
				}
			} else if (mAddedMarkers.containsKey(ev.getTown().getId()) == false) {
				// Add a new marker to the map
				Marker m = null;
				// A new town needs a name tag, because Guava's Optional.get throws
				// IllegalStateException on an absent value.
				Bitmap bm = this.mIconFactory.makeIcon(newName.get());
				BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bm); // cannot use ABSTRACT LAYER call here - manual control
				MarkerOptions mo = new MarkerOptions()
					.datatype(Datatype.RELATION)
					.position(position)
					.eleme2(0)
					.iconDescriptor(icon)
					.icon(icon)
					.mainmileageE5(0)
					.title(newName.get())
					.snippet("")
					.visible(true)
					.alpha(0.9f)
					.zIndex(1.0f)
					.optionalId(ev.getTown().getId())
					.mapPriority(Optional.of(1.f))
					.isTown(true)
					.parents(Optional.absent())
					.children(Optional.absent())
					.clusterGroup(0l)
					.anchor(0.5f, 1.0f);

				m = mGoogleMap.addMarker(mo);
				// Towns anchor at the bottom center of the label and have a fixed map priority of
				// 1.
				GoogleMapMarker mwid = new GoogleMapMarker(m, mo);
				mAddedMarkers.put(mwid.getId(), mwid);
				final Marker m1 = m;
				MainActivity.sUiHandler.post(new Runnable() {
					@Override
					public void run() {
						// We are on main thread - show it
						m1.showInfoWindow();
					}
				});
			}
		}
	}
	
	/**
	 * Returns the live map, not a copy, so callers see and make changes the view itself relies on.
	 */
	public ConcurrentHashMap<Long, GoogleMapMarker> getAddedMarkers() {
		return this.mAddedMarkers;
	}
	
	@Override
	public void animateCameraToId(long id) {
		// Unknown ids are ignored; the zoom only ever increases, up to the marker's lowest
		// rendered zoom, which is stored scaled by 1000, so 13500 means 13.5.
		final GoogleMapMarker mwid = this.mAddedMarkers.get(id);
		if (mwid != null) {
			float zoom = this.mGoogleMap.getCameraPosition().zoom;
			if (mwid.getMarker().getMinMaxZoomRendered() != null) {
				zoom = Math.max(zoom, mwid.getMarker().getMinMaxZoomRendered().first / 1000.0f);
			}
			this.animateCameraWithEvents(CameraUpdateFactory.newLatLngZoom(mwid.getPosition(), zoom));
			// The info window is opened at once, while the camera is still moving.
			mwid.getMarker().showInfoWindow();
		}
	}
	
	private void showTrackInfoMarker(final TrackClickResponse trackClickResponse) {
		// Highlights the track, replaces any earlier track info marker and cancels its mileage
		// task, then shows the new marker and starts a fresh mileage calculation.
		if (this.mPolylineContainer != null) {
			this.mPolylineContainer.highlightTrack(trackClickResponse.getTrackExtended().getId());
		}
		// At most one track info marker exists; the old one is removed by its optional id before a
		// new one is added.
		if (this.mTrackInfoMarker != null) {
			this.mGoogleMap.removeMarker(this.mTrackInfoMarker.getOptionalId());
			this.mTrackInfoMarker= null;
			if (this.mCalculateTrackMileageInfoTask != null) {
				this.mCalculateTrackMileageInfoTask.cancel(true);
				this.mCalculateTrackMileageInfoTask = null;
			}
		}
		// A 1x1 transparent bitmap makes the marker itself invisible, so only its info window
		// shows at the snapped tap point.
		Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(MyApplication.getInstance().getResources().getColor(R.color.transparent));
		// Track info marker is special - it is app local (non syn)
		this.mTrackInfoMarker = this.mGoogleMap.addMarker(new MarkerOptions()
			.optionalId(MARKER_ID_TRACK)
			.position(trackClickResponse.getSnappedClickLL())
			.alpha(1.0f).visible(true).animateFadeInOut(false).clusterGroup(-1l)
			.icon(BitmapDescriptorFactory.fromBitmap(bmp))
			.title(trackClickResponse.getTrackExtended().getName()));
		// The window is opened after 50 ms and only if the marker is still there, since a map tap
		// in between may have hidden it.
		MainActivity.sUiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (MyMapViewWithLoading.this.mTrackInfoMarker != null) {
					MyMapViewWithLoading.this.mTrackInfoMarker.showInfoWindow();
				}
			};
		}, 50L);
		if (this.mCalculateTrackMileageInfoTask != null) {
			this.mCalculateTrackMileageInfoTask.cancel(true);
		}
		this.mCalculateTrackMileageInfoTask = new CalculateTrackMileageInfoTask(this);
		// The mileage work runs on the mileage calculator thread group and receives the click
		// response.
		this.mCalculateTrackMileageInfoTask.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.MILEAGE_CALCULATOR, trackClickResponse);
	}
	
	void hidePosMarker() {
		// The point mileage task is cancelled, but the field keeps its reference.
		if (this.mCalculatePointMileageInfoTask != null) {
			this.mCalculatePointMileageInfoTask.cancel(true);
		}
		if (this.mPositionMarker != null) {
			this.mPositionMarker.remove();
			this.mPositionMarker = null;
			// Clearing the stored dims makes infoWindowHit report no hit until new dims are set.
			this.setInfoWindowExpandedDimsPx(null);
		}
	}
	
	void hideTrackInfoMarker() {
		// Removes the highlight even when no track info marker exists.
		if (this.mPolylineContainer != null) {
			this.mPolylineContainer.removeHighlighting();
		}
		if (this.mTrackInfoMarker != null) {
			this.mGoogleMap.removeMarker(this.mTrackInfoMarker.getOptionalId());
			this.mTrackInfoMarker = null;
			this.setInfoWindowExpandedDimsPx(null);
		}
		// Cancels and drops any running track mileage task, so its result cannot arrive for a
		// marker that no longer exists.
		if (this.mCalculateTrackMileageInfoTask != null) {
			this.mCalculateTrackMileageInfoTask.cancel(true);
			this.mCalculateTrackMileageInfoTask = null;
		}
	}
	
	private void showTrackInfoMarker(long id) {
		// Used when showing a track from an event: the container is created on demand, and the
		// marker goes at the track start point.
		if (mPolylineContainer == null) {
			mPolylineContainer = new PolylineContainer(this.getContext(), this.mGoogleMap, this);
		}
		mPolylineContainer.highlightTrack(id);
		if (mTrackInfoMarker != null) {
			mTrackInfoMarker.remove();
			mTrackInfoMarker = null;
			if (mCalculateTrackMileageInfoTask != null) {
				mCalculateTrackMileageInfoTask.cancel(true);
			}
		}
		// Unlike the tap path, this marker uses a visible 100x100 blue square as its icon.
		final Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(MyApplication.getInstance().getResources().getColor(R.color.Blue));
		final LatLng pos = mPolylineContainer.getTrackStartLL(id);
		final String name = mPolylineContainer.getTrackName(id);
		if ((pos != null) && (name != null)) {
			// No marker is added when the track has no known start point or name, so the highlight
			// can show without a marker.
			mTrackInfoMarker = (Marker) this.mGoogleMap.bulkAddMarker(
			new ArrayList<MarkerOptions>() {
				{
					add(new MarkerOptions().optionalId(MARKER_ID_TRACK)
						.position(pos)
						.alpha(1.0f).visible(true).animateFadeInOut(false).clusterGroup(-1l)
						.icon(BitmapDescriptorFactory.fromBitmap(bmp)).title(name));
				}
			}).get(0);
			// The info window is opened on the next turn of the UI handler, and only if the marker
			// still exists.
			MainActivity.sUiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mTrackInfoMarker != null) {
						mTrackInfoMarker.showInfoWindow();
					}
				}
			});
		}
		if (mCalculateTrackMileageInfoTask != null) {
			mCalculateTrackMileageInfoTask.cancel(true);
		}
	}
	
	@Override
	public void updateTownMarkerTitle(final long id, final String title) {
				// May be called off the UI thread, so the change is posted; nothing happens until
				// the map is ready, or when the id is not registered.
				MainActivity.sUiHandler.post(new Runnable() {
					@Override
					public void run() {
						// We are on main thread - update it
						if (mIconFactory != null) {
							Bitmap bm = mIconFactory.makeIcon(title);
							BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bm); // ABSTRACT LAYER call here
							GoogleMapMarker mwid = mAddedMarkers.get(id);
							Marker m = mwid != null ? mwid.getMarker() : null;
							if (m != null) {
								m.setIcon(icon);
								m.setTitle(title);
							}
						}
					}
				});

	}
	
	// We are on background thread here
	private void generateTownIcon(MarkerOptions mo) {
		// BitmapDescriptorFactory fails unless the Maps SDK is initialized, and this runs on a
		// background thread where that is not certain.
		MapsInitializer.initialize(MyApplication.getInstance());

		if (mo.getIsTown()) {
			// The title becomes the label bitmap; its size in dp is stored so the info window hit
			// test can size the marker box.
			Bitmap bm = mIconFactory.makeIcon(mo.getTitle());
			BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bm); // ABSTRACT LAYER call here
			mo.icon(icon);
			mo.iconDescriptor(BitmapDescriptorFactory.fromBitmap(bm));
			mo.iconWidthDp((int)(bm.getWidth() / MainActivity.sDensity));
			mo.iconHeightDp((int)(bm.getHeight() / MainActivity.sDensity));
		}
	}
	
	@Override
	public void bulkAddRemoveUpdateMarker(
		List<MarkerOptions> markerOptionsToAdd, 
		List<InternalMarker> internalMarkersToAdd,
		Collection<Long> markerIdsToRemove,
		Collection<MarkerOptions> markersToUpdate,
		boolean interruptIfClustering) {
		// The two lists are paired by index, so a size mismatch would attach the wrong internal
		// data to a marker.
		if (markerOptionsToAdd.size() != internalMarkersToAdd.size()) {
			throw new IllegalArgumentException("markerOptionsToAdd.size() != internalMarkersToAdd.size()");
		}
		// Until runOnMapReady creates the icon factory, the whole batch is dropped without any
		// change.
		if (mIconFactory != null) {
			for (MarkerOptions mo : markerOptionsToAdd) {
				if (mo.getIsTown()) {
					generateTownIcon(mo);
				}
			}
			for (MarkerOptions mo : markersToUpdate) {
				if (mo.getIsTown()) {
					generateTownIcon(mo);
				}
			}
			// Now we are ready to update ui elements for smooth zoom
			markerIdsToRemove.remove(BLUE_DOT_MARKER_ID); // The blue dot is an app local element, never removed by the loader
			// Ids not in mAddedMarkers, or those without a map marker, are skipped when the
			// removal list is built.
			List<Marker> markersToRemove = new ArrayList<Marker>(markerIdsToRemove.size());
			for (Long id : markerIdsToRemove) {
				if (mAddedMarkers.containsKey(id)) {
					if (mAddedMarkers.get(id).getMarker() != null) {
						markersToRemove.add(mAddedMarkers.get(id).getMarker());
					}
				}
			}
			Log.e("e",  "bulkAddRemoveUpdate: "+markerOptionsToAdd.size()+" "+markersToRemove.size() + " " + markersToUpdate);
			// The returned markers are assumed to be in the same order as markerOptionsToAdd,
			// because they are paired with internalMarkersToAdd by index below.
			List<Marker> ret = mGoogleMap.bulkAddRemoveUpdateMarker(markerOptionsToAdd, markersToRemove, markersToUpdate, interruptIfClustering);
			Log.e("e",  "markers ADDED: "+ret.size());
			// Every requested id is removed from the registry, including ids that had no marker on
			// the map.
			for (Long id : markerIdsToRemove) {
				mAddedMarkers.remove(id);
			}
			for (int i=0; i<ret.size(); i++) {
				Marker mr = ret.get(i);
				// Each new registry entry combines the map marker with its internal data, keyed by
				// the id that the wrapper reports.
				final GoogleMapMarker mwid = new GoogleMapMarker(mr, internalMarkersToAdd.get(i));
				// Removed ids were taken out of mAddedMarkers above, before the new entries are put.
				mAddedMarkers.put(mwid.getId(), mwid);
			}
		}
	}
	
	@Override
	public void bulkRemoveAll() {
		// Collects every registered marker, the blue dot included, removes them from the map in
		// one batch and then empties the registry.
		final List<Marker> markersToRemoveOnMainThread = new ArrayList<Marker>(mAddedMarkers.size());
		for (Map.Entry<Long, GoogleMapMarker> e : mAddedMarkers.entrySet()) {
			GoogleMapMarker mwid = e.getValue();
			Marker m = mwid.getMarker();
			markersToRemoveOnMainThread.add(m);
		}
		mGoogleMap.bulkRemoveMarker(markersToRemoveOnMainThread);
		// Cleared after the map removal, so the registry never lists markers that are already
		// gone.
		mAddedMarkers.clear();
	}

    @Override
    public boolean isAdded() {
        // Returns true unconditionally, so the marker container always treats this client as
        // attached.
        return true;
    }
	
	@Override
	public void updateMarkerTitleSnippet(final long id, final String title, final String snippet) {
				// Posted to the UI thread; ids that are no longer registered are ignored when the
				// task runs.
				MainActivity.sUiHandler.post(new Runnable() {
					@Override
					public void run() {
						// We are on main thread - update it
						GoogleMapMarker mwid = mAddedMarkers.get(id);
						Marker m = mwid != null ? mwid.getMarker() : null;
						if (m != null) {
							m.setTitle(title);
							m.setSnippet(snippet);
						}
					}
				});
	}
	
	@Override
	public Set<Long> currentMarkers() {
		// A live view of the registry keys, not a copy: it changes as markers are added or
		// removed.
		return ((AbstractMap<Long, GoogleMapMarker>) this.mAddedMarkers).keySet();
	}
	
	@Override
	public InternalMarker getMarker(long id) {
		// Returns null for ids that are not registered.
		return this.mAddedMarkers.get(id);
	}
	
	@Override
	public void removeMarker(long markerId) {
		Log.e("e", "GoogleMap: removing marker "+markerId);
		// The marker is removed from the map by its id and then from the registry.
		mGoogleMap.removeMarker(markerId);
		this.mAddedMarkers.remove(markerId);
	}
	
	@Override
	public void addMarker(MarkerOptions mo) {
		// The registry key is the options' optional id, so callers must set it; an existing entry
		// under the same id is replaced.
		Marker m = mGoogleMap.addMarker(mo);
		GoogleMapMarker googleMapMarker = new GoogleMapMarker(m, mo);
		mAddedMarkers.put(mo.getOptionalId(), googleMapMarker);
	}
	
	@Override
	public void updateMarkerId(long currentId, long newId) {
		// The new wrapper is stored under newId; unknown ids are ignored.
		GoogleMapMarker mwid = mAddedMarkers.get(currentId);
		if (mwid != null) {
			GoogleMapMarker newGoogleMapMarker = new GoogleMapMarker(mwid, newId);
			mAddedMarkers.put(newId, newGoogleMapMarker);
		}
	}
	
	public void animateMap(EventShowOnMap ev) {
		// Picks the camera target in this order: the bounds in the event, then its point, then the
		// position of the registered marker; without any of them the camera stays put.
		Pair<Integer, Integer> minMaxZoomRendered = null;
		GoogleMapMarker mwid = mAddedMarkers.get(ev.getId());
		if (mwid != null) {
			Marker m = mwid.getMarker();
			if (m != null) {
				minMaxZoomRendered = m.getMinMaxZoomRendered();
			}
		}
		float curZoom = this.mGoogleMap.getCameraPosition().zoom;
		// The default target zoom is 12, replaced by the marker's lowest rendered zoom when it has
		// one.
		float zoomTo = 12.0f;
		if (minMaxZoomRendered != null && minMaxZoomRendered.first >= 0) {
			// Stored scaled by 1000, so 15000 gives 15.0; a negative value keeps the default of
			// 12.
			zoomTo = minMaxZoomRendered.first * 1.0f / 1000.0f;
		}
		// The camera never zooms out: current zoom 14 and target 12 give 14.
		zoomTo = Math.max(curZoom, zoomTo);
		double lat = Double.NaN;
		double lon = Double.NaN;
		if (ev.getSwLate6().isPresent() && ev.getSwLone6().isPresent() && ev.getNeLate6().isPresent() && ev.getNeLone6().isPresent()) {
			if (ev.getSwLate6() != ev.getNeLate6() && ev.getSwLone6() != ev.getNeLone6()) {
				// With a bounds request the camera fits the box inside the full screen with 50 dp
				// padding, and lat and lon stay NaN, so the point animation below is skipped.
				int padding = (int)(50.0f * MainActivity.sDensity);
				LatLngBounds llb = new LatLngBounds(
				       new LatLng(ev.getSwLate6().get() / 1e6, ev.getSwLone6().get() / 1e6), // SW
				       new LatLng(ev.getNeLate6().get() / 1e6, ev.getNeLone6().get() / 1e6));   // NE
				// Screen size comes from the configuration in dp times density; for example 400 dp
				// at density 2.5 gives 1000 px.
				int widthPx = (int)(MainActivity.sConfiguration.screenWidthDp * MainActivity.sDensity);
				int heightPx = (int)(MainActivity.sConfiguration.screenHeightDp * MainActivity.sDensity);
				final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(llb, widthPx, heightPx, padding);
				this.mGoogleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
					@Override
					public void onCancel() {}
					@Override
					public void onFinish() {}
				});
				// After the bounds animation starts, the track info marker is shown at the start
				// of the track with this id.
				this.showTrackInfoMarker(ev.getId());
			}
		} else if (ev.getLate6().isPresent() && ev.getLone6().isPresent()) {
			if (ev.getLate6().isPresent() && ev.getLone6().isPresent()) {
				lat = ev.getLate6().get() / 1e6;
				lon = ev.getLone6().get() / 1e6;
			}
		} else {
			Log.e("e", "NO LAT ON");
			// With no coordinates in the event, a registered marker supplies the target; an
			// unknown id leaves lat and lon as NaN.
			if (mwid != null) {
				lat = mwid.getPosition().latitude;
				lon = mwid.getPosition().longitude;
				Log.e("e", "SEtting lat lon based on marker pos");
			}
		}
		// NaN in either coordinate means no target was found, and the camera is not moved.
		if (Double.isNaN(lat) || Double.isNaN(lon)) {
			// Not available
		} else {
			Log.e("ANIMATING", "animating camera to "+lat+" "+lon);
			final LatLng ll = new LatLng(lat, lon);
			// If already on screen and higher zoom than currently, just keep the camera where it is
  		boolean isOnScreen = this.mGoogleMap.getProjection().getVisibleRegion().latLngBounds.contains(ll);
    	// A point already visible at a closer zoom keeps that zoom instead of zooming to zoomTo.
    	if (isOnScreen && this.mGoogleMap.getCameraPosition().zoom > zoomTo) {
    		zoomTo = this.mGoogleMap.getCameraPosition().zoom;
    	}
  		// Any other open info window is closed first, so only the target marker's window is shown.
  		Marker infoWindowExpandedMarker = mGoogleMap.getMarkerShowingInfoWindowOrPendingShow();
  		if (infoWindowExpandedMarker != null) {
  			infoWindowExpandedMarker.hideInfoWindow();
  		}
  		// The target marker's info window opens before the camera starts moving.
  		if (mwid != null) {
    		final Marker m = mwid.getMarker();
    		m.showInfoWindow();
  		}
    	// The camera change goes through animateCameraWithEvents of the base view.
    	animateCameraWithEvents(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoomTo));
		}
	}
	
	private boolean infoWindowHit(int px, int py) {
		// See if hit info window
		boolean hit = false;
		// Reports a hit only while an info window is shown and its pixel size is known; otherwise
		// the result is false.
		final Marker infoWindowExpandedMarker = mGoogleMap.getMarkerShowingInfoWindowOrPendingShow();
		if (infoWindowExpandedMarker != null && infoWindowExpandedMarker.isInfoWindowShown() && mInfoWindowExpandedDimsPx != null){
			LatLng markerpos = infoWindowExpandedMarker.getPosition();
			Point markerposscreen = mGoogleMap.getProjection().toScreenLocation(markerpos);
			
			// Marker box edges
			float markeranchoru = infoWindowExpandedMarker.getAnchorU();
			float markeranchorv = infoWindowExpandedMarker.getAnchorV();
			int markerwidthdp = infoWindowExpandedMarker.getIconWidthDp();
			int markerheightdp = infoWindowExpandedMarker.getIconHeightDp();
			int markerwidthpx = (int) (markerwidthdp * MainActivity.sDensity);
			int markerheightpx = (int) (markerheightdp * MainActivity.sDensity);
			// Marker box from its anchor: at screen (500, 800), size 40x40 dp at density 2 (80 px)
			// and anchor (0.5, 1.0), left 460, right 540, top 720, bottom 800.
			int markerleft = (int)(markerposscreen.x - markerwidthpx * markeranchoru);
			int markerright = (int)(markerposscreen.x + markerwidthpx * (1.0f-markeranchoru));
			int markerbottom = (int)(markerposscreen.y + markerheightpx * (1.0f-markeranchorv));
			int markertop = (int)(markerposscreen.y - markerheightpx * markeranchorv);
			
			// Info window box edges
			int infowidthpx = mInfoWindowExpandedDimsPx.first;
			int infoheightpx = mInfoWindowExpandedDimsPx.second;
			// The window is centered over the marker and sits on the marker's top edge; a 300x150
			// px window over that marker spans x from 350 to 650 and y from 570 to 720.
			int infoleft = (markerleft + markerright) / 2 - infowidthpx / 2;
			int inforight = (markerleft + markerright) / 2 + infowidthpx / 2;
			int infobottom = markertop;
			int infotop = markertop - infoheightpx;
			// The edges count as inside, so in the example a tap at (500, 600) hits and a tap at
			// (500, 730) does not.
			hit = (infoleft <= px && px <= inforight && infotop <= py && py <= infobottom);	
		}
		return hit;
	}
	

	/**
	 * Tap-up handling is left empty; the map click listener and the polyline click listener set in
	 * runOnMapReady deal with taps.
	 */
	@Override
	public void performOnSingleTapUp(final int px, final int py) {
	}

	public void clearSelection() {
		// Retract any info window other than the blue dot's
		if (this.mGoogleMap != null) {
			// The blue dot's info window is left open, and any other marker's window is hidden.
			Marker marker = this.mGoogleMap.getMarkerShowingInfoWindowOrPendingShow();
			if (marker != null && marker.getOptionalId() != BLUE_DOT_MARKER_ID) {
				marker.hideInfoWindow();
			}
		}
	}
	
	private void declusterify(Marker cluster) {
		// Clustering is switched on before the given cluster is expanded.
		mGoogleMap.clusterify(true);
		mGoogleMap.declusterify(cluster);
	}

	private Activity getActivity() {
		// Walks the ContextWrapper chain down to the first Activity.
		Context context = this.getContext();
		 while (context instanceof ContextWrapper) {
		     if (context instanceof Activity) {
		         return (Activity)context;
		     }
		     context = ((ContextWrapper)context).getBaseContext();
		 }
		 // Returns null when the chain ends without an Activity, for example for a view built with
		 // an application context.
		 return null;
	}
	
	public void applyMapProvider() {
		if (mGoogleMap != null) {
			try {
				// A SQLException while reading or applying the layers is reported as an alert
				// crouton and leaves the map in whatever state it reached.
				List<MapLayer> mapLayerList = SP.getDef().getMapLayerList();
				// First see if any google layers are visible, 
				// if so show them and nothing else
				for (MapLayer ml : mapLayerList) {
					if (ml instanceof GoogleMapLayer) {
						if (ml.isVisible()) {
							// The first visible Google layer wins: every tile overlay is removed
							// and that layer's map type is used, and the offline layers are
							// skipped.
							for (TileOverlay to : mGoogleMap.getTileOverlays()) {
								to.remove();
							}
							this.mGoogleMap.setMapType(ml.getMapType());
							return;
						}
					}
				}				
				// With no visible Google layer the base map is cleared, and only the visible
				// offline layers are added as tile overlays.
				this.mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
				for (TileOverlay to : this.mGoogleMap.getTileOverlays()) {
					to.remove();
				}
				// Google maps are not visible. We start with no maps.
				for (MapLayer ml : mapLayerList) {
					// Offline layers are added in list order, and those not visible are skipped.
					if (ml instanceof OfflineMapLayer) {
						if (ml.isVisible()) {
							((OfflineMapLayer)ml).addSelfToMap(this.mGoogleMap);
						}
					}
				}
			} catch (SQLException e) {
		    	// A database failure reading the layers is shown to the user through the crouton
		    	// event with the exception attached.
		    	EventBus.getDefault().post(new EventCrouton("Database Error. Bad or removed SD card? ", Style.ALERT, e));
			}
		}
	}
	
	private boolean scrollToMeButtonHit(int px, int py) {
		// Returns false unconditionally, so no tap is treated as hitting that button.
		return false;
	}

	@Override protected void scrollBottomSheetPagerToMarker(final Marker marker) {
		// The marker is cast to DelegatingMarker, so a marker of any other class fails the cast.
		DelegatingMarker dm = (DelegatingMarker)marker;
		if (dm != null) {
			long id = dm.getOptionalId();
			// Town markers open the town detail page and every other marker opens the point detail
			// page.
			DetailTypeEnum dte = dm.isTown() ? DetailTypeEnum.TOWN : DetailTypeEnum.POINT;
			if (mBottomSheetViewPagerWithLoading != null) {
				// The pager scrolls without animation, and its name is filled from the marker
				// title before the full detail loads.
				boolean anim = false;
				OptionalKnownDetailData data = new OptionalKnownDetailData();
				data.name = dm.getTitle();
				ScreenTransition st = ScreenTransition.builder()
						.object_id(id)
						.detailType(Optional.<DetailTypeEnum>of(dte))
						.optionalKnownDetailData(data)
						.whichFragment(FragmentSwitchingActivity.CASE_MAP)
						.build();		
				((MyBottomSheetViewPager)mBottomSheetViewPagerWithLoading).scrollToTransition(st, anim);

			}
		}
	}

}
