package com.taldatra.app;

/**
 * Build constants. Written once rather than generated: the release flavour "prod" (a "dev" build
 * would talk to the test network, and MyApplication refuses to start when the flavour differs
 * from the one the installation was first run with), not a debug build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "prod";

    private BuildConfig() {}
}
