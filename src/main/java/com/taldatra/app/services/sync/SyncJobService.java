/*
 * Connects JobDispatcher to a SyncAsyncTask: onStartJob starts the task and leaves the job open,
 * and the task's finish callback closes the job through jobFinished.
 */
package com.taldatra.app.services.sync;

import android.os.AsyncTask;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * The job NetworkUtils schedules under MY_BACKGROUND_JOB: runs one SyncAsyncTask in the background
 * and ends the job when the sync is over, asking for a retry when the server could not be reached.
 */
public class SyncJobService extends JobService {

    private SyncAsyncTask mSyncAsyncTask;

    @Override
    public boolean onStartJob(final JobParameters job) {
        mSyncAsyncTask = new SyncAsyncTask(new SyncAsyncTask.SyncFinishedListener() {
            @Override
            public void syncFinished(boolean needsReschedule) {
                jobFinished(job, needsReschedule);
            }
        });
        // not the serial executor: a long initial sync must not hold up the app's other tasks
        mSyncAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // True tells JobDispatcher that work goes on off the main thread, so the job stays held
        // until the callback calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        if (mSyncAsyncTask != null) {
            // cancel(false) does not interrupt a sync that is already running.
            mSyncAsyncTask.cancel(false);
        }
        // True asks the dispatcher to reschedule the stopped job.
        return true;
    }
}
