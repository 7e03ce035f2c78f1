package com.taldatra.app.util;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs its background work on the executor of a ThreadGroup instead of the
 * single global AsyncTask queue.
 */
public abstract class ThreadPoolAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /** Like execute(params), but on the group's executor; call it on the main thread. */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnThreadGroup(ThreadGroup group, Params... params) {
        return executeOnExecutor(group.getExecutor(), params);
    }
}
