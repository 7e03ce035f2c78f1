/*
 * Map view that drives the detail pager from map taps and reports camera motion on the default
 * EventBus. init registers on the bus and asks for the maps library's map; when it arrives it is
 * wrapped, runOnMapReady installs the tap listeners, and then the queued getExtendedMapAsync
 * callbacks run. Camera animations and finger touches post EventMapCameraState moving and then
 * resting. Sticky sheet states are mirrored so an info window tap can decide whether to raise the
 * sheet.
 */
package co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import co.com.zenretia.custombottomsheetbehavior.lib.behaviors.BottomSheetBehaviorGoogleMapsLike;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.impl.DelegatingGoogleMap;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The map view under the detail pager. It gets the maps library's map and wraps it as the
 * extended map, wires marker and info window taps to the pager (a tap opens the info window, a
 * tap on the info window brings up the object's page), and tells the pager's content refresher
 * when the camera moves. Subclasses add the app's objects in runOnMapReady.
 */
public class MapViewWithLoading extends MapView {

    /**
     * NONE ignores info window taps; ANCHOR_BOTTOM_SHEET shows the marker's page and raises the
     * sheet to its anchor point.
     */
    public enum InfoWindowClickAction {
        NONE, ANCHOR_BOTTOM_SHEET
    }

    /**
     * NONE swallows marker taps so the map opens no info window; OPEN_INFO_WINDOW moves the pager
     * and leaves the rest to the map.
     */
    public enum MarkerClickAction {
        NONE, OPEN_INFO_WINDOW
    }

    /**
     * Null until the maps library's map is ready; methods that use it return early while it is
     * null.
     */
    protected GoogleMap mGoogleMap;
    /**
     * Set by the API. While it is null, info window taps do not change the sheet and
     * hideBottomSheet does nothing.
     */
    protected BottomSheetViewPagerWithLoading mBottomSheetViewPagerWithLoading;

    private final List<OnMapReadyCallback> mOnMapReadyCallbacks = new ArrayList<>();
    private InfoWindowClickAction mInfoWindowClickAction = InfoWindowClickAction.ANCHOR_BOTTOM_SHEET;
    private MarkerClickAction mMarkerClickAction = MarkerClickAction.OPEN_INFO_WINDOW;
    /**
     * Mirror of the sheet's last stable state, filled from the sticky event when registering, so
     * it is current even for a sheet that moved before this view existed.
     */
    private int mBottomSheetState = BottomSheetBehaviorGoogleMapsLike.STATE_HIDDEN;

    public MapViewWithLoading(Context context) {
        super(context);
        init();
    }

    public MapViewWithLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapViewWithLoading(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MapViewWithLoading(Context context, GoogleMapOptions options) {
        super(context, options);
        init();
    }

    private void init() {
        // Registering here means the sticky sheet state arrives at construction, not only at
        // attach.
        register();
        getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
            @Override
            public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
                mGoogleMap = new DelegatingGoogleMap(googleMap);
                // Listeners are installed before the queued callbacks run, so a callback may
                // replace them.
                runOnMapReady(mGoogleMap);
                // Copied then cleared, so each callback runs once; one that calls
                // getExtendedMapAsync gets the map at once, since mGoogleMap is already set.
                List<OnMapReadyCallback> callbacks = new ArrayList<>(mOnMapReadyCallbacks);
                mOnMapReadyCallbacks.clear();
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(mGoogleMap);
                }
            }
        });
    }

    /**
     * Registered from construction on, so that subclasses' subscriptions work without their own
     * registration; unregistered while detached.
     */
    private void register() {
        // Both the constructor and attachment call this, and EventBus throws when an object
        // registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        register();
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Runs once the extended map exists, before the callbacks of getExtendedMapAsync.
     */
    protected void runOnMapReady(GoogleMap googleMap) {
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (mMarkerClickAction == MarkerClickAction.NONE) {
                    // Returning true marks the tap as handled, so the map neither opens the info
                    // window nor moves the camera.
                    return true;
                }
                // The pager goes to the marker's object now, so that its page is ready when the
                // info window is tapped; the map itself opens the info window.
                scrollBottomSheetPagerToMarker(marker);
                // False lets the map do its default handling, which opens the marker's info
                // window.
                return false;
            }
        });
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if (mInfoWindowClickAction == InfoWindowClickAction.ANCHOR_BOTTOM_SHEET) {
                    scrollBottomSheetPagerToMarker(marker);
                    // Reads the mirrored state; with no pager supplied the sheet is left as it is.
                    if (mBottomSheetViewPagerWithLoading != null
                            && mBottomSheetState != BottomSheetBehaviorGoogleMapsLike.STATE_EXPANDED) {
                        mBottomSheetViewPagerWithLoading.setBottomSheetState(
                                BottomSheetBehaviorGoogleMapsLike.STATE_ANCHOR_POINT, true);
                    }
                }
            }
        });
    }

    /**
     * Both this and getMap return the same wrapped map, or null before it is ready.
     */
    public GoogleMap getExtendedMap() {
        return mGoogleMap;
    }

    public GoogleMap getMap() {
        return mGoogleMap;
    }

    /**
     * Hands over the extended map: at once when it exists, else once it is ready.
     */
    public void getExtendedMapAsync(OnMapReadyCallback callback) {
        // Example: a callback given before the map is ready waits in the list and runs in
        // onMapReady, after runOnMapReady.
        if (mGoogleMap != null) {
            callback.onMapReady(mGoogleMap);
        } else {
            mOnMapReadyCallbacks.add(callback);
        }
    }

    void setBottomSheetViewPager(BottomSheetViewPagerWithLoading viewPager) {
        mBottomSheetViewPagerWithLoading = viewPager;
    }

    public void setInfoWindowClickAction(InfoWindowClickAction infoWindowClickAction) {
        mInfoWindowClickAction = infoWindowClickAction;
    }

    public void setMarkerClickAction(MarkerClickAction markerClickAction) {
        mMarkerClickAction = markerClickAction;
    }

    /**
     * Moves the camera to the object with the id. The map itself knows no objects by id; a
     * subclass that keeps them does.
     */
    public void animateCameraToId(long id) {
    }

    /**
     * Shows the page of the marker's object in the pager. The map itself does not know which
     * object a marker stands for; a subclass that does scrolls the pager.
     */
    protected void scrollBottomSheetPagerToMarker(Marker marker) {
    }

    /**
     * Animates the camera, telling the content refresher that the camera moves until it is done.
     */
    public void animateCameraWithEvents(CameraUpdate update) {
        // Before the map is ready nothing is posted, so the refresher is never told the camera
        // moves.
        if (mGoogleMap == null) {
            return;
        }
        // Posted before the animation starts. Both finish and cancel post resting, so a cut-short
        // animation does not leave content waiting.
        EventBus.getDefault().postSticky(new EventMapCameraState(true));
        mGoogleMap.animateCamera(update, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                EventBus.getDefault().postSticky(new EventMapCameraState(false));
            }

            @Override
            public void onCancel() {
                EventBus.getDefault().postSticky(new EventMapCameraState(false));
            }
        });
    }

    public void hideBottomSheet() {
        if (mBottomSheetViewPagerWithLoading != null) {
            mBottomSheetViewPagerWithLoading.setBottomSheetState(BottomSheetBehaviorGoogleMapsLike.STATE_HIDDEN, true);
        }
    }

    /**
     * Brings the object of page data into view when it lies off screen; data without a single
     * position (or a new object at 0, 0) leaves the camera alone.
     */
    void showBottomSheetDataLocation(BottomSheetDataWithLoading data) {
        if (mGoogleMap == null || data.getLocationType() != BottomSheetDataWithLoading.LocationType.POINT
                || (data.getLate6() == 0 && data.getLone6() == 0)) {
            return;
        }
        // Divides by 1e6, so 4711000 and -74050000 become 4.711 and -74.05 degrees.
        LatLng position = new LatLng(data.getLate6() / 1e6, data.getLone6() / 1e6);
        // Only an off-screen point moves the camera, and the current zoom is kept.
        if (!mGoogleMap.getProjection().getVisibleRegion().latLngBounds.contains(position)) {
            animateCameraWithEvents(CameraUpdateFactory.newLatLngZoom(position, mGoogleMap.getCameraPosition().zoom));
        }
    }

    /**
     * A finger on the map may move the camera, so content waits until it is lifted.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Other actions, including moves and extra fingers, post nothing.
        if (action == MotionEvent.ACTION_DOWN) {
            EventBus.getDefault().postSticky(new EventMapCameraState(true));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            EventBus.getDefault().postSticky(new EventMapCameraState(false));
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Keeps the state of the sheet over the map; a tap on an info window leaves an expanded
     * sheet expanded.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventBottomSheetState ev) {
        // States that BottomSheetBehaviorGoogleMapsLike.isStateStable rejects leave the mirror
        // unchanged.
        if (BottomSheetBehaviorGoogleMapsLike.isStateStable(ev.state())) {
            mBottomSheetState = ev.state();
        }
    }
}
