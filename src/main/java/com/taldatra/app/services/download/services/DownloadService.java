/*
 * Android service that owns one shared DownloadManager thread. It starts the manager when the
 * service is created or sent a START intent, and forwards DELETE intents to deleteTask with
 * STATUS_STOPPED_BY_APP.
 */
package com.taldatra.app.services.download.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.taldatra.app.services.download.utils.DUIntents;

public class DownloadService extends Service {
    
    /**
     * Static, so it outlives any one service instance, yet it keeps the service that created it,
     * whose stopSelf the manager calls.
     */
    private static DownloadManager mDownloadManager = null;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        startManage();
    }
    
    private void startManage() {
        // A new manager is created if there is none yet or its thread has already terminated.
        if (mDownloadManager == null) {
            mDownloadManager = new DownloadManager(this);
        }
        if (mDownloadManager.getState() == Thread.State.TERMINATED) {
            mDownloadManager = new DownloadManager(this);
        }
        mDownloadManager.startManage();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("DL SER", "onStartCommand ");
        // START_STICKY restarts can deliver a null intent, which is ignored here, as is any
        // unknown type such as the default -1.
        if(intent != null) {
            int type = intent.getIntExtra(DUIntents.TYPE, -1);
            switch(type) {
                case DUIntents.Types.START: {
                    startManage();
                    break;
                }case DUIntents.Types.DELETE: {
                    // Missing extras default to 0, and a missing sku comes back as null.
                    long selector_id = intent.getLongExtra("selector_id", 0);
                    long map_id  = intent.getLongExtra("map_id", 0);
                    String sku = intent.getStringExtra("sku");
                    int downloadordelete = intent.getIntExtra("downloadordelete", 0);
                    // Relies on onCreate having set the manager; Android calls onCreate before the
                    // first onStartCommand.
                    mDownloadManager.deleteTask(selector_id, map_id, sku, downloadordelete, DownloadConstants.STATUS_STOPPED_BY_APP);
                    break;
                }
            }
        }
        return START_STICKY;
    }
}
