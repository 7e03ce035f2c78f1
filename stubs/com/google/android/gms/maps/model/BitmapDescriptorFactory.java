package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Stand-in for Google Play services' BitmapDescriptorFactory: wraps a bitmap or a drawable resource as a marker icon. */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image");
        }
        return new BitmapDescriptor(image, 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        // Unlike the real factory, this never throws before maps are initialized.
        return new BitmapDescriptor(null, resourceId);
    }
}
