package com.google.android.gms.panorama;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

/**
 * Stand-in for Google Play services' PanoramaApi (no panorama viewer in Play services here): a
 * panorama file that exists gets a viewer intent that opens it as an image in whatever viewer the
 * device has; a missing file, or a client that is not connected, fails.
 */
public class PanoramaApi {

    /** The answer of loadPanoramaInfo. */
    public interface PanoramaResult extends Result {
        /** The intent that shows the panorama, or null if there is none. */
        Intent getViewerIntent();
    }

    PanoramaApi() {
    }

    public PendingResult<PanoramaResult> loadPanoramaInfo(GoogleApiClient client, Uri uri) {
        // Play services gives a viewer intent only for a photo holding panorama data; here any
        // readable file, or any URI whose scheme is not file, gets one.
        boolean readable = client.isConnected() && uri != null
                && (!"file".equals(uri.getScheme()) || new File(uri.getPath()).canRead());
        final Status status = new Status(readable ? CommonStatusCodes.SUCCESS : CommonStatusCodes.CANCELED,
                readable ? null : "cannot read " + uri, null);
        final Intent viewer = readable
                ? new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                : null;
        return new PendingResult<PanoramaResult>(new PanoramaResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public Intent getViewerIntent() {
                return viewer;
            }

            @Override
            public String toString() {
                return status.toString();
            }
        });
    }
}
