package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase JobDispatcher's JobService (no Play services scheduler here): the
 * stand-in's FirebaseJobDispatcher makes the service itself, on the application context, and calls
 * onStartJob on the main looper; the service calls jobFinished when its work is done (at once if
 * onStartJob returned false). The system does not know this instance: getApplication() is null,
 * and the service is ended through jobFinished, not stopSelf.
 */
public abstract class JobService extends Service {

    /** Starts the job's work; true if the work goes on after this returns (jobFinished ends it). */
    public abstract boolean onStartJob(JobParameters job);

    /** The job was stopped before it finished; true if it should run again. */
    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        FirebaseJobDispatcher.onJobFinished(this, job, needsReschedule);
    }

    /** Gives the dispatcher-made instance its context and runs onCreate. */
    final void attach(Context base) {
        attachBaseContext(base);
        onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binder is returned here; the library's JobService returns its own binder from onBind.
        return null;
    }
}
