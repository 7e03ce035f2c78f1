/*
 * Starts each kit once and ignores the context, unlike Fabric.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Stand-in for Fabric (no Fabric service here): starts the kits it is given, once per app. */
public final class Fabric {
    private static Fabric sInstance;

    private final List<Kit> mKits;

    private Fabric(List<Kit> kits) {
        mKits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric(Collections.unmodifiableList(Arrays.asList(kits)));
            for (Kit kit : sInstance.mKits) {
                kit.onStart();
            }
        }
        return sInstance;
    }
}
