package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for Google Play services' GoogleApiClient (no Play services app here): there is no
 * service to reach, so connect() succeeds at once and onConnected runs on the main looper.
 * An activity holds at most one auto-managed client, as with the real client.
 */
public class GoogleApiClient {

    /** Told when the client connects or is suspended. */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** Told when the client cannot connect. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private static final Map<FragmentActivity, GoogleApiClient> sAutoManaged = new WeakHashMap<>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final Set<Api<?>> mApis;
    private volatile boolean mConnected = false;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = builder.mCallbacks;
        mApis = builder.mApis;
    }

    /** The application context the client was built with. */
    public Context getContext() {
        return mContext;
    }

    public void connect() {
        if (mConnected) {
            return;
        }
        // isConnected is true from here on, before onConnected has run, while the real client is
        // still connecting until the connection is made.
        mConnected = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A disconnect() before this ran means the caller no longer wants the news.
                if (mConnected) {
                    for (ConnectionCallbacks c : mCallbacks) {
                        c.onConnected(null);
                    }
                }
            }
        });
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean hasConnectedApi(Api<?> api) {
        return mConnected && mApis.contains(api);
    }

    public void stopAutoManage(FragmentActivity activity) {
        synchronized (sAutoManaged) {
            if (sAutoManaged.get(activity) == this) {
                sAutoManaged.remove(activity);
                disconnect();
            }
        }
    }

    /** Collects the APIs and listeners of a client. */
    public static final class Builder {
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final Set<Api<?>> mApis = new HashSet<>();
        private final Context mContext;
        private FragmentActivity mAutoManageActivity;

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this(context);
            addConnectionCallbacks(callbacks);
            addOnConnectionFailedListener(failedListener);
        }

        public Builder addApi(Api<?> api) {
            mApis.add(api);
            return this;
        }

        public <O extends Api.ApiOptions> Builder addApi(Api<O> api, O options) {
            // The options are dropped here, while the real client passes them on to the API; the
            // scopes of GoogleSignInOptions, for example, go nowhere.
            mApis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /** Connecting never fails here, so the listener is never told anything. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /** The client connects as soon as it is built and stays tied to the activity until stopAutoManage. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            mAutoManageActivity = activity;
            return addOnConnectionFailedListener(listener);
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(this);
            if (mAutoManageActivity != null) {
                synchronized (sAutoManaged) {
                    if (sAutoManaged.containsKey(mAutoManageActivity)) {
                        throw new IllegalStateException("Already managing a GoogleApiClient for this activity");
                    }
                    sAutoManaged.put(mAutoManageActivity, client);
                }
                // The client connects once, when it is built, and never follows the activity's
                // start and stop, unlike the real auto-managed client, which connects in onStart
                // and disconnects in onStop.
                client.connect();
            }
            return client;
        }
    }
}
