package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapContents;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleMap (no map renderer here): keeps markers, polylines,
 * circles, tile overlays, padding, map type and camera in memory; its MapView draws a plain
 * background for the map type, the controls and the open info window. Camera changes apply at once
 * (animations included) and the camera change listener is told on the main looper (after a
 * gesture, when it ends). Taps, long presses,
 * drags and pinches on the MapView reach the click, long-click, marker, polyline, info-window and
 * marker-drag listeners, hit-testing through the Projection.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;
    private static final double MAX_LATITUDE = 85.05112878;
    /** Touch slop around thin lines and icon-less markers, in dp. */
    private static final float HIT_SLOP_DP = 12.0f;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** True if the listener handled the click; otherwise the map opens the info window and centres the marker. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /** Makes the view of a marker's info window: the whole window, or else only its contents. */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView mView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    final MapContents contents;
    private final UiSettings mUiSettings;
    private volatile CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mMapType = MAP_TYPE_NORMAL;
    private final int[] mPadding = new int[4];
    private boolean mMyLocationEnabled = false;
    private Marker mDragged;

    private OnMapClickListener mMapClickListener;
    private OnMapLongClickListener mMapLongClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnMarkerDragListener mMarkerDragListener;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private OnPolylineClickListener mPolylineClickListener;
    private OnCameraChangeListener mCameraChangeListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    GoogleMap(final MapView view) {
        mView = view;
        contents = new MapContents(new Runnable() {
            @Override
            public void run() {
                view.refresh();
            }
        }, new MapContents.InfoWindows() {
            @Override
            public boolean open(Marker marker) {
                View window = infoWindowView(marker);
                if (window != null) {
                    view.showInfoWindow(window);
                }
                return window != null;
            }
        });
        mUiSettings = new UiSettings(new Runnable() {
            @Override
            public void run() {
                view.refreshControls();
            }
        });
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(contents, options);
        contents.markers.add(marker);
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(contents, options);
        contents.polylines.add(polyline);
        return polyline;
    }

    public final Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(contents, options);
        contents.circles.add(circle);
        return circle;
    }

    public final TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(contents, options);
        contents.tileOverlays.add(overlay);
        return overlay;
    }

    public final CameraPosition getCameraPosition() {
        return mCamera;
    }

    public final void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    public final void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public final void animateCamera(CameraUpdate update, CancelableCallback callback) {
        // The move ends at once, so onCancel is never called here, while the real map calls it
        // when a later camera change or stopAnimation cuts the animation short.
        applyCamera(update);
        if (callback != null) {
            final CancelableCallback cb = callback;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cb.onFinish();
                }
            });
        }
    }

    public final Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight(), mPadding, density());
    }

    public final UiSettings getUiSettings() {
        return mUiSettings;
    }

    public final int getMapType() {
        return mMapType;
    }

    public final void setMapType(int type) {
        mMapType = type;
        mView.refresh();
    }

    /** Space at the edges (px) kept free of the camera target and the controls. */
    public final void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
        mView.refreshControls();
        mView.refresh();
    }

    int[] getPadding() {
        return mPadding.clone();
    }

    public final boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    /** Shows the my-location button (with UiSettings); its tap centres the map on the GPS provider's last fix. */
    public final void setMyLocationEnabled(boolean enabled) {
        // No permission check here, while the real map throws SecurityException when location
        // permission is missing.
        mMyLocationEnabled = enabled;
        mView.refreshControls();
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mMapLongClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public final void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mMarkerDragListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public final void setOnPolylineClickListener(OnPolylineClickListener listener) {
        mPolylineClickListener = listener;
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    // ---- camera ----

    private float density() {
        return mView.getResources().getDisplayMetrics().density;
    }

    private void applyCamera(CameraUpdate update) {
        setCamera(update.change.apply(mCamera, mView.getWidth(), mView.getHeight(), mPadding.clone(), density()));
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraSettled();
            }
        });
    }

    void setCamera(CameraPosition position) {
        double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, position.target.latitude));
        // Zoom is always clamped to MIN_ZOOM..MAX_ZOOM here, while the real map's zoom range
        // depends on the map type and the place shown.
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        mCamera = new CameraPosition(new LatLng(latitude, position.target.longitude), zoom);
        mView.refresh();
    }

    void cameraSettled() {
        if (mCameraChangeListener != null) {
            mCameraChangeListener.onCameraChange(mCamera);
        }
    }

    /** Moves the camera by a drag of dx, dy pixels (a gesture). */
    void panBy(float dx, float dy) {
        Point center = getProjection().toScreenLocation(mCamera.target);
        setCamera(new CameraPosition(getProjection().fromScreenLocation(
                new Point(Math.round(center.x + dx), Math.round(center.y + dy))), mCamera.zoom));
    }

    /** Changes the zoom by delta levels, keeping the target (a gesture or zoom button). */
    void zoomBy(float delta) {
        setCamera(new CameraPosition(mCamera.target, mCamera.zoom + delta));
    }

    /** Centres the map on a point, keeping the zoom (my-location button, marker tap). */
    void centerOn(LatLng target) {
        setCamera(new CameraPosition(target, mCamera.zoom));
        cameraSettled();
    }

    // ---- gestures, called by MapView on the main thread ----

    void onTap(float x, float y) {
        Marker open = contents.getInfoWindowMarker();
        Marker marker = markerAt(x, y);
        if (marker != null) {
            if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
                marker.showInfoWindow();
                centerOn(marker.getPosition());
            }
            return;
        }
        Polyline polyline = polylineAt(x, y);
        if (polyline != null && mPolylineClickListener != null) {
            mPolylineClickListener.onPolylineClick(polyline);
            return;
        }
        if (open != null) {
            open.hideInfoWindow();
        }
        if (mMapClickListener != null) {
            mMapClickListener.onMapClick(getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    void onInfoWindowTap() {
        Marker open = contents.getInfoWindowMarker();
        if (open != null && mInfoWindowClickListener != null) {
            mInfoWindowClickListener.onInfoWindowClick(open);
        }
    }

    /** A long press starts dragging a draggable marker under it, else is a long click on the map. */
    void onLongPress(float x, float y) {
        Marker marker = markerAt(x, y);
        if (marker != null && marker.isDraggable()) {
            mDragged = marker;
            if (mMarkerDragListener != null) {
                mMarkerDragListener.onMarkerDragStart(marker);
            }
        } else if (mMapLongClickListener != null) {
            mMapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    boolean isDragging() {
        return mDragged != null;
    }

    void onDrag(float x, float y) {
        mDragged.setPosition(getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        if (mMarkerDragListener != null) {
            mMarkerDragListener.onMarkerDrag(mDragged);
        }
    }

    void onDragEnd() {
        Marker marker = mDragged;
        mDragged = null;
        if (mMarkerDragListener != null) {
            mMarkerDragListener.onMarkerDragEnd(marker);
        }
    }

    // ---- hit tests ----

    /** The visible marker whose icon covers x, y, topmost (highest z-index, then last added) first. */
    Marker markerAt(float x, float y) {
        List<Marker> markers = new ArrayList<>(contents.markers);
        Collections.reverse(markers);
        Collections.sort(markers, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(b.getZIndex(), a.getZIndex());
            }
        });
        Projection projection = getProjection();
        for (Marker marker : markers) {
            if (marker.isVisible() && iconRect(marker, projection).contains(Math.round(x), Math.round(y))) {
                return marker;
            }
        }
        return null;
    }

    /** Where the marker's icon lies on screen (an icon-less marker gets a small square round its anchor). */
    android.graphics.Rect iconRect(Marker marker, Projection projection) {
        Point p = projection.toScreenLocation(marker.getPosition());
        BitmapDescriptor icon = marker.getIcon();
        Bitmap bitmap = icon != null ? icon.getBitmap(mView.getContext()) : null;
        int slop = Math.round(HIT_SLOP_DP * density());
        int w = bitmap != null ? bitmap.getWidth() : 2 * slop;
        int h = bitmap != null ? bitmap.getHeight() : 2 * slop;
        int left = Math.round(p.x - marker.getAnchorU() * w);
        int top = Math.round(p.y - marker.getAnchorV() * h);
        return new android.graphics.Rect(left, top, left + w, top + h);
    }

    /** The visible, clickable polyline passing within reach of x, y, topmost first. */
    private Polyline polylineAt(float x, float y) {
        List<Polyline> polylines = new ArrayList<>(contents.polylines);
        Collections.reverse(polylines);
        Collections.sort(polylines, new Comparator<Polyline>() {
            @Override
            public int compare(Polyline a, Polyline b) {
                return Float.compare(b.getZIndex(), a.getZIndex());
            }
        });
        Projection projection = getProjection();
        for (Polyline polyline : polylines) {
            if (!polyline.isVisible() || !polyline.isClickable()) {
                continue;
            }
            double reach = Math.max(polyline.getWidth() / 2.0, HIT_SLOP_DP * density());
            Point previous = null;
            for (LatLng point : polyline.getPoints()) {
                Point p = projection.toScreenLocation(point);
                if (previous != null && distanceToSegment(x, y, previous, p) <= reach) {
                    return polyline;
                }
                previous = p;
            }
        }
        return null;
    }

    private static double distanceToSegment(float x, float y, Point a, Point b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / lengthSquared));
        return Math.hypot(x - (a.x + t * dx), y - (a.y + t * dy));
    }

    /** The adapter's window, or its contents in a plain frame, or else title and snippet; null when there is nothing to show. */
    private View infoWindowView(Marker marker) {
        if (mInfoWindowAdapter != null) {
            View window = mInfoWindowAdapter.getInfoWindow(marker);
            if (window != null) {
                return window;
            }
            View contents = mInfoWindowAdapter.getInfoContents(marker);
            if (contents != null) {
                return mView.frameInfoContents(contents);
            }
        }
        if (marker.getTitle() == null && marker.getSnippet() == null) {
            return null;
        }
        return mView.defaultInfoWindow(marker.getTitle(), marker.getSnippet());
    }
}
