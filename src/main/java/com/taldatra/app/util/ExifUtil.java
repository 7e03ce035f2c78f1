/*
 * Reads the EXIF orientation of a photo URI, turns it into a clockwise rotation, and decodes the
 * photo at reduced size. getExifOrientation feeds getRotationDegrees. readSubsampledBitmapFromUri
 * works on its own and opens the URI twice, first for the bounds and then for the pixels. Both
 * readers get the content resolver from the application instance.
 */
package com.taldatra.app.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import com.taldatra.app.activity.MyApplication;

import java.io.IOException;
import java.io.InputStream;

/**
 * Photo orientation from EXIF, and memory-friendly decoding of picked photos.
 */
public final class ExifUtil {

    private ExifUtil() {}

    /**
     * Clockwise rotation that shows a photo with this EXIF orientation upright; 0 for normal,
     * unknown and mirrored orientations.
     */
    public static int getRotationDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The EXIF orientation of the photo, ORIENTATION_UNDEFINED (0) when it has none. Content URIs
     * are read as a stream, which ExifInterface takes from API 24 on; before that only file URIs
     * are read.
     */
    public static int getExifOrientation(Uri uri) throws IOException {
        // Stays null for a content URI below API 24, or when the resolver gives no stream, and the
        // method then reports ORIENTATION_UNDEFINED.
        ExifInterface exif = null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            exif = new ExifInterface(uri.getPath());
        } else if (Build.VERSION.SDK_INT >= 24) {
            try (InputStream in = MyApplication.getInstance().getContentResolver().openInputStream(uri)) {
                if (in != null) {
                    exif = new ExifInterface(in);
                }
            }
        }
        return exif == null ? ExifInterface.ORIENTATION_UNDEFINED
                : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
    }

    /**
     * Decodes the photo subsampled by the largest power of two that keeps both sides at least
     * the requested size; null when the data is not an image.
     */
    public static Bitmap readSubsampledBitmapFromUri(Uri uri, int reqWidth, int reqHeight) throws IOException {
        ContentResolver cr = MyApplication.getInstance().getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = cr.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // BitmapFactory sets outWidth and outHeight to -1 when it cannot read the bounds, so
        // non-image data ends here without a second read.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // Doubles for as long as halving again still keeps both sides at or above the request. For
        // example, 4000x3000 asked for 1000x1000: a sample size of 2 gives 2000x1500, while 4
        // would give only 750 high, so the sample size stays 2.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        // Fresh options clear inJustDecodeBounds; reusing the old ones would return no bitmap.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        // A new stream is needed, since the bounds pass already consumed the first one.
        try (InputStream in = cr.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
