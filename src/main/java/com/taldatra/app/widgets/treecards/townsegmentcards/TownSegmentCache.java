package com.taldatra.app.widgets.treecards.townsegmentcards;

import android.support.v4.util.LruCache;
import android.util.Log;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Singleton. Stores LineData for recently requested trail segments
 */

public final class TownSegmentCache {

    // Set static reference to singleton.
    private static TownSegmentCache sInstance = null;

    // Actual cache
    private static LruCache<Long, LineData> sTownSegmentCache;

    // Private constructor
    private TownSegmentCache() {}

    public static TownSegmentCache getInstance() {
        if (sInstance == null) {
            sInstance = new TownSegmentCache();

            // Heap limit in kilobytes, matching the unit returned by sizeOf.
            int maxMemeory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // Use 1/64th of the available memory for this memory cache.
            final int cacheSize = maxMemeory / 64;
            Log.e("eeeeeeeeeeeeeeeee", "MAX MEMORY="+maxMemeory+"cacheSize="+cacheSize);

            // Entries are sized by point count, so the budget bounds stored points rather than
            // segment count.
            sTownSegmentCache = new LruCache<Long, LineData>(cacheSize) {
                @Override
                protected int sizeOf(Long key, LineData lineData) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    int ct = 0;
                    for(ILineDataSet dataSet : lineData.getDataSets()) {
                        ct += dataSet.getEntries().size();
                    }
                    // Counts 64 bits per entry, so 8 bytes each; 5000 entries give 40000 bytes,
                    // which is 39 KB.
                    long bytes = (ct * 64L) / 8;
                    // Never below 1 so that small or empty segments still count against the cache
                    // limit.
                    int kbytes = (int) Math.max(1, bytes / 1024);
                    return kbytes;
                }
            };
        }

        return sInstance;
    }

//*****************************************************************************
// Getters and setters
//*****************************************************************************

    public LineData getCachedOrNull(int startMileagee5, int endMileagee5) {
        long hash = getHash(startMileagee5, endMileagee5);
        return sTownSegmentCache.get(hash);
    }

    public void put(int startMileagee5, int endMileagee5, LineData lineData) {
        long hash = getHash(startMileagee5, endMileagee5);
        sTownSegmentCache.put(hash, lineData);
    }

    private long getHash(int startMileagee5, int endMileagee5) {
        // End mileage fills the upper 32 bits and start mileage the lower 32 bits, so each range
        // maps to its own key.
        return ((long) endMileagee5 << 32) | (startMileagee5 & 0xFFFFFFFFL);
    }

//*****************************************************************************
// Public
//*****************************************************************************

    public void invalidate() {
        sTownSegmentCache.evictAll();
    }
}
