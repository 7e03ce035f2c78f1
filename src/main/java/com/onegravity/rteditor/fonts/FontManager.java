/*
 * preLoadFonts starts a worker thread that lists assets/fonts and then /system/fonts and adds the
 * names of .ttf and .otf files, without their extension, to one static sorted set. The set is
 * shared by all calls and only grows, and a name found in both places is kept once. Every call
 * starts a new thread.
 */
package com.onegravity.rteditor.fonts;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Knows the fonts the editor can offer: the app's fonts under assets/fonts and the system's
 * fonts. Listing them touches the disk, so it is done once, off the main thread, at start-up.
 */
public class FontManager {

    private static final String ASSET_FONTS_DIR = "fonts";
    private static final String SYSTEM_FONTS_DIR = "/system/fonts";

    /**
     * Synchronized because the worker thread writes it while other threads may read it.
     */
    private static final SortedSet<String> sFontNames = Collections.synchronizedSortedSet(new TreeSet<String>());

    public static void preLoadFonts(final Context context) {
        final AssetManager assets = context.getAssets();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] assetFonts = assets.list(ASSET_FONTS_DIR);
                    if (assetFonts != null) {
                        addFontFiles(assetFonts);
                    }
                } catch (IOException e) {
                    // A missing asset folder only logs, and the system fonts are still listed.
                    Log.w("FontManager", "No asset fonts: " + e);
                }
                // File.list returns null when the directory is missing or unreadable, hence the
                // check.
                String[] systemFonts = new File(SYSTEM_FONTS_DIR).list();
                if (systemFonts != null) {
                    addFontFiles(systemFonts);
                }
            }
        }, "FontManager").start();
    }

    private static void addFontFiles(String[] files) {
        for (String file : files) {
            String lower = file.toLowerCase();
            // The extension test ignores case, and four characters are cut: "Roboto-Bold.TTF"
            // gives "Roboto-Bold".
            if (lower.endsWith(".ttf") || lower.endsWith(".otf")) {
                sFontNames.add(file.substring(0, file.length() - 4));
            }
        }
    }
}
