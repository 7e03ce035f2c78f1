/*
 * Runs DownloadTask's tile callables on a fixed pool and feeds each outcome back into that task.
 * afterExecute unwraps the finished Future to count processed tiles and true results and to
 * trigger throttled progress reports. It also turns failures into actions: a Wi-Fi login or space
 * error alerts the user, records the error and interrupts the task, while timeouts and corrupted
 * data go to the retry branch.
 */
package com.taldatra.app.services.download.services;

import com.taldatra.app.services.download.error.CorruptedDataException;
import com.taldatra.app.services.download.error.LogInToWifiException;
import com.taldatra.app.services.download.error.NetworkTimeoutException;
import com.taldatra.app.services.download.error.NoMemoryException;
import com.taldatra.app.util.Events.EventCrouton;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

class HookThreadPoolExecutor extends ThreadPoolExecutor {

    private final DownloadTask mDownloadTask;

    public HookThreadPoolExecutor(final int nFixedThreads, final DownloadTask downloadTask) {
        // Core and maximum size are equal and the queue is unbounded, so submissions wait instead
        // of being rejected; DownloadTask reads this queue's size to decide when to refill.
        super(nFixedThreads, nFixedThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        mDownloadTask = downloadTask;
    }

    /**
     * This is called by the executor after a task is run.
     *
     * @param r the task that was run
     * @param t the exception that ended the task, or null
     */
    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // Tasks submitted with submit() keep their exceptions inside the Future, so t is null here
        // and the failure is recovered from get(), with ExecutionException unwrapped to its cause.
        if (t == null && r instanceof Future<?> && ((Future<?>) r).isDone()) {
            try {
                Object res = ((Future<?>) r).get();
                if (res instanceof Boolean) {
                    // Both true and false results count as processed; only true counts as
                    // downloaded.
                    mDownloadTask.mProcessedCount.incrementAndGet();
                    mDownloadTask.publish(false);
                }
                if (res instanceof Boolean && ((Boolean) res).booleanValue()) {
                    mDownloadTask.mDownloadedCount.incrementAndGet();
                }

            } catch (CancellationException ce) {
                t = ce;
            } catch (ExecutionException ee) {
                t = ee.getCause();
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt(); // ignore/reset
            }
        }
        if (t != null) {
            if (t instanceof LogInToWifiException) {
                EventBus.getDefault().post(new EventCrouton("Sign in to Wifi?", Style.ALERT));
                mDownloadTask.mError = t;
                mDownloadTask.interrupt();
            } else if (t instanceof NoMemoryException) {
                EventBus.getDefault().post(new EventCrouton("Insufficient space", Style.ALERT));
                mDownloadTask.mError = t;
                mDownloadTask.interrupt();
            } else if (t instanceof NetworkTimeoutException ||
                       t instanceof CorruptedDataException
                    ) {
                if (r instanceof DownloadTask.Process512TileCallable) {
                    DownloadTask.Process512TileCallable prop = ((DownloadTask.Process512TileCallable) r);
                    mDownloadTask.retryTile(prop.getR(), prop.getC(), prop.getZ());
                } else if (r instanceof Future<?>) {
                }
            }
        }
    }
}
