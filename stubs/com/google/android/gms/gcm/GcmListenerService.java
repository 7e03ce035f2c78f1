package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for Google Play services' GcmListenerService (no push service here): a push message
 * is an intent with action com.google.android.c2dm.intent.RECEIVE, sender in the extra "from" and
 * the message data in the other extras. onMessageReceived runs off the main thread (an AsyncTask),
 * as with GCM; the service stops itself afterwards.
 */
public abstract class GcmListenerService extends Service {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        final String from = data.getString("from");
        data.remove("from");
        // Every RECEIVE intent reaches onMessageReceived here, while the real service reads the
        // message_type extra and routes deleted-message and send notices to other callbacks.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                onMessageReceived(from, data);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                stopSelf(startId);
            }
        }.execute();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
