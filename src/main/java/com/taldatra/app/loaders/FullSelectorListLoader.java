/*
 * Loads a Selector for every selector whose highest-version row is not deleted and whose "type"
 * tag is "subtype" or "trail". A raw query through the master provider first collects the id and
 * version pairs and is closed before anything else happens. Each selector is then read by id
 * through SelectorWrapper with no version override. Database errors post a sticky alert event on
 * the EventBus and yield an empty list. The list is cached, redelivered on start, and reloaded
 * after changes under the selectors URI.
 */
package com.taldatra.app.loaders;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;
import android.os.Handler;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.hampclientwrappers.SelectorWrapper;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.IdVersion;
import com.taldatra.hamp.type.Selector;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FullSelectorListLoader extends ThreadPoolAsyncTaskLoader<List<Selector>> {

    /**
     * Last delivered list. It is null before the first load and after reset, which forces a load
     * on start.
     */
    private List<Selector> mSelectorList;

    private final FullSelectorListContentObserver mObserver =
            new FullSelectorListContentObserver();

    public FullSelectorListLoader(Context context) {
        super(context);

        // watches data and reloads when it changes
        Uri uri = MasterContract.Selectors.CONTENT_URI;
        // notifyForDescendants is true, so changes below the selectors URI also mark the list as
        // stale.
        context.getContentResolver()
                .registerContentObserver(uri, true, mObserver);
    }

    @Override
    protected void onStartLoading() {
        if (mSelectorList != null) {
            deliverResult(mSelectorList);
        }
        // takeContentChanged clears the pending flag, so several changes seen while stopped cause
        // a single reload.
        if (takeContentChanged() || mSelectorList == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * Nothing to release, because a list of selectors holds no cursors.
     */
    @Override public void onCanceled(List<Selector> data) {
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        MyApplication.getInstance().getContentResolver().unregisterContentObserver(mObserver);
        mSelectorList = null;
    }

    @Override public List<Selector> loadInBackground() {
        // Returned empty when the query fails.
        List<Selector> ret = new ArrayList<>();
        // Example: if selector 5's highest version is 3, with deleted=0 and tag type=trail, the
        // row (5, 3, trail) results. A selector with no "type" tag is dropped, because the WHERE
        // rejects the null that the LEFT JOIN leaves in tags.v.
        String SQL = "SELECT selmax.id, selmax.version, tags.v " +
                "FROM (" +
                    "SELECT id, MAX(version) version FROM selectors GROUP BY id HAVING deleted=0) selmax " +
                "LEFT JOIN tags " +
                "ON (tags.target_id=selmax.id AND tags.target_version=selmax.version AND tags.k='type') " +
                "WHERE tags.v='subtype' OR tags.v='trail';";
        Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon()
                .appendQueryParameter("rawquery",SQL).build();
        // The pairs are collected first so the cursor is closed before the per-selector reads
        // below.
        List<IdVersion> idVersions = new ArrayList<>();
        try (Cursor cursor = MyApplication.getInstance().getContentResolver().query(uri,
                null, null, null, null)) {
            // moveToFirst is false for an empty result, which skips the loop and leaves the list
            // empty.
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                do {
                    final long id = cursor.getLong(0);
                    final long version = cursor.getLong(1);
                    idVersions.add(new IdVersion(id, version));
                } while(cursor.moveToNext());
            }
        } catch (SQLiteDiskIOException e) {
            // A sticky post stays on the bus, so a subscriber that registers later still receives
            // the alert.
            EventBus.getDefault().postSticky(new EventCrouton(
                    "Database query error. Bad SD card? Suggest app re-install.",
                    Style.ALERT,
                    e));
            e.printStackTrace();
            return ret;
        } catch (SQLException e) {
            EventBus.getDefault().postSticky(new EventCrouton(
                    "Database query error. Bad SD card? Suggest app re-install.",
                    Style.ALERT,
                    e));
            e.printStackTrace();
            return ret;
        }

        Selector  sel;
        for (IdVersion idVersion : idVersions) {
            // One read per row. The version gathered above is not passed on, so SelectorWrapper
            // chooses which version to return.
            sel = new SelectorWrapper()
                    .read(idVersion.getId(), Optional.<Long>absent(), false, false);
            ret.add(sel);
        }

        return ret;
    }

    @Override
    public void deliverResult(List<Selector> data) {
        if (isReset()) {
            // An async query came in while the loader is reset
            return;
        }
        // Cached even when the loader is not started, so the next start can deliver it without
        // reloading.
        mSelectorList = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    private final class FullSelectorListContentObserver extends ContentObserver {

        FullSelectorListContentObserver() {
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Forces a load if the loader is started. Otherwise it sets the flag checked on the
            // next start.
            onContentChanged();
        }
    }
}
