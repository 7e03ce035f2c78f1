/*
 * doInBackground runs sync once per task, behind a process-wide flag, and returns whether a retry
 * is wanted. onPostExecute then turns the result fields set on the background thread into EventBus
 * events and calls the listener. sync checks the network, takes the provider's database and opens
 * a new HAMP connection. It uploads through the Uploader list when the token is valid, then
 * downloads the selectors and the selected trail through writeBatch, which writes each server
 * answer in one transaction. Its finally block refreshes the notification, notifies content
 * observers once and releases the provider client.
 */
package com.taldatra.app.services.sync;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.fragments.SettingsFragment;
import com.taldatra.app.hampclientwrappers.AnalyticsAggregateWrapper;
import com.taldatra.app.hampclientwrappers.AnalyticsSubmitWrapper;
import com.taldatra.app.hampclientwrappers.ChangesetWrapper;
import com.taldatra.app.hampclientwrappers.ContestSetWrapper;
import com.taldatra.app.hampclientwrappers.DatastatusWrapper;
import com.taldatra.app.hampclientwrappers.HAMPDataStoreHelper;
import com.taldatra.app.hampclientwrappers.NotificationSetWrapper;
import com.taldatra.app.hampclientwrappers.PointWrapper;
import com.taldatra.app.hampclientwrappers.ReadType;
import com.taldatra.app.hampclientwrappers.RelationWrapper;
import com.taldatra.app.hampclientwrappers.SelectorWrapper;
import com.taldatra.app.hampclientwrappers.TrackWrapper;
import com.taldatra.app.hampclientwrappers.UserWrapper;
import com.taldatra.app.hampclientwrappers.WriteParams;
import com.taldatra.app.receivers.SyncNotificationReceiver;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.InitialSyncState;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventObjectDownSynced;
import com.taldatra.app.util.Events.EventRefreshMapTracks;
import com.taldatra.app.util.Events.EventReloadPointsUponSyncAdapter;
import com.taldatra.app.util.Events.EventSyncFailureNetwork;
import com.taldatra.app.util.Events.EventSyncSuccess;
import com.taldatra.app.util.Events.EventTrySilentSignin;
import com.taldatra.app.util.Events.EventUpdatePointProxyId;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.datastore.DataStore;
import com.taldatra.hamp.error.HAMPErrorCode;
import com.taldatra.hamp.error.HAMPNotFoundException;
import com.taldatra.hamp.error.HAMPUserException;
import com.taldatra.hamp.type.AnalyticsSubmit;
import com.taldatra.hamp.type.AnalyticsType;
import com.taldatra.hamp.type.Datastatus;
import com.taldatra.hamp.type.Datatype;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.Relation;
import com.taldatra.hamp.type.RelationMember;
import com.taldatra.hamp.type.Response;
import com.taldatra.hamp.type.Selector;
import com.taldatra.hamp.type.Track;
import com.taldatra.hamp.type.User;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * One sync with HAMP, run off the main thread for SyncJobService. It uploads what the user
 * changed and puts the server's ids in place of the proxy ids, then downloads the trails
 * (selectors) and what changed on the selected trail since the changeset stored in the sync
 * table. The first download of a trail is the initial sync (INITIAL_SYNC_STATE): a notification
 * shows its progress and lets the user pause, resume or abort it, and the sync checks that state
 * between batches.
 */
public class SyncAsyncTask extends AsyncTask<Void, Void, Boolean> {

    /** Told on the main thread that the sync is over, and whether it should be tried again. */
    public interface SyncFinishedListener {
        /**
         * needsReschedule is what sync returned: true only after a transport, Thrift or SQL
         * failure.
         */
        void syncFinished(boolean needsReschedule);
    }

    private static final String TAG = "SyncAsyncTask";
    /** The shape recorder's notification has id 1. */
    private static final int SYNC_NOTIFICATION_ID = 2;
    private static final String SYNC_NOTIFICATION_CHANNEL_ID = "SYNC_CH_ID";
    /**
     * The most objects asked for per getChanges call; the batch loop keeps asking while the server
     * reports more available.
     */
    private static final int BATCH_SIZE = 200;
    /** Download order: towns hold points, and users vote on and photograph both. */
    private static final Datatype[] TRAIL_DATATYPES = {Datatype.POINT, Datatype.RELATION, Datatype.TRACK, Datatype.USER};
    /** The tables loaders watch; notified once after a sync that changed them, since the wrappers write to the database directly. */
    private static final Uri[] SYNCED_TABLES = {
            MasterContract.Selectors.CONTENT_URI, MasterContract.Points.CONTENT_URI, MasterContract.Relations.CONTENT_URI,
            MasterContract.Tracks.CONTENT_URI, MasterContract.Users.CONTENT_URI, MasterContract.Resources.CONTENT_URI,
            MasterContract.ResourceMap.CONTENT_URI, MasterContract.Tags.CONTENT_URI, MasterContract.Votes.CONTENT_URI,
            MasterContract.Crumbs.CONTENT_URI, MasterContract.Sync.CONTENT_URI};

    /** A sync started while another runs would upload the same rows twice. */
    private static final AtomicBoolean sRunning = new AtomicBoolean(false);
    /** Initial sync progress in percent, -1 while unknown. */
    private static volatile int sProgress = -1;
    private static boolean sNotificationChannelCreated = false;
    /**
     * Kept static so the next connect can close the transport of the previous sync; guarded by
     * connect's class lock.
     */
    private static DataStore.Client sDataClient = null;

    private final SyncFinishedListener mListener;
    private MasterProvider mMasterProvider;
    private SQLiteDatabase mDb;
    /** Empty when nobody is signed in or the sign-in has expired: downloads need none. */
    private String mToken = "";
    private boolean mSignInRequested = false;
    /** Proxy id to server id of everything uploaded in this sync, for towns whose new points went first. */
    private final Map<Long, Long> mProxyIds = new HashMap<>();
    /**
     * True while this task handles an initial sync, or found one paused or aborted. It makes
     * sync's finally refresh the notification, turns on progress in downloadTrail and silences
     * per-object events in writeBatch.
     */
    private boolean mInitialSync = false;
    /**
     * Objects written by the last writeBatch call. downloadTrail reads it to count progress and to
     * stop on an empty batch.
     */
    private int mBatchObjects = 0;
    // results, read in onPostExecute
    private boolean mDataChanged = false;
    private boolean mPointsChanged = false;
    private boolean mTracksChanged = false;
    private boolean mSucceeded = false;
    private boolean mInitialSyncCompleted = false;
    /**
     * Non-null only when the network check failed or the server was out of reach; onPostExecute
     * then posts EventSyncFailureNetwork.
     */
    private NetworkUtils.SyncNetworkAvailability mNetworkFailure = null;

    public SyncAsyncTask(SyncFinishedListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A task that loses this race returns false at once, so it is not rescheduled. Its
        // onPostExecute still runs with every flag false, so only the listener hears of it.
        if (!sRunning.compareAndSet(false, true)) {
            return false;
        }
        try {
            return sync();
        } finally {
            // Cleared in finally, so an exception inside sync cannot leave every later sync
            // refused.
            sRunning.set(false);
        }
    }

    @Override
    protected void onPostExecute(Boolean needsReschedule) {
        // These fields were written in doInBackground; AsyncTask makes them visible here on the
        // main thread.
        if (mNetworkFailure != null) {
            EventBus.getDefault().post(new EventSyncFailureNetwork(mNetworkFailure));
        }
        if (mPointsChanged) {
            EventBus.getDefault().post(new EventReloadPointsUponSyncAdapter());
        }
        if (mTracksChanged) {
            EventBus.getDefault().post(new EventRefreshMapTracks());
        }
        if (mSucceeded) {
            EventBus.getDefault().post(new EventSyncSuccess());
        }
        // the walk between the trail's start and end towns (set when the trail was picked, if it
        // names them) needs the towns and tracks just downloaded
        if (mInitialSyncCompleted && SP.getDef().contains("SELECTED_START_TOWN_ID") && SP.getDef().contains("SELECTED_END_TOWN_ID")) {
            SettingsFragment.recomputeMileages();
        }
        mListener.syncFinished(needsReschedule);
    }

    @Override
    protected void onCancelled(Boolean needsReschedule) {
        // A cancelled sync is never asked to run again and posts none of the result events.
        mListener.syncFinished(false);
    }

    /** @return true when the sync failed in a way worth retrying soon */
    private boolean sync() {
        final SP sp = SP.getDef();
        // Read before the edit below clears it, so only this sync sees the user's request.
        final boolean forced = sp.getBoolean("USER_FORCED_SYNC", false);
        // Written before the network check, so LAST_SYNC_TIME_STARTED moves even for a sync that
        // stops at once.
        sp.edit().putLong("LAST_SYNC_TIME_STARTED", System.currentTimeMillis())
                .putBoolean("SYNC_SCHEDULED", false)
                .putBoolean("USER_FORCED_SYNC", false)
                .apply();

        // mobile data while the user allows Wi-Fi only, or no network at all
        final NetworkUtils.SyncNetworkAvailability availability = NetworkUtils.isSyncNetworkConnected();
        if (availability != NetworkUtils.SyncNetworkAvailability.AVAILABLE) {
            sp.edit().putBoolean("SYNC_INTERRUPTED_DUE_TO_NETWORK_STATE", true).apply();
            mNetworkFailure = availability;
            // No retry is scheduled from here. The stored flag and the event posted in
            // onPostExecute report the failure instead.
            return false;
        }

        // The provider's own SQLiteDatabase is used directly, so the wrappers and the raw queries
        // below share it and its transactions.
        final ContentProviderClient client = MyApplication.getInstance().getContentResolver()
                .acquireContentProviderClient(Constants.AUTHORITY_MASTER);
        mMasterProvider = (MasterProvider) client.getLocalContentProvider();
        mDb = mMasterProvider.getDatabase();
        try {
            final DataStore.Client hamp = connect();
            // Uploads need a signed-in user with a stored token. An expiration of 0 counts as
            // valid. A token that expires at 1000 ms and is checked at 2000 ms counts as expired.
            if (Utils.isUserLoggedIn() && !TextUtils.isEmpty(sp.getString("authenticationToken", null))) {
                final long expiration = sp.getLong("tokenExpiration", 0);
                if (expiration == 0 || expiration > System.currentTimeMillis()) {
                    mToken = sp.getString("authenticationToken", "");
                    upload(hamp);
                } else if (hasDirtyRows()) {
                    askForSignIn();
                }
            }
            // Downloads run whatever happened to the upload, even when it stopped for a new
            // sign-in.
            downloadSelectors(hamp);
            if (sp.contains("SELECTED_TRAIL")) {
                downloadTrail(hamp, sp.getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID), forced);
            }
            // Reached only when every step ran without throwing: the network flag is cleared,
            // success is reported and no retry is asked for.
            sp.edit().putBoolean("SYNC_INTERRUPTED_DUE_TO_NETWORK_STATE", false).apply();
            mSucceeded = true;
            return false;
        } catch (TTransportException e) {
            Log.e(TAG, "HAMP is out of reach", e);
            sp.edit().putBoolean("SYNC_INTERRUPTED_DUE_TO_NETWORK_STATE", true).apply();
            mNetworkFailure = NetworkUtils.SyncNetworkAvailability.NONE;
            // Only a sync the user asked for shows the message; scheduled ones fail quietly.
            if (forced) {
                EventBus.getDefault().post(new EventCrouton("Unable to reach server ...", Style.ALERT));
            }
            return true;
        } catch (TException | SQLException e) {
            Log.e(TAG, "Sync failed", e);
            return true;
        } finally {
            // Runs on every exit, so the notification matches the state after a pause, an abort,
            // an error or completion; for COMPLETE it is removed.
            if (mInitialSync) {
                updateSyncNotification();
            }
            if (mDataChanged) {
                // A set, so a uri named by several tables is notified only once.
                Set<Uri> uris = new HashSet<>();
                for (Uri table : SYNCED_TABLES) {
                    uris.add(table);
                    uris.addAll(MasterProvider.urisToNotify(table));
                }
                uris.add(MasterContract.FEED_NOTIFICATION_URI);
                uris.add(MasterContract.BROWSE_NOTIFICATION_URI);
                uris.add(MasterContract.TRACKS_NOTIFICATION_URI);
                MasterProvider.notifyAll(uris);
            }
            // Released on every path, and only after the notifications, because mDb belongs to
            // this client's provider.
            client.release();
        }
    }

    /** A new connection for every sync: the server may have dropped the one of an earlier sync. */
    private static synchronized DataStore.Client connect() throws TTransportException {
        // Closing the old transport first keeps at most one client connection open; synchronized
        // guards sDataClient.
        if (sDataClient != null) {
            sDataClient.getInputProtocol().getTransport().close();
            sDataClient = null;
        }
        HAMPDataStoreHelper.getInstance().init();
        sDataClient = HAMPDataStoreHelper.getInstance().getDataClient();
        return sDataClient;
    }

    private void askForSignIn() {
        // One request per sync, however many uploads the server refuses. The flag belongs to this
        // task, so the next sync may ask again.
        if (!mSignInRequested) {
            mSignInRequested = true;
            EventBus.getDefault().post(new EventTrySilentSignin(
                    "Your sign-in has expired. Sign in again to upload your changes.", new LoginRefreshCallback()));
        }
    }

    // ---- upload ----

    /**
     * One kind of object the user edits. Every local edit of an object is a dirty version of it;
     * the newest one is uploaded and the older ones are dropped with it.
     */
    private abstract class Uploader<T> {
        /**
         * Local table name, put into the raw SQL that finds dirty rows and their versions.
         */
        final String mTable;

        Uploader(String table) {
            mTable = table;
        }

        /**
         * May return null; uploadAll then skips the object.
         */
        abstract T read(long id, long version);

        abstract Response put(DataStore.Client hamp, T proxy) throws TException;

        /** Replaces the uploaded version by the server's; returns the server id. */
        abstract long updateProxy(T proxy, Response response);

        /**
         * Removes one stale dirty version; the users uploader calls UserWrapper.deleteUser for it.
         */
        abstract void deleteIfDirty(T stale);

        /** What the app shows of it changed: tell the views. */
        void uploaded(long oldId, long newId) {
        }
    }

    /**
     * Built fresh for each upload. The list order is the upload order, and the upload stops at the
     * first uploader that needs a new sign-in.
     */
    private List<Uploader<?>> uploaders() {
        List<Uploader<?>> ret = new ArrayList<>();
        ret.add(new Uploader<Selector>("selectors") {
            @Override
            Selector read(long id, long version) {
                return new SelectorWrapper().read(id, Optional.of(version), true, true);
            }

            @Override
            Response put(DataStore.Client hamp, Selector proxy) throws TException {
                return hamp.putSelector(mToken, proxy);
            }

            @Override
            long updateProxy(Selector proxy, Response response) {
                new SelectorWrapper().updateProxy(mDb, proxy, response);
                // The server id comes from the response, not from the proxy that was sent.
                return response.getSelector().getId();
            }

            @Override
            void deleteIfDirty(Selector stale) {
                new SelectorWrapper(stale).deleteIfDirty(mDb);
            }
        });
        ret.add(new Uploader<Point>("points") {
            @Override
            Point read(long id, long version) {
                return new PointWrapper().read(id, Optional.of(version), true, true, ReadType.SYNC_ADAPTER);
            }

            @Override
            Response put(DataStore.Client hamp, Point proxy) throws TException {
                return hamp.putPoint(mToken, proxy);
            }

            @Override
            long updateProxy(Point proxy, Response response) {
                new PointWrapper().updateProxy(mDb, proxy, response);
                return response.getPoint().getId();
            }

            @Override
            void deleteIfDirty(Point stale) {
                new PointWrapper(stale).deleteIfDirty(mDb);
            }

            @Override
            void uploaded(long oldId, long newId) {
                uploadedMarker(DetailTypeEnum.POINT, oldId, newId);
            }
        });
        ret.add(new Uploader<Relation>("relations") {
            @Override
            Relation read(long id, long version) {
                Relation r = new RelationWrapper().read(id, Optional.of(version), true, true, ReadType.SYNC_ADAPTER);
                // a town's new points were uploaded just before it
                if (r != null && r.isSetMembers()) {
                    // Members missing from mProxyIds are sent with the ids they already have.
                    for (RelationMember m : r.getMembers()) {
                        Long real = mProxyIds.get(m.getNode_id());
                        if (real != null) {
                            m.setNode_id(real);
                        }
                    }
                }
                return r;
            }

            @Override
            Response put(DataStore.Client hamp, Relation proxy) throws TException {
                return hamp.putRelation(mToken, proxy);
            }

            @Override
            long updateProxy(Relation proxy, Response response) {
                new RelationWrapper().updateProxy(mDb, proxy, response);
                return response.getRelation().getId();
            }

            @Override
            void deleteIfDirty(Relation stale) {
                new RelationWrapper(stale).deleteIfDirty(mDb);
            }

            @Override
            void uploaded(long oldId, long newId) {
                uploadedMarker(DetailTypeEnum.TOWN, oldId, newId);
            }
        });
        ret.add(new Uploader<Track>("tracks") {
            @Override
            Track read(long id, long version) {
                return new TrackWrapper().read(id, Optional.of(version), true, true, true, ReadType.SYNC_ADAPTER);
            }

            @Override
            Response put(DataStore.Client hamp, Track proxy) throws TException {
                return hamp.putTrack(mToken, proxy);
            }

            @Override
            long updateProxy(Track proxy, Response response) {
                new TrackWrapper().updateProxy(mDb, proxy, response);
                return response.getTrack().getId();
            }

            @Override
            void deleteIfDirty(Track stale) {
                new TrackWrapper(stale).deleteIfDirty(mDb);
            }

            @Override
            void uploaded(long oldId, long newId) {
                // onPostExecute asks the map to redraw its tracks. Unlike points, no proxy id
                // update is posted.
                mTracksChanged = true;
                EventBus.getDefault().post(new EventObjectDownSynced(DetailTypeEnum.TRACK, newId));
            }
        });
        // last, so that its votes already name the server ids of what they are on
        ret.add(new Uploader<User>("users") {
            @Override
            User read(long id, long version) {
                return new UserWrapper().read(id, Optional.of(version), true, true, ReadType.SYNC_ADAPTER, true, false);
            }

            @Override
            Response put(DataStore.Client hamp, User proxy) throws TException {
                return hamp.putUser(mToken, proxy);
            }

            @Override
            long updateProxy(User proxy, Response response) {
                new UserWrapper().updateProxy(mDb, proxy, response);
                return response.getUser().getId();
            }

            @Override
            void deleteIfDirty(User stale) {
                new UserWrapper(stale).deleteUser(mDb);
            }
        });
        return ret;
    }

    private void uploadedMarker(DetailTypeEnum type, long oldId, long newId) {
        mPointsChanged = true;
        // Views know markers by id, so a proxy id replaced by a server id is announced. An
        // unchanged id needs only the refresh event.
        if (oldId != newId) {
            EventBus.getDefault().post(new EventUpdatePointProxyId(oldId, newId));
        }
        EventBus.getDefault().post(new EventObjectDownSynced(type, newId));
    }

    private void upload(DataStore.Client hamp) throws TException {
        // A false from uploadAll ends the whole upload, analytics included, since every later put
        // would be refused for the same token.
        for (Uploader<?> uploader : uploaders()) {
            if (!uploadAll(hamp, uploader)) {
                return;
            }
        }
        uploadAnalytics(hamp);
    }

    /** @return false when the server wants a new sign-in, so nothing more can be uploaded */
    private <T> boolean uploadAll(DataStore.Client hamp, Uploader<T> uploader) throws TException {
        // The ids are copied out first, so the cursor is closed before the transactions below
        // write to the same table.
        List<long[]> dirty = new ArrayList<>();
        // One row per object with its newest dirty version. Dirty versions 3, 4 and 5 of object 12
        // give (12, 5), and only version 5 is sent.
        try (Cursor c = mDb.rawQuery("SELECT id, MAX(version) FROM " + uploader.mTable + " WHERE dirty=1 GROUP BY id", null)) {
            while (c.moveToNext()) {
                dirty.add(new long[]{c.getLong(0), c.getLong(1)});
            }
        }
        for (long[] idVersion : dirty) {
            final T proxy = uploader.read(idVersion[0], idVersion[1]);
            // Nothing is sent or changed for it, so the object stays dirty for the next sync.
            if (proxy == null) {
                continue;
            }
            final Response response;
            try {
                response = uploader.put(hamp, proxy);
            } catch (HAMPUserException e) {
                if (e.getErrorCode() == HAMPErrorCode.PERMISSION_DENIED) {
                    askForSignIn();
                    return false;
                }
                refused(uploader, idVersion[0], e.getErrorCode() + " " + e.getParameter());
                continue;
            } catch (HAMPNotFoundException e) {
                refused(uploader, idVersion[0], e.getMessage() + " " + e.getKey() + " " + e.getIdentifier());
                continue;
            }
            final long newId;
            // Dropping the older versions, writing the server's version and storing the changeset
            // commit together or not at all.
            mDb.beginTransactionNonExclusive();
            try {
                dropDirtyVersions(uploader, idVersion[0], idVersion[1]);
                newId = uploader.updateProxy(proxy, response);
                if (response.isSetChangeset()) {
                    new ChangesetWrapper(response.getChangeset()).write(mDb, WriteParams.SYNC_UPLOAD);
                }
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
            // Merged after the commit, so uploaders later in this sync can swap these proxy ids
            // for server ids.
            if (response.isSetProxyidmap()) {
                mProxyIds.putAll(response.getProxyidmap());
            }
            mDataChanged = true;
            // Called once the transaction has ended, with the id that was uploaded and the id the
            // server gave.
            uploader.uploaded(idVersion[0], newId);
        }
        return true;
    }

    /** Drops the dirty versions of an object below the given version (all of them for Long.MAX_VALUE). */
    private <T> void dropDirtyVersions(Uploader<T> uploader, long id, long belowVersion) {
        List<Long> versions = new ArrayList<>();
        // Strictly below, so the given version itself is left for updateProxy to replace. With
        // belowVersion 5 and dirty versions 3, 4 and 5, only 3 and 4 are dropped.
        try (Cursor c = mDb.rawQuery("SELECT version FROM " + uploader.mTable + " WHERE id=? AND dirty=1 AND version<?",
                new String[]{String.valueOf(id), String.valueOf(belowVersion)})) {
            while (c.moveToNext()) {
                versions.add(c.getLong(0));
            }
        }
        // Each version is read into an object first, because the wrappers delete through an
        // object.
        for (long version : versions) {
            T stale = uploader.read(id, version);
            if (stale != null) {
                uploader.deleteIfDirty(stale);
            }
        }
    }

    /** The server refused an edit: it is dropped, so that the server's version shows again. */
    private <T> void refused(Uploader<T> uploader, long id, String reason) {
        Log.e(TAG, "HAMP refused " + uploader.mTable + " " + id + ": " + reason);
        EventBus.getDefault().post(new EventCrouton("The server refused a change: " + reason, Style.ALERT));
        mDb.beginTransactionNonExclusive();
        try {
            // Long.MAX_VALUE takes every dirty version, the newest included; rows with dirty=0 are
            // left as they are.
            dropDirtyVersions(uploader, id, Long.MAX_VALUE);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        mDataChanged = true;
    }

    private void uploadAnalytics(DataStore.Client hamp) throws TException {
        List<AnalyticsSubmit> analytics = new ArrayList<>();
        // The whole analytics_submit table goes to the server in one call.
        try (Cursor c = mDb.rawQuery("SELECT user_id, target_id, target_version, event_type, value, tm FROM analytics_submit", null)) {
            while (c.moveToNext()) {
                AnalyticsType type = AnalyticsType.findByValue(c.getInt(3));
                // Rows with an event type that AnalyticsType does not know are neither sent nor
                // deleted, so they stay in the table.
                if (type != null) {
                    analytics.add(new AnalyticsSubmit().setUser_id(c.getLong(0)).setTarget_id(c.getLong(1))
                            .setTarget_version(c.getLong(2)).setEvent_type(type).setValue(c.getInt(4)).setTimestamp(c.getLong(5)));
                }
            }
        }
        if (analytics.isEmpty()) {
            return;
        }
        try {
            hamp.putAnalytics(mToken, analytics);
        } catch (HAMPUserException e) {
            askForSignIn();
            return;
        }
        // Only the rows in the sent list are deleted, each through its wrapper.
        mDb.beginTransactionNonExclusive();
        try {
            for (AnalyticsSubmit a : analytics) {
                new AnalyticsSubmitWrapper(a).delete(mDb);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    private boolean hasDirtyRows() {
        // The same tables as the uploaders. One dirty row is enough, hence LIMIT 1.
        for (String table : new String[]{"selectors", "points", "relations", "tracks", "users"}) {
            try (Cursor c = mDb.rawQuery("SELECT 1 FROM " + table + " WHERE dirty=1 LIMIT 1", null)) {
                if (c.moveToFirst()) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- download ----

    private void downloadSelectors(DataStore.Client hamp) throws TException {
        long since = 0;
        // Only clean rows count, so a local edit cannot move the starting changeset past changes
        // that are still on the server.
        try (Cursor c = mDb.rawQuery("SELECT MAX(changeset_id) FROM selectors WHERE dirty=0", null)) {
            if (c.moveToFirst()) {
                since = c.getLong(0);
            }
        }
        List<Response> responses = hamp.getSelectors(mToken, since);
        // An empty answer writes nothing and leaves mDataChanged as it was.
        if (!responses.isEmpty()) {
            writeBatch(responses);
        }
    }

    /**
     * Downloads what changed on the selected trail, type by type, in batches. A trail picked anew
     * (NOT_STARTED) first loses the data of the one before; the trails and their wikis stay.
     */
    private void downloadTrail(DataStore.Client hamp, long selectorId, boolean forced) throws TException {
        InitialSyncState state = initialSyncState();
        if (state == InitialSyncState.ON_HOLD_FOR_DB_MAINTENANCE) {
            // a trail switch is under way; it starts a sync of its own
            return;
        }
        // A sync the user forced resumes a paused or aborted initial sync; commit writes the state
        // before downloading starts.
        if ((state == InitialSyncState.PAUSED || state == InitialSyncState.ABORTED) && forced) {
            state = InitialSyncState.RUNNING;
            SP.getDef().edit().putInt("INITIAL_SYNC_STATE", state).commit();
        }
        if (state == InitialSyncState.PAUSED || state == InitialSyncState.ABORTED) {
            // Set so that sync's finally shows the paused notification, or removes it for ABORTED.
            mInitialSync = true;
            return;
        }
        if (state == InitialSyncState.NOT_STARTED) {
            // Clears the local store before the first batch of the new trail. mDataChanged makes
            // sure loaders hear of it even if nothing downloads.
            mMasterProvider.nukeDatabase();
            mDataChanged = true;
            sProgress = -1;
            state = InitialSyncState.RUNNING;
            SP.getDef().edit().putInt("INITIAL_SYNC_STATE", state).commit();
        }
        // A stored RUNNING, as after the job was stopped, carries on from the stored changesets.
        // COMPLETE gives an incremental sync with no notification.
        mInitialSync = state == InitialSyncState.RUNNING;
        if (mInitialSync) {
            updateSyncNotification();
        }
        for (int i = 0; i < TRAIL_DATATYPES.length; i++) {
            final Datatype datatype = TRAIL_DATATYPES[i];
            // Each datatype resumes from what the sync table holds, so an interrupted initial sync
            // does not start over.
            long since = storedChangeset(selectorId, datatype);
            long received = 0;
            while (true) {
                // paused, aborted, another trail picked, or the job stopped
                if (isCancelled() || SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID) != selectorId
                        || (mInitialSync && initialSyncState() != InitialSyncState.RUNNING)) {
                    return;
                }
                // Each batch is fetched and written before the checks run again, so a pause takes
                // effect between batches and never inside one.
                Datastatus status = writeBatch(hamp.getChanges(mToken, selectorId, datatype, since, BATCH_SIZE));
                // Without a Datastatus there is no paging information, and this datatype is
                // treated as done.
                if (status == null) {
                    break;
                }
                since = status.getMax_changeset_id();
                received += mBatchObjects;
                if (mInitialSync) {
                    // Part of this datatype is received / (received + still available), or 1 when
                    // both are 0. For RELATION (i=1 of 4) with 200 received and 600 available,
                    // part is 0.25 and progress is (1 + 0.25) * 100 / 4 = 31 percent.
                    double part = received + status.getRecordsavailable() == 0 ? 1 : (double) received / (received + status.getRecordsavailable());
                    sProgress = (int) ((i + part) * 100 / TRAIL_DATATYPES.length);
                    updateSyncNotification();
                }
                // Stopping on an empty batch means a server that keeps reporting records
                // available, but sends none, cannot keep this loop running forever.
                if (status.getRecordsavailable() <= 0 || mBatchObjects == 0) {
                    break;
                }
            }
        }
        // Marked COMPLETE only if no pause or abort arrived during the last batch. The early
        // returns above leave the state as it was.
        if (mInitialSync && initialSyncState() == InitialSyncState.RUNNING) {
            SP.getDef().edit().putInt("INITIAL_SYNC_STATE", InitialSyncState.COMPLETE).commit();
            mInitialSyncCompleted = true;
        }
    }

    /** The newest changeset of the datatype on the trail that this device holds, 0 for none. */
    private long storedChangeset(long selectorId, Datatype datatype) {
        // Several rows may exist per trail and type, and the largest max_changeset_id is taken.
        try (Cursor c = mDb.rawQuery("SELECT MAX(max_changeset_id) FROM sync WHERE selector_id=? AND datatype=?",
                new String[]{String.valueOf(selectorId), String.valueOf(datatype.getValue())})) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /**
     * Writes one download in one transaction, as the sync adapter (clean rows; local dirty
     * versions move above the server's).
     *
     * @return the download's Datastatus, null when it carried none
     */
    private Datastatus writeBatch(List<Response> responses) {
        Datastatus status = null;
        // Reset on every call. It counts only responses that carry an object, not changesets or
        // statuses.
        mBatchObjects = 0;
        // Events are collected and posted after the transaction, so nothing is announced for a
        // batch whose write threw.
        List<Object[]> downSynced = new ArrayList<>();
        mDb.beginTransactionNonExclusive();
        try {
            for (Response r : responses) {
                if (r.isSetSelector()) {
                    new SelectorWrapper(r.getSelector()).write(mDb, WriteParams.SYNC_META_ONLY);
                } else if (r.isSetPoint()) {
                    new PointWrapper(r.getPoint()).write(mDb, WriteParams.SYNC_META_ONLY);
                    downSynced.add(new Object[]{DetailTypeEnum.POINT, r.getPoint().getId()});
                    mPointsChanged = true;
                } else if (r.isSetRelation()) {
                    new RelationWrapper(r.getRelation()).write(mDb, WriteParams.SYNC_META_ONLY);
                    downSynced.add(new Object[]{DetailTypeEnum.TOWN, r.getRelation().getId()});
                    mPointsChanged = true;
                } else if (r.isSetTrack()) {
                    new TrackWrapper(r.getTrack()).write(mDb, WriteParams.SYNC_META_ONLY);
                    downSynced.add(new Object[]{DetailTypeEnum.TRACK, r.getTrack().getId()});
                    mTracksChanged = true;
                } else if (r.isSetUser()) {
                    new UserWrapper(r.getUser()).write(mDb, WriteParams.SYNC_META_ONLY);
                }
                // A response can carry an object together with any of the extra sets below, but
                // the else-if chain writes at most one object per response.
                if (r.isSetSelector() || r.isSetPoint() || r.isSetRelation() || r.isSetTrack() || r.isSetUser()) {
                    mBatchObjects++;
                }
                if (r.isSetChangeset()) {
                    new ChangesetWrapper(r.getChangeset()).write(mDb, WriteParams.SYNC_META_ONLY);
                }
                if (r.isSetAnalyticsAggregateSet()) {
                    new AnalyticsAggregateWrapper(r.getAnalyticsAggregateSet()).write(mDb);
                }
                if (r.isSetNotificationSet()) {
                    new NotificationSetWrapper(r.getNotificationSet()).write(mDb, WriteParams.SYNC_META_ONLY);
                }
                if (r.isSetContestSet()) {
                    new ContestSetWrapper(r.getContestSet()).write(mDb, WriteParams.SYNC_META_ONLY);
                }
                if (r.isSetDatastatus()) {
                    // When several responses carry a Datastatus, the last one is returned.
                    status = r.getDatastatus();
                    new DatastatusWrapper(status).write(mDb, WriteParams.SYNC_META_ONLY);
                }
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        if (mBatchObjects > 0) {
            mDataChanged = true;
        }
        // during the initial sync nothing is on show yet
        if (!mInitialSync) {
            for (Object[] typeId : downSynced) {
                EventBus.getDefault().post(new EventObjectDownSynced((DetailTypeEnum) typeId[0], (Long) typeId[1]));
            }
        }
        return status;
    }

    private static InitialSyncState initialSyncState() {
        // A missing preference reads as NOT_STARTED, so the first trail download on a fresh
        // install begins with nukeDatabase.
        return InitialSyncState.findByValue(SP.getDef().getInt("INITIAL_SYNC_STATE", InitialSyncState.NOT_STARTED));
    }

    // ---- the initial sync notification ----

    /**
     * Shows the initial sync as the stored state has it: running with its progress and Pause and
     * Abort, or paused with Resume and Abort; any other state has no notification. Called by the
     * sync and by SyncNotificationReceiver after an action.
     */
    public static synchronized void updateSyncNotification() {
        final Context app = MyApplication.getInstance();
        final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        final InitialSyncState state = initialSyncState();
        if (state != InitialSyncState.RUNNING && state != InitialSyncState.PAUSED) {
            notificationManager.cancel(SYNC_NOTIFICATION_ID);
            return;
        }
        // Channels exist from API 26, and the static flag skips creating one again in this
        // process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !sNotificationChannelCreated) {
            // low importance: in the status bar, without sound
            NotificationChannel channel = new NotificationChannel(SYNC_NOTIFICATION_CHANNEL_ID, "Trail download",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Progress of the first download of a trail");
            notificationManager.createNotificationChannel(channel);
            sNotificationChannelCreated = true;
        }
        final boolean running = state == InitialSyncState.RUNNING;
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(app, SYNC_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_route_white_24dp)
                .setContentTitle(app.getResources().getString(R.string.app_name))
                .setContentText(running ? "Downloading trail data ..." : "Trail download paused")
                .setContentIntent(PendingIntent.getActivity(app, 0, new Intent(app, MainActivity.class),
                        immutable(PendingIntent.FLAG_UPDATE_CURRENT)))
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setOngoing(running);
        if (running) {
            // An sProgress of -1 gives an indeterminate bar at 0. A value of 31 gives a
            // determinate bar at 31 of 100.
            builder.setProgress(100, Math.max(sProgress, 0), sProgress < 0);
            builder.addAction(R.drawable.ic_pause_white_24dp, "Pause", notificationAction(SyncNotificationReceiver.PAUSE));
        } else {
            builder.addAction(R.drawable.ic_fiber_manual_record_white_24dp, "Resume", notificationAction(SyncNotificationReceiver.RESUME));
        }
        // Abort is offered in both the running and the paused state.
        builder.addAction(R.drawable.ic_stop_white_24dp, "Abort", notificationAction(SyncNotificationReceiver.ABORT));
        notificationManager.notify(SYNC_NOTIFICATION_ID, builder.build());
    }

    /** The actions share one request code; their intent actions tell them apart. */
    private static PendingIntent notificationAction(String action) {
        final Context app = MyApplication.getInstance();
        final Intent intent = new Intent(app, SyncNotificationReceiver.class).setAction(action);
        return PendingIntent.getBroadcast(app, Constants.SYNC_PENDING_INTENT_ID, intent, immutable(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private static int immutable(int flags) {
        // FLAG_IMMUTABLE is added from API 23 on; on older versions the flags pass through
        // unchanged.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }
}
