package com.google.android.gms.maps.model;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Part of the Google Play services maps stand-in (the real library has no such class): what one
 * GoogleMap holds in memory (markers, polylines, circles, tile overlays, the marker whose info
 * window is open), shared by the map and its shapes so that a shape can remove itself.
 */
public final class MapContents {
    public final List<Marker> markers = new CopyOnWriteArrayList<>();
    public final List<Polyline> polylines = new CopyOnWriteArrayList<>();
    public final List<Circle> circles = new CopyOnWriteArrayList<>();
    public final List<TileOverlay> tileOverlays = new CopyOnWriteArrayList<>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean mChangePosted = new AtomicBoolean(false);
    private final Runnable mOnChange;
    private final InfoWindows mInfoWindows;
    private volatile Marker mInfoWindowMarker;

    /** Opens info windows for the map. */
    public interface InfoWindows {
        /** Shows marker's info window (closing any other); false if the marker has none to show. */
        boolean open(Marker marker);
    }

    /** onChange runs on the main looper after the shown shapes changed; several changes give one run. */
    public MapContents(Runnable onChange, InfoWindows infoWindows) {
        mOnChange = onChange;
        mInfoWindows = infoWindows;
    }

    void changed() {
        if (mChangePosted.compareAndSet(false, true)) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mChangePosted.set(false);
                    mOnChange.run();
                }
            });
        }
    }

    void remove(Object shape) {
        if (shape == mInfoWindowMarker) {
            mInfoWindowMarker = null;
        }
        markers.remove(shape);
        polylines.remove(shape);
        circles.remove(shape);
        tileOverlays.remove(shape);
        changed();
    }

    /** The marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return mInfoWindowMarker;
    }

    void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        boolean opened = mInfoWindows.open(marker);
        if (opened || mInfoWindowMarker == marker) {
            mInfoWindowMarker = opened ? marker : null;
        }
        changed();
    }

    void hideInfoWindow(Marker marker) {
        if (mInfoWindowMarker == marker) {
            mInfoWindowMarker = null;
            changed();
        }
    }
}
