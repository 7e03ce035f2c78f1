/*
 * Runs one background thread that takes tasks from the shared TaskQueue, starts at most one
 * DownloadTask at a time, and writes each task's progress and completion into the Downloads
 * content provider. Each task gets a listener built here. Its callbacks report progress, call
 * completeTask on success, or map a failure to a status code, which may stop the manager or give
 * up on the task. A running flag, guarded by synchronized methods, ties this together: startManage
 * sets it and starts the thread, stopManage clears it, pauses active tasks and stops the owning
 * service.
 */
package com.taldatra.app.services.download.services;

import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.services.download.error.FileAlreadyExistsException;
import com.taldatra.app.services.download.error.LogInToWifiException;
import com.taldatra.app.services.download.error.NoMemoryException;
import com.taldatra.app.services.download.error.ServerErrorException;
import com.taldatra.app.services.sync.NetworkUtils;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadGroup;
import com.taldatra.app.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Thread can be started only once, so after stopManage or an empty queue ends run, this instance
 * cannot be restarted and DownloadService creates a new one.
 */
final class DownloadManager extends Thread {
    
    /**
     * The loop polls the queue only while fewer than this many tasks are active, so with 1 the
     * tasks run one after another.
     */
    private static final int MAX_DOWNLOAD_THREAD_COUNT = 1;

    private Service mContext;
    /**
     * True from startManage until stopManage. The loops in run test it on each pass, so clearing
     * it ends the thread after at most about one 3-second sleep.
     */
    private AtomicBoolean mIsRunning = new AtomicBoolean();
    /**
     * Tasks that have started and are not yet completed, failed or deleted. The list is created at
     * the start of run, so it is null before the thread starts; getDownloadingTaskByParams checks
     * for that.
     */
    private List<DownloadTask> mDownloadingTasks;

    public DownloadManager(Service c) {
        this.mIsRunning.set(false);
        this.mContext = c;
    }
    
    public synchronized void startManage() {
        Log.e("START MANAGE", "mIsRunning=" + mIsRunning.get() + " state=" + getState());
        // Clears the flag that errorDownload sets when a network or wifi-sign-in error stopped
        // downloads. It is cleared on every call, even when the thread is already running.
        SP.getDef().edit().putBoolean("DOWNLOAD_INTERRUPTED_DUE_TO_NETWORK_STATE", false).apply();
        
        // Start if running state was changed from 'false' to 'true'
        if(getState() == State.NEW && mIsRunning.compareAndSet(false, true)) {
            Log.e("START MANAGE", "Starting thread! isrunning=" + mIsRunning);
            // Only reached for a NEW thread, so a second call while running, or any call after the
            // thread has ended, starts nothing.
            start();
        }
    }
    
    public synchronized void stopManage() {
        
        // Stop if running state was changed from 'true' to 'false'
        if(mIsRunning.compareAndSet(true, false)) {
            // Active tasks are cancelled and marked STATUS_PAUSED_BY_APP in the queue before the
            // owning service is told to stop.
            pauseAllTasks();
            mContext.stopSelf();
        }
    }
    
    public synchronized boolean isRunning() {
        return mIsRunning.get();
    }
    
    @Override
    public void run() {
        // Thread.run with no Runnable does nothing; all the work is in the loops below.
        super.run();
        
        mDownloadingTasks = new ArrayList<>();

        // The inner loop breaks after each task launch, and this loop re-enters it. Both loops end
        // when the running flag clears.
        while (mIsRunning.get()) {
            // The running flag is also checked on every pass of the inner loop.
            while (mIsRunning.get()) {
                // A task is polled only when some network is up and a slot is free. Otherwise the
                // pass skips to the empty check and the 3-second sleep.
                if (NetworkUtils.isAnyNetworkAvailable() && mDownloadingTasks.size() < MAX_DOWNLOAD_THREAD_COUNT) {
                    // A null poll means nothing is ready, and the pass falls through to the empty
                    // check.
                    DownloadTask task = TaskQueue.getInstance().poll();
                    if(task != null) {
                        boolean haveTask = false;
                        // see if we already have this task in execution
                        for(DownloadTask t : mDownloadingTasks){ 
                            // Two tasks match when selector, map, SKU and direction (0 for
                            // download, otherwise delete) are the same. On a match, the polled
                            // entry is not started.
                            if(t.getSelectorId() == task.getSelectorId() &&
                                    t.getMapId() == task.getMapId() &&
                                    t.getSku() == task.getSku() &&
                                    t.getDownloadOrDelete() == task.getDownloadOrDelete()) {
                                haveTask = true;
                            }
                        }
                        if(!haveTask) {
                            // Rebuilds the polled task with the same fields but with a listener
                            // bound to this manager, so its callbacks update this manager's list
                            // and the Downloads table.
                            task = newDownloadTask(task.getSelectorId(), task.getMapId(), task.getSku(), task.getDownloadOrDelete(), task.getIsPurchased(), task.getPost(), task.getStatusInt());
                            Log.e("DM EXECUTING NEW DL", task.toString());
                            // Added before execution, so the slot check and the duplicate scan see
                            // the task at once.
                            mDownloadingTasks.add(task);
                            task.executeOnThreadGroup(ThreadGroup.DOWNLOAD_SERVICE);
                        }else {
                            Log.e("DM", "ALREADY HAVE TASK");
                        }
                        
                        try {
                            // Pauses after each launch; the break that follows restarts the inner
                            // loop, which re-checks the running flag.
                            Thread.sleep(3000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        break;
                    }
                }

                // Ends the thread once the queue reports nothing to do and no task is active.
                // stopManage then clears the flag, has no tasks to pause because the list is
                // empty, and stops the service.
                if(TaskQueue.getInstance().sizeToDo() == 0 && mDownloadingTasks.size() == 0) {
                    Log.e("DM", "Queue Empty, stop Manage!");
                    stopManage();
                    return;
                }
                
                try {
                    // Polling interval while waiting for network, a free slot or new queue
                    // entries.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Pauses every active task; the tasks remain in the list.
     */
    public synchronized void pauseAllTasks() {
        for(int i = 0; i < mDownloadingTasks.size(); i++) {
            DownloadTask task = mDownloadingTasks.get(i);
            pauseTask(task);
        }
    }

    // Cancels the task and marks it as paused in the queue.
    public synchronized void pauseTask(DownloadTask task) {
        if(task != null){
            // Unlike deleteTask, this calls onCancelled without cancel(true) and leaves the task
            // in the active list.
            task.onCancelled();  	
            TaskQueue.getInstance().setTaskStatus(task.getSelectorId(), task.getMapId(), task.getSku(), DownloadConstants.STATUS_PAUSED_BY_APP);
        }
    }

    /**
     * Records the given status in the queue even when no active task matches. It then cancels and
     * drops any active task with the same selector, map, SKU and direction. DownloadService passes
     * STATUS_STOPPED_BY_APP; the error handler passes the mapped error status.
     */
    public synchronized void deleteTask(long selector_id, long map_id, String sku, int downloadOrDelete, int status) {
        DownloadTask task = getDownloadingTaskByParams(selector_id, map_id, sku, downloadOrDelete);
        TaskQueue.getInstance().setTaskStatus(selector_id, map_id, sku, status);
        // If task is deleted and was running at the moment, cancel it.
        if(task != null) {
            task.cancel(true);
            task.onCancelled();
            mDownloadingTasks.remove(task);
        }
    }

    /**
     * Linear search of the active list. It returns null when nothing matches or when run has not
     * yet created the list.
     */
    public synchronized DownloadTask getDownloadingTaskByParams(long selector_id, long map_id, String sku, int downloadordelete) {
        if(mDownloadingTasks != null){
            for(DownloadTask task: mDownloadingTasks) {
                if(task.getSelectorId() == selector_id && task.getMapId() == map_id && task.getSku().equals(sku) && task.getDownloadOrDelete() == downloadordelete) {
                    return task;
                }
            }
        }
        
        return null;
    }

    // Downloads marked as successful in Sync DB, and removed from active list.
    public synchronized void completeTask(DownloadTask task) {
        // Only tasks that are still active are completed. A task already removed by an error or by
        // deleteTask leaves the table untouched.
        if(mDownloadingTasks.contains(task)) {
            mDownloadingTasks.remove(task);
            
            // define ops to be executed to updated SyncDB
            ContentValues cv = new ContentValues();
            cv.put("status", DownloadConstants.STATUS_SUCCESS);
            cv.putNull("speed");
            // The downloaded count is set to the total so the row reads as fully done; for
            // example, a total of 250 gives 250 of 250 at 100 percent.
            cv.put("downloadedcount", task.getTotalCount());
            cv.put("totalcount", task.getTotalCount());
            cv.put("percent", 100);
            cv.put("status", DownloadConstants.STATUS_SUCCESS);
            Uri uri = MasterContract.Downloads.CONTENT_URI;
            ArrayList<ContentProviderOperation> oplist = new ArrayList<>();
            // Updates every Downloads row with this selector, map and SKU; direction is not part
            // of the selection.
            ContentProviderOperation.Builder cpo = ContentProviderOperation.newUpdate(uri)
                    .withValues(cv)
                    .withSelection("selector_id=? AND map_id=? AND sku=?", 
                    new String[]{String.valueOf(task.getSelectorId()), String.valueOf(task.getMapId()), task.getSku()});
            oplist.add(cpo.build());
            
            //execute in SyncDB
            try {
                // A batch failure is only printed. The task has already left the active list, so
                // nothing here retries the write.
                Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
            Log.e("e", "Wrote complete to Sync DB, updated ? rows");
        }
    }

    /**
     * Builds the task that actually runs, with a listener whose callbacks report progress,
     * completion and failure back into this manager. The status argument is passed through to the
     * task's constructor.
     */
    private synchronized DownloadTask newDownloadTask(final long selector_id, final long map_id, final String sku, final int downloadordelete, final boolean ispurchased, final String post, final int status) {
        DownloadTaskListener taskListener = new DownloadTaskListener() {
            @Override
            public void updateProgress(DownloadTask task) {
                // A total count of 0 means the size is not known yet, so the row says PREPARING;
                // after that it says RUNNING.
                int status = DownloadConstants.STATUS_RUNNING;
                if(task.getTotalCount() == 0) {
                    status = DownloadConstants.STATUS_PREPARING;
                }
                
                // define insert to be executed to updated SyncDB
                ContentValues cv = new ContentValues();
                cv.put("selector_id", task.getSelectorId());
                cv.put("map_id", task.getMapId());
                cv.put("sku", task.getSku());
                cv.put("status", status);
                cv.put("downloadordelete", task.getDownloadOrDelete());
                cv.put("is_purchased", task.getIsPurchased());
                cv.put("post", task.getPost());
                cv.put("downloadedcount", task.getProcessedCount());
                cv.put("totalcount", task.getTotalCount());
                cv.put("speed", 0);
                cv.put("percent", task.getDownloadedPercent());
                Uri uri = MasterContract.Downloads.CONTENT_URI;
                ArrayList<ContentProviderOperation> oplist = new ArrayList<>();
                // Each progress report is an insert that carries the full row, including selector,
                // map, SKU and direction, rather than an update.
                ContentProviderOperation.Builder cpo = ContentProviderOperation.newInsert(uri).withValues(cv);
                oplist.add(cpo.build());
                try {
                    Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD);
                }catch(RemoteException | OperationApplicationException e) {
                    e.printStackTrace();
                }
                Log.e("e", "Wrote progress to Sync DB");
            }

            @Override
            public void finishDownload(DownloadTask task) {
                if (task.getDownloadOrDelete() == 0) {
                    Log.e("e", "finishDownload");
                } else {
                    Log.e("e", "finishDelete");
                }
                // Both downloads and deletes end here, and completeTask writes success for either.
                completeTask(task);
            }

            @Override
            public void errorDownload(DownloadTask task, Throwable error) {
                // The first exception type that matches sets the status. Anything else stays
                // STATUS_UNKNOWN_ERROR (491); for example, a NetworkTimeoutException gives 491.
                int status = DownloadConstants.STATUS_UNKNOWN_ERROR;
                if(error instanceof LogInToWifiException) {
                    status = DownloadConstants.STATUS_LOG_IN_TO_WIFI;
                    
                } else if (error instanceof NoMemoryException) {
                    status = DownloadConstants.STATUS_INSUFFICIENT_SPACE_ERROR;
                    
                } else if (error instanceof NetworkErrorException) {
                    status = DownloadConstants.STATUS_WAITING_FOR_NETWORK;
                    
                } else if (error instanceof FileAlreadyExistsException) {
                    status = DownloadConstants.STATUS_FILE_ALREADY_EXISTS_ERROR;
                    
                } else if (error instanceof ServerErrorException) {
                	status = DownloadConstants.STATUS_SERVER_ERROR;
                	
                } else if (error instanceof NoMemoryException) {
                    status = DownloadConstants.STATUS_INSUFFICIENT_SPACE_ERROR;
                    
                } else if (error instanceof IOException){
                    status = DownloadConstants.STATUS_UNKNOWN_ERROR;
                }
                
                // The task leaves the active list on every error, which frees the slot for the
                // next poll.
                mDownloadingTasks.remove(task);
                TaskQueue.getInstance().setTaskStatus(selector_id, map_id, sku, status);
                // Network loss and wifi sign-in stop the whole manager. The interruption flag is
                // set (the next startManage clears it), a network state receiver is enabled
                // through NetworkUtils, and stopManage pauses the remaining tasks.
                if (error instanceof NetworkErrorException
                        || error instanceof LogInToWifiException) {
                    SP.getDef().edit().putBoolean("DOWNLOAD_INTERRUPTED_DUE_TO_NETWORK_STATE", true).apply();
                    NetworkUtils.setNetworkStateReceiver(true);
                    stopManage();
                }
                // Space and server errors are among the final statuses of isStatusPermanentlyDone,
                // so the task is deleted with its error status.
                if(error instanceof NoMemoryException) {
                    Log.e("e", "TASK FAILED WITH NO MEMORY ERROR. DELETING AND GIVING UP."+status);
                    deleteTask(selector_id, map_id, sku, downloadordelete, status);
                }
                if(error instanceof ServerErrorException) {
                    Log.e("e", "TASK FAILED WITH SERVER ERROR. DELETING AND GIVING UP."+status);
                    deleteTask(selector_id, map_id, sku, downloadordelete, status);
                }
            }
        };
        
        return new DownloadTask(selector_id, map_id, sku, downloadordelete, ispurchased, post, status, taskListener);
    }

    /**
     * Returns true only for stopped by app, insufficient space, server error and success. For
     * example, 1931 or 500 gives true, while 193 (paused) or 195 (waiting for network) gives
     * false.
     */
    public static boolean isStatusPermanentlyDone(int status) {
        return status == DownloadConstants.STATUS_STOPPED_BY_APP // Cancelled
                || status == DownloadConstants.STATUS_INSUFFICIENT_SPACE_ERROR // insufficient storage
                || status == DownloadConstants.STATUS_SERVER_ERROR  // server error
                || status == DownloadConstants.STATUS_SUCCESS;
    }
}
