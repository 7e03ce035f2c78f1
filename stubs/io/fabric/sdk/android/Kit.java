package io.fabric.sdk.android;

/** Stand-in for Fabric's Kit: one part (e.g. Crashlytics) that Fabric.with starts. */
public abstract class Kit {
    /** Called once by Fabric.with. */
    protected void onStart() {
    }
}
