package com.taldatra.app.util;

/**
 * The constants the app reads: everything in ConstantsBase plus the keys added after it. The key
 * strings are stored in preferences, so a value here must not change once shipped.
 */
public class Constants extends ConstantsBase {

    /**
     * Preference key of the HAMP server host; when it is absent the Thrift helpers use the
     * production host they name.
     */
    public static final String HAMP_HOST = "HAMP_HOST";

    /**
     * Preference key of the shop's domain (a bare domain is reached over https; one with a scheme
     * and port, such as http://127.0.0.1:8089, exactly as given).
     */
    public static final String SHOP_HOST = "SHOP_HOST";

    /**
     * Preference key of the tile server's base URL (scheme, host and port), read where the tile
     * lists are fetched.
     */
    public static final String TILE_HOST = "TILE_HOST";

    /**
     * Preference key of the weather service's base URL (scheme, host and port).
     */
    public static final String WEATHER_HOST = "WEATHER_HOST";
}
