/*
 * One enum constant per kind of background work, each owning a lazily built fixed pool of its
 * given size. Callers submit to getExecutor(), and the pool is created at most once per constant
 * and reused afterwards. The threads are daemon, slightly below normal priority, and named after
 * the group.
 */
package com.taldatra.app.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The named executors background work runs on. Database writers run one task at a time, so the
 * writes of one group never interleave and keep their order; loaders and renderers get a few
 * threads each, so a slow group does not hold up the others. Executors start on first use.
 */
public enum ThreadGroup {
    /** Saves, deletes and other edits the user makes, in the order they were made. */
    USERINPUT_DB_WRITER(1),
    ANALYTICS_WRITER(1),
    TILE_DB_WRITER(1),
    DOWNLOAD_SERVICE(1),
    /** Only the latest filter matters, and runs on one thread never overlap. */
    RECOMPUTE_CURSOR_FILTER(1),
    MILEAGE_CALCULATOR(2),
    MAP_MARKER_LOADER(1),
    TRACK_LOADER(2),
    PROFILE_IMAGE_LOADER(3),
    PDF_RENDERER(2);

    /**
     * Pool size. With 1, tasks run strictly one after another in submission order.
     */
    private final int mThreads;
    /**
     * Created on first getExecutor call and never shut down in this class.
     */
    private ExecutorService mExecutor;

    ThreadGroup(int threads) {
        mThreads = threads;
    }

    /**
     * Synchronized on the constant, so concurrent first calls still create only one pool for the
     * group.
     */
    public synchronized Executor getExecutor() {
        if (mExecutor == null) {
            final String prefix = name() + "-";
            mExecutor = Executors.newFixedThreadPool(mThreads, new ThreadFactory() {
                private final AtomicInteger mCount = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    // The counter belongs to this pool's factory, so threads are named
                    // TRACK_LOADER-1, TRACK_LOADER-2 and so on within each group.
                    Thread t = new Thread(r, prefix + mCount.getAndIncrement());
                    // One below normal priority, so background work yields to threads at normal
                    // priority such as the main thread.
                    t.setPriority(Thread.NORM_PRIORITY - 1);
                    // idle pool threads must not keep a JVM host (tests, the start) from exiting
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return mExecutor;
    }
}
