package com.google.android.gms.panorama;

import com.google.android.gms.common.api.Api;

/** Stand-in for Google Play services' Panorama: entry points of the panorama stand-in (see PanoramaApi). */
public final class Panorama {
    public static final Api<Api.ApiOptions> API = new Api<>("Panorama.API");
    public static final PanoramaApi PanoramaApi = new PanoramaApi();

    private Panorama() {
    }
}
