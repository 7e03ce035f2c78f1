/*
 * Runs AsyncTask work on a chosen ThreadGroup's executor, and for the user-input writer group
 * wraps each task so that a sync notice follows it.
 */
package com.taldatra.app.util;

import android.os.AsyncTask;

import com.taldatra.app.services.sync.NetworkUtils;

import java.util.concurrent.Executor;

/**
 * An AsyncTask that runs its background work on the executor of a ThreadGroup instead of the
 * single global AsyncTask queue.
 */
public abstract class ThreadPoolAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Like execute(params), but on the group's executor; call it on the main thread. After each
     * task of USERINPUT_DB_WRITER, where the user's own edits are written, a sync is scheduled
     * (NetworkUtils coalesces them), so that an edit goes up on its own.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnThreadGroup(final ThreadGroup group, Params... params) {
        // Other groups get the group's executor unchanged, with no sync notice after their tasks.
        if (group != ThreadGroup.USERINPUT_DB_WRITER) {
            return executeOnExecutor(group.getExecutor(), params);
        }
        return executeOnExecutor(new Executor() {
            @Override
            public void execute(final Runnable task) {
                // The wrapper still hands the work to the group's executor, so these tasks run on
                // the same threads as without it; the notice runs on that worker only after
                // task.run() returns.
                group.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        task.run();
                        NetworkUtils.notifyObjectSaved();
                    }
                });
            }
        }, params);
    }
}
