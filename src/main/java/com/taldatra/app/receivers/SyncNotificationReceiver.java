/*
 * Turns the pause, resume and abort actions sent to this receiver into a stored initial-sync
 * state, asks for a sync refresh on resume, and then updates the sync notification.
 */
package com.taldatra.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldatra.app.services.sync.SyncAsyncTask;
import com.taldatra.app.services.sync.SyncUtils;
import com.taldatra.app.util.Enums.InitialSyncState;
import com.taldatra.app.util.SP;

public class SyncNotificationReceiver extends BroadcastReceiver {
    public static final String PAUSE = "com.taldatra.app.PAUSE";
    public static final String RESUME = "com.taldatra.app.RESUME";
    public static final String ABORT = "com.taldatra.app.ABORT";
    
    public SyncNotificationReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(PAUSE.equals(action)) {
            SP.getDef().edit().putInt("INITIAL_SYNC_STATE", InitialSyncState.PAUSED).commit();
            
        } else if(RESUME.equals(action)) {
            SP.getDef().edit().putInt("INITIAL_SYNC_STATE", InitialSyncState.RUNNING).commit();
            SyncUtils.TriggerRefresh();
            
        } else if(ABORT.equals(action)) {
            SP.getDef().edit().putInt("INITIAL_SYNC_STATE", InitialSyncState.ABORTED).commit();
        }
        
        // Runs for every received intent, including actions other than the three above, so the
        // notification is updated even when no state was written.
        SyncAsyncTask.updateSyncNotification();
    }
}
