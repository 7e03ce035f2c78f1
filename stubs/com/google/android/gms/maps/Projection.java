package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for Google Play services' Projection: converts between screen pixels and LatLng with
 * Web Mercator, for the camera and view size at the time it was made. The world is 256 dp wide at
 * zoom 0 and doubles with each zoom level; the camera target sits at the centre of the view less
 * the map's padding.
 */
public final class Projection {
    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;
    private final int[] mPadding;
    private final double mWorldSize;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mPadding = padding.clone();
        mWorldSize = worldSize(camera.zoom, density);
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /** Longitude as a fraction of the world's width, 0 at 180° W. */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world's height, 0 at the top (about 85° N). */
    static double mercatorY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromMercator(double x, double y) {
        y = Math.max(0.0, Math.min(1.0, y));
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360.0 - 180.0);
    }

    private double centerX() {
        return mPadding[0] + (mWidth - mPadding[0] - mPadding[2]) / 2.0;
    }

    private double centerY() {
        return mPadding[1] + (mHeight - mPadding[1] - mPadding[3]) / 2.0;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = mercatorX(location.longitude) - mercatorX(mCamera.target.longitude);
        // The copy of the world nearest the camera.
        dx -= Math.floor(dx + 0.5);
        double dy = mercatorY(location.latitude) - mercatorY(mCamera.target.latitude);
        return new Point((int) Math.round(centerX() + dx * mWorldSize), (int) Math.round(centerY() + dy * mWorldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromMercator(mercatorX(mCamera.target.longitude) + (point.x - centerX()) / mWorldSize,
                mercatorY(mCamera.target.latitude) + (point.y - centerY()) / mWorldSize);
    }

    /** The area inside the padding. */
    public VisibleRegion getVisibleRegion() {
        int left = mPadding[0];
        int top = mPadding[1];
        int right = mWidth - mPadding[2];
        int bottom = mHeight - mPadding[3];
        LatLng nearLeft = fromScreenLocation(new Point(left, bottom));
        LatLng nearRight = fromScreenLocation(new Point(right, bottom));
        LatLng farLeft = fromScreenLocation(new Point(left, top));
        LatLng farRight = fromScreenLocation(new Point(right, top));
        LatLngBounds bounds;
        if (right - left >= mWorldSize) {
            // The whole width of the world is in view.
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, -180.0), new LatLng(farLeft.latitude, 179.999999));
        } else {
            bounds = new LatLngBounds(nearLeft, farRight);
        }
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
