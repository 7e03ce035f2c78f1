/*
 * Runs jobs in-process, with static maps of waiting, due and running jobs shared by all
 * dispatchers and guarded by sPending. Unlike the library, schedule never reports a failure, and a
 * job lives only as long as this process and its context. A reschedule always waits a fixed 30
 * seconds, where the library follows the job's retry strategy, which by default backs off
 * exponentially.
 */
package com.firebase.jobdispatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher (no Play services scheduler here):
 * runs the jobs itself, in this process. A job becomes due when its window starts (a timer on the
 * main looper) and then runs as soon as its constraints hold (ON_ANY_NETWORK: ConnectivityManager
 * reports a connected network; a connectivity broadcast re-checks) and no job of the same tag is
 * still running: its JobService is made, and onStartJob called, on the main looper. A recurring
 * job runs once per schedule call. A job that asks to be rescheduled runs again 30 s later.
 * cancel(tag) drops the job that waits under that tag; a running job goes on.
 * All dispatchers share the jobs, as they share the real scheduler.
 */
public final class FirebaseJobDispatcher {
    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    public static final int CANCEL_RESULT_SUCCESS = 0;

    private static final String TAG = "FirebaseJobDispatcher";
    private static final int RETRY_DELAY_SECONDS = 30;

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /** Waiting jobs by tag, with whether their window has started. */
    private static final Map<String, Job> sPending = new HashMap<>();
    private static final Map<String, Boolean> sDue = new HashMap<>();
    private static final Map<String, JobService> sRunning = new HashMap<>();
    private static Context sContext;
    private static BroadcastReceiver sNetworkReceiver;

    private final GooglePlayDriver mDriver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        mDriver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public int schedule(Job job) {
        synchronized (sPending) {
            if (sContext != mDriver.context) {
                // A new application (a new process, or a new test run): jobs of the old one are gone.
                sPending.clear();
                sDue.clear();
                sRunning.clear();
                sNetworkReceiver = null;
                sContext = mDriver.context;
            }
            if (sPending.containsKey(job.tag) && !job.replaceCurrent) {
                return SCHEDULE_RESULT_SUCCESS;
            }
            enqueue(job, job.trigger.windowStart);
        }
        return SCHEDULE_RESULT_SUCCESS;
    }

    /** Files the job under its tag and makes it due after delaySeconds. */
    private static void enqueue(final Job job, int delaySeconds) {
        synchronized (sPending) {
            sPending.put(job.tag, job);
            sDue.put(job.tag, false);
        }
        sMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (sPending) {
                    // A later schedule or a cancel of the same tag makes this timer stale.
                    if (sPending.get(job.tag) != job) {
                        return;
                    }
                    sDue.put(job.tag, true);
                }
                runDueJobs();
            }
        }, delaySeconds * 1000L);
    }

    public int cancel(String tag) {
        synchronized (sPending) {
            sPending.remove(tag);
            sDue.remove(tag);
        }
        return CANCEL_RESULT_SUCCESS;
    }

    /** Starts every due job whose constraints hold; listens for connectivity while a due job waits for a network. */
    private static void runDueJobs() {
        Map<String, Job> ready = new HashMap<>();
        boolean waitingForNetwork = false;
        synchronized (sPending) {
            for (Iterator<Map.Entry<String, Job>> it = sPending.entrySet().iterator(); it.hasNext(); ) {
                Job job = it.next().getValue();
                if (!Boolean.TRUE.equals(sDue.get(job.tag)) || sRunning.containsKey(job.tag)) {
                    continue;
                }
                if ((job.constraints & Constraint.ON_ANY_NETWORK) != 0 && !isNetworkConnected()) {
                    waitingForNetwork = true;
                    continue;
                }
                it.remove();
                sDue.remove(job.tag);
                ready.put(job.tag, job);
            }
        }
        listenForNetwork(waitingForNetwork);
        for (Job job : ready.values()) {
            start(job);
        }
    }

    private static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    private static void listenForNetwork(boolean listen) {
        if (listen && sNetworkReceiver == null) {
            sNetworkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    runDueJobs();
                }
            };
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            if (Build.VERSION.SDK_INT >= 33) {
                sContext.registerReceiver(sNetworkReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                sContext.registerReceiver(sNetworkReceiver, filter);
            }
        } else if (!listen && sNetworkReceiver != null) {
            sContext.unregisterReceiver(sNetworkReceiver);
            sNetworkReceiver = null;
        }
    }

    private static void start(Job job) {
        JobService service;
        try {
            // The service is made by reflection and attached here, with no manifest entry
            // consulted, whereas the library's JobService is an Android service that the system
            // creates from its manifest declaration.
            service = job.serviceClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            Log.e(TAG, "Cannot make " + job.serviceClass.getName(), e);
            return;
        }
        synchronized (sPending) {
            sRunning.put(job.tag, service);
        }
        service.attach(sContext);
        if (!service.onStartJob(job)) {
            onJobFinished(service, job, false);
        }
    }

    /** Called by JobService.jobFinished, on any thread. */
    static void onJobFinished(final JobService service, final JobParameters params, final boolean needsReschedule) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (sPending) {
                    if (sRunning.get(params.getTag()) != service) {
                        return;
                    }
                    sRunning.remove(params.getTag());
                    // A job scheduled again meanwhile already stands for the retry.
                    if (needsReschedule && params instanceof Job && !sPending.containsKey(params.getTag())) {
                        enqueue((Job) params, RETRY_DELAY_SECONDS);
                    }
                }
                service.onDestroy();
                runDueJobs();
            }
        });
    }
}
