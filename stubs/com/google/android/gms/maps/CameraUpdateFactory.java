package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Stand-in for Google Play services' CameraUpdateFactory: makes camera changes, fitting bounds with Web Mercator. */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, int[] padding, float density) {
                return cameraPosition;
            }
        });
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return newCameraPosition(new CameraPosition(latLng, zoom));
    }

    /** Fits the bounds into the map's view (less its padding and this padding on each side); fails before the view has a size. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, int[] mapPadding, float density) {
                int w = width - mapPadding[0] - mapPadding[2];
                int h = height - mapPadding[1] - mapPadding[3];
                if (width <= 0 || height <= 0) {
                    throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet;"
                            + " use newLatLngBounds(LatLngBounds, int, int, int) to give the size");
                }
                return fit(bounds, w, h, padding, density);
            }
        });
    }

    /** Fits the bounds into a width x height area (less padding on each side) centred on the map. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight, int[] mapPadding, float density) {
                return fit(bounds, width, height, padding, density);
            }
        });
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        double west = Projection.mercatorX(bounds.southwest.longitude);
        double east = Projection.mercatorX(bounds.northeast.longitude);
        if (east < west) {
            east += 1.0;
        }
        double top = Projection.mercatorY(bounds.northeast.latitude);
        double bottom = Projection.mercatorY(bounds.southwest.latitude);
        double zoom0Size = Projection.worldSize(0, density);
        double fitX = (east - west) > 0 ? Math.max(1, width - 2 * padding) / ((east - west) * zoom0Size) : Double.MAX_VALUE;
        double fitY = (bottom - top) > 0 ? Math.max(1, height - 2 * padding) / ((bottom - top) * zoom0Size) : Double.MAX_VALUE;
        // No zoom limit is applied here. For bounds of a single point, both fits are
        // Double.MAX_VALUE and the zoom comes out near 1024, whereas the library stops at the
        // map's maximum zoom.
        float zoom = (float) (Math.log(Math.min(fitX, fitY)) / Math.log(2.0));
        return new CameraPosition(Projection.fromMercator((west + east) / 2.0, (top + bottom) / 2.0), zoom);
    }
}
