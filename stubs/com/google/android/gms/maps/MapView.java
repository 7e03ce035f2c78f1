package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Stand-in for Google Play services' MapView (no map renderer here): holds one GoogleMap, which
 * getMapAsync delivers on the main looper. It draws a plain background in a colour for the map
 * type, and on top, as the real view does, the controls: zoom buttons (id 1), the my-location
 * button (id 2, beside them in one RelativeLayout) and the compass (tag "GoogleMapCompass"),
 * and the open info window. Taps, long presses, drags, double taps and pinches go to the map.
 * The camera survives onSaveInstanceState/onCreate.
 */
public class MapView extends FrameLayout {
    private static final String STATE_CAMERA = "com.google.android.gms.maps.MapView.camera";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private GoogleMap mMap;
    private View mSurface;
    private RelativeLayout mControls;
    private View mZoomControls;
    private View mMyLocationButton;
    private FrameLayout mInfoWindowFrame;

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The options argument is ignored here, unlike the real MapView, which builds its map with
     * them.
     */
    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        init();
    }

    private void init() {
        mMap = new GoogleMap(this);
        final float density = getResources().getDisplayMetrics().density;

        mSurface = new Surface(getContext());
        addView(mSurface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mInfoWindowFrame = new FrameLayout(getContext());
        mInfoWindowFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.onInfoWindowTap();
            }
        });
        addView(mInfoWindowFrame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mControls = new RelativeLayout(getContext());
        addView(mControls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        int size = Math.round(40 * density);
        int margin = Math.round(12 * density);

        LinearLayout zoom = new LinearLayout(getContext());
        zoom.setOrientation(LinearLayout.VERTICAL);
        zoom.setId(1);
        zoom.addView(controlButton("+", new OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomControl(1);
            }
        }), new LinearLayout.LayoutParams(size, size));
        zoom.addView(controlButton("\u2212", new OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomControl(-1);
            }
        }), new LinearLayout.LayoutParams(size, size));
        RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        zoomParams.setMargins(margin, margin, margin, margin);
        mZoomControls = zoom;
        mControls.addView(zoom, zoomParams);

        mMyLocationButton = controlButton("Me", new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMyLocation();
            }
        });
        mMyLocationButton.setId(2);
        RelativeLayout.LayoutParams myLocationParams = new RelativeLayout.LayoutParams(size, size);
        myLocationParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        myLocationParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        myLocationParams.setMargins(margin, margin, margin, margin);
        mControls.addView(mMyLocationButton, myLocationParams);

        TextView compass = new TextView(getContext());
        compass.setText("N");
        compass.setGravity(Gravity.CENTER);
        compass.setTag("GoogleMapCompass");
        // The compass only shows while the map is rotated, which the stand-in map never is.
        compass.setVisibility(GONE);
        RelativeLayout.LayoutParams compassParams = new RelativeLayout.LayoutParams(size, size);
        compassParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        compassParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        compassParams.setMargins(margin, margin, margin, margin);
        mControls.addView(compass, compassParams);

        refreshControls();
    }

    private Button controlButton(String label, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setTextColor(Color.DKGRAY);
        button.setBackgroundColor(Color.argb(0xE0, 0xFF, 0xFF, 0xFF));
        button.setPadding(0, 0, 0, 0);
        button.setOnClickListener(listener);
        return button;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        double[] camera = savedInstanceState != null ? savedInstanceState.getDoubleArray(STATE_CAMERA) : null;
        if (camera != null) {
            mMap.setCamera(new CameraPosition(new LatLng(camera[0], camera[1]), (float) camera[2]));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = mMap.getCameraPosition();
        outState.putDoubleArray(STATE_CAMERA, new double[]{camera.target.latitude, camera.target.longitude, camera.zoom});
    }

    /**
     * These four lifecycle methods are empty in this stub, unlike the real MapView, which needs
     * them forwarded to run, pause and release its map.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    // ---- called by GoogleMap ----

    /** Redraws, and moves the open info window to its marker (or drops it once the marker's window is closed). */
    void refresh() {
        mSurface.invalidate();
        Marker open = mMap.contents.getInfoWindowMarker();
        if (open == null || !open.isVisible()) {
            mInfoWindowFrame.removeAllViews();
            mInfoWindowFrame.setVisibility(GONE);
            return;
        }
        Projection projection = mMap.getProjection();
        Rect icon = mMap.iconRect(open, projection);
        float anchorX = icon.left + open.getInfoWindowAnchorU() * icon.width();
        float anchorY = icon.top + open.getInfoWindowAnchorV() * icon.height();
        mInfoWindowFrame.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mInfoWindowFrame.setTranslationX(anchorX - mInfoWindowFrame.getMeasuredWidth() / 2f);
        mInfoWindowFrame.setTranslationY(anchorY - mInfoWindowFrame.getMeasuredHeight());
        mInfoWindowFrame.setVisibility(VISIBLE);
    }

    void showInfoWindow(View window) {
        mInfoWindowFrame.removeAllViews();
        if (window.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        mInfoWindowFrame.addView(window);
    }

    /** The default white bubble around an adapter's contents. */
    View frameInfoContents(View contents) {
        FrameLayout frame = new FrameLayout(getContext());
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        frame.setPadding(pad, pad, pad, pad);
        frame.setBackgroundColor(Color.WHITE);
        frame.addView(contents);
        return frame;
    }

    /** The default info window: the title in bold over the snippet. */
    View defaultInfoWindow(String title, String snippet) {
        TextView text = new TextView(getContext());
        text.setTextColor(Color.BLACK);
        text.setText(title == null ? snippet : snippet == null ? title : title + "\n" + snippet);
        if (title != null) {
            text.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        }
        return frameInfoContents(text);
    }

    /** Shows the controls the settings ask for, inside the map's padding. */
    void refreshControls() {
        UiSettings settings = mMap.getUiSettings();
        mZoomControls.setVisibility(settings.isZoomControlsEnabled() ? VISIBLE : GONE);
        mMyLocationButton.setVisibility(mMap.isMyLocationEnabled() && settings.isMyLocationButtonEnabled() ? VISIBLE : GONE);
        int[] padding = mMap.getPadding();
        mControls.setPadding(padding[0], padding[1], padding[2], padding[3]);
    }

    private void zoomControl(int delta) {
        mMap.zoomBy(delta);
        mMap.cameraSettled();
    }

    /**
     * Here the button only centres on the GPS provider's last known fix, and does nothing without
     * fine-location permission or without such a fix; the real button moves to the device location
     * shown by the my-location layer.
     */
    private void goToMyLocation() {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Location last = manager != null ? manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
        if (last != null) {
            mMap.centerOn(new LatLng(last.getLatitude(), last.getLongitude()));
        }
    }

    /** Draws the background and turns touches into map gestures. */
    private final class Surface extends View {
        private final GestureDetector mGestures;
        private final ScaleGestureDetector mScale;
        private boolean mMoved = false;

        Surface(Context context) {
            super(context);
            mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    mMap.onTap(e.getX(), e.getY());
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (mMap.getUiSettings().areGesturesEnabled()) {
                        mMap.zoomBy(1);
                        mMoved = true;
                    }
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    mMap.onLongPress(e.getX(), e.getY());
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    if (!mMap.isDragging() && mMap.getUiSettings().areGesturesEnabled()) {
                        mMap.panBy(distanceX, distanceY);
                        mMoved = true;
                    }
                    return true;
                }
            });
            mScale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    if (mMap.getUiSettings().areGesturesEnabled()) {
                        mMap.zoomBy((float) (Math.log(detector.getScaleFactor()) / Math.log(2.0)));
                        mMoved = true;
                    }
                    return true;
                }
            });
        }

        @Override
        protected void onDraw(Canvas canvas) {
            switch (mMap.getMapType()) {
                case GoogleMap.MAP_TYPE_NONE:
                    canvas.drawColor(Color.rgb(0xE5, 0xE3, 0xDF));
                    break;
                case GoogleMap.MAP_TYPE_SATELLITE:
                case GoogleMap.MAP_TYPE_HYBRID:
                    canvas.drawColor(Color.rgb(0x3B, 0x4A, 0x30));
                    break;
                case GoogleMap.MAP_TYPE_TERRAIN:
                    canvas.drawColor(Color.rgb(0xE4, 0xEB, 0xD3));
                    break;
                default:
                    canvas.drawColor(Color.rgb(0xF2, 0xEF, 0xE9));
                    break;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (mMap.isDragging()) {
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    mMap.onDrag(event.getX(), event.getY());
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    mMap.onDragEnd();
                }
                return true;
            }
            mScale.onTouchEvent(event);
            mGestures.onTouchEvent(event);
            if (mMoved && (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
                mMoved = false;
                mMap.cameraSettled();
            }
            return true;
        }
    }
}
