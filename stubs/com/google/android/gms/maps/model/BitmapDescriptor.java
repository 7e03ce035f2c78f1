package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Stand-in for Google Play services' BitmapDescriptor: keeps the icon's bitmap or drawable resource. */
public final class BitmapDescriptor {
    /**
     * The real BitmapDescriptor is opaque; these fields and getBitmap exist only in this stub.
     */
    private final Bitmap mBitmap;
    private final int mResourceId;
    private Bitmap mDecoded;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        mBitmap = bitmap;
        mResourceId = resourceId;
    }

    /** The icon's bitmap, decoding the resource with the context's resources; null if it can't be decoded. */
    public synchronized Bitmap getBitmap(Context context) {
        if (mBitmap != null) {
            return mBitmap;
        }
        if (mDecoded == null) {
            mDecoded = BitmapFactory.decodeResource(context.getResources(), mResourceId);
        }
        return mDecoded;
    }
}
