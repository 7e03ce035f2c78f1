/*
 * Process-wide LRU cache of Junctions keyed by point id, created on the first getInstance call;
 * get and put reach the static map only through that instance.
 */
package com.taldatra.app.widgets.treecards.junctions;

import android.support.v4.util.LruCache;

public final class JunctionCache {

    private static LruCache<Long, Junction> sJunctionCache;
    private static JunctionCache sInstance = null;

    private JunctionCache() { }

    public static JunctionCache getInstance() {
        if (sInstance == null) {
            sInstance = new JunctionCache();

            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // sizeOf counts every entry as 1, so the limit is a count: a 256 MB heap gives 262144
            // / 32 = 8192 junctions.
            final int cacheSize = maxMemory / 32;

            sJunctionCache = new LruCache<Long, Junction>(cacheSize) {
                @Override
                protected int sizeOf(Long  key, Junction junction) {
                    return 1;
                }
            };

        }
        return sInstance;
    }

    public Junction getCachedOrNull(long point_id) {
        Junction j = sJunctionCache.get(point_id);
        return j;
    }


    public void put(long point_id, Junction j) {
        sJunctionCache.put(point_id, j);
    }

}
