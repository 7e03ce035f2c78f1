/*
 * Keeps one SSLManager for the whole life of the service and passes the ON and OFF commands to it.
 * Unlike LocationService, it asks to be restarted when killed.
 */
package com.taldatra.app.services.signalstrengthlogger;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started service that owns the SSLManager: the manager listens for signal strengths from the
 * moment the service is created, and the TYPE extra OFF (SSLServiceIntents.Types) ends the
 * logging and the service.
 */
public class SSLService extends Service {

    private SSLManager mSSLManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created on the main thread, whose looper the manager's phone state listener needs.
        mSSLManager = new SSLManager(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent (a restart by the system) keeps logging, as the manager already listens.
        int type = intent != null ? intent.getIntExtra(SSLServiceIntents.TYPE, -1) : -1;
        // Any other type, and the -1 of a missing extra, falls through and changes nothing.
        switch (type) {
            case SSLServiceIntents.Types.ON:
                mSSLManager.turnOn();
                break;
            case SSLServiceIntents.Types.OFF:
                // Also stops this service.
                mSSLManager.turnOff();
                break;
        }
        // Logging runs in the background, so the system is asked to bring it back if it is killed.
        return START_STICKY;
    }
}
