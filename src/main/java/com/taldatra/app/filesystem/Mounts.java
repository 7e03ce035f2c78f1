/*
 * Lists the places the app's data can be kept and tests them: getRoot reads the stored
 * STORAGE_ROOT preference and falls back to getDefaultMount, getAllMounts offers the candidates,
 * and verifyMountWritable checks a chosen path by really writing to it.
 */
package com.taldatra.app.filesystem;

import android.content.Context;
import android.os.Environment;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.util.SP;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage roots the app's data (database, maps, photos) can live under, and the one in use,
 * STORAGE_ROOT.
 */
public final class Mounts {

    /**
     * Name of the file verifyMountWritable writes and deletes again; the leading dot keeps it out
     * of ordinary listings.
     */
    private static final String PROBE_FILE = ".write_probe";

    /**
     * Only static helpers, so never instantiated.
     */
    private Mounts() {}

    /** The storage root in use; the default mount until one has been stored. */
    public static String getRoot() {
        String root = SP.getDef().getString("STORAGE_ROOT", null);
        // Needs no Context argument because it uses the application instance; a stored root is
        // returned as it is, without testing that it still exists.
        return root != null ? root : getDefaultMount(MyApplication.getInstance()).path;
    }

    /**
     * The app's directory on the primary external storage, or its internal files directory when
     * that storage is not mounted (the directory is then null).
     */
    public static MountPoint getDefaultMount(Context context) {
        // getExternalFilesDir(null) is null while the primary external storage is unavailable,
        // which selects the internal fallback below.
        File external = context.getExternalFilesDir(null);
        if (external != null) {
            return new MountPoint(external.getAbsolutePath(), label(true));
        }
        return new MountPoint(context.getFilesDir().getAbsolutePath(), "Internal storage");
    }

    /**
     * Every place the app may keep its data: its directory on each mounted external storage
     * (the primary one first, then SD cards), then its internal files directory.
     */
    public static List<MountPoint> getAllMounts(Context context) {
        List<MountPoint> ret = new ArrayList<>();
        // One entry per external storage with the primary one at index 0; an entry is null for a
        // storage that is not available now.
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 0; i < dirs.length; i++) {
            File dir = dirs[i];
            // a storage that is not mounted has no directory
            if (dir != null) {
                // Only index 0 can be "Device storage", and only when the primary storage is not
                // removable; every other entry is "SD card".
                ret.add(new MountPoint(dir.getAbsolutePath(), label(i == 0)));
            }
        }
        // Internal storage always comes last and is always added, so the list is never empty.
        ret.add(new MountPoint(context.getFilesDir().getAbsolutePath(), "Internal storage"));
        return ret;
    }

    /**
     * Whether the app can write under the path: creates the directory if needed and writes and
     * deletes a probe file, since a removed or read-only card can still look like a directory.
     */
    public static boolean verifyMountWritable(File path) {
        // mkdirs may report failure for a folder it did make (on the JVM, for a path ending in a
        // separator, as MyApplication's are), so the folder itself decides
        if (!path.isDirectory() && !path.mkdirs() && !path.isDirectory()) {
            return false;
        }
        File probe = new File(path, PROBE_FILE);
        try (FileOutputStream out = new FileOutputStream(probe)) {
            // One byte, synced to the device, so a card that takes buffered writes but cannot keep
            // them fails here with an IOException.
            out.write(1);
            out.getFD().sync();
        } catch (IOException e) {
            return false;
        }
        // The delete decides the result, so a probe that was written but cannot be removed also
        // counts as not writable.
        return probe.delete();
    }

    public static long getBytesAvailableOnMount(String path) {
        // Bytes this app may use on the partition holding the path; 0 when the path names no
        // partition.
        return new File(path).getUsableSpace();
    }

    private static String label(boolean primary) {
        // isExternalStorageRemovable speaks of the primary storage only, so a removable primary is
        // labelled "SD card" as well.
        return primary && !Environment.isExternalStorageRemovable() ? "Device storage" : "SD card";
    }
}
