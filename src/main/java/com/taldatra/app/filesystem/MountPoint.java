/*
 * Pairs a directory path with a display label; getPrettyString asks the file system for free space
 * on every call, so the figure is current, while toString gives the bare path.
 */
package com.taldatra.app.filesystem;

import com.taldatra.app.util.format.Strings;

import java.io.File;

/**
 * A storage location the app can keep its data under: the path of the app's own directory on it
 * and a label for showing it to the user.
 */
public class MountPoint {

    public final String path;
    public final String label;

    public MountPoint(String path, String label) {
        this.path = path;
        this.label = label;
    }

    /** e.g. "Device storage (12.3 GB free)" above the path. */
    public CharSequence getPrettyString() {
        // getUsableSpace gives 0 for a path that names no partition, so such a path shows as 0
        // free.
        return label + " (" + Strings.prettyBytes(new File(path).getUsableSpace()) + " free)\n" + path;
    }

    @Override
    public String toString() {
        return path;
    }
}
