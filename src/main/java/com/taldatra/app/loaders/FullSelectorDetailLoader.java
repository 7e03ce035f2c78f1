/*
 * Loads the detail for the selector whose id is stored in default preferences under
 * "SELECTED_TRAIL", pairing a Selector read through SelectorWrapper with a cursor of that
 * selector's version history. A stored "DETAIL_SELECTOR_ACTIVE_VERSION" is used only when a raw
 * query finds that id and version. Otherwise the newest version is read and the "last version"
 * flag is set. All SQL goes to the master content provider as a "rawquery" URI parameter. The last
 * result is cached, redelivered on each start, and a content observer on the selectors URI makes
 * the next start reload it.
 */
package com.taldatra.app.loaders;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.hampclientwrappers.SelectorWrapper;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;
import com.taldatra.hamp.type.Selector;

public class FullSelectorDetailLoader extends ThreadPoolAsyncTaskLoader<FullSelectorDetail> {

    /**
     * Last delivered result. It is null before the first load and after reset, and a null value
     * makes onStartLoading force a load.
     */
    private FullSelectorDetail mFullSelectorDetail;

    /**
     * Registered in the constructor and unregistered in onReset. Its onChange only flags the
     * content as changed.
     */
    private final FullSelectorDetailContentObserver mObserver =
            new FullSelectorDetailContentObserver();


    public FullSelectorDetailLoader(Context context) {
        super(context);

        // watches data and reloads when it changes
        Uri uri = MasterContract.Selectors.CONTENT_URI;
        // notifyForDescendants is true, so a change to any URI below the selectors URI also
        // triggers a reload.
        MyApplication.getInstance().getContentResolver()
                .registerContentObserver(uri, true, mObserver);
    }

    @Override
    protected void onStartLoading() {
        if (mFullSelectorDetail != null) {
            deliverResult(mFullSelectorDetail);
        }
        // takeContentChanged also clears the pending flag, so changes seen while stopped cause a
        // single reload here.
        if (takeContentChanged() || mFullSelectorDetail == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // An in-flight load that is cancelled reports its result to onCanceled rather than
        // deliverResult.
        cancelLoad();
    }

    /**
     * A cancelled result was never delivered, so the versions cursor it holds is closed here.
     */
    @Override public void onCanceled(FullSelectorDetail data) {
        if (data != null && data.getVersionsCursor() != null && !data.getVersionsCursor().isClosed()) {
            data.getVersionsCursor().close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Stopping first cancels any running load. Clearing the cache afterwards means a later
        // start loads from scratch.
        onStopLoading();
        MyApplication.getInstance().getContentResolver().unregisterContentObserver(mObserver);
        mFullSelectorDetail = null;
    }

    @Override
    public FullSelectorDetail loadInBackground() {
        // Falls back to Constants.DEFAULT_SELECTOR_ID when no selector was chosen.
        long selector_id = SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID);

        Optional<Long> overriddenVersion;
        // if == 0, then loaded not at that version
        if (SP.getDef().getLong("DETAIL_SELECTOR_ACTIVE_VERSION", 0) != 0) {
            overriddenVersion =
                    Optional.of(SP.getDef().getLong("DETAIL_SELECTOR_ACTIVE_VERSION", 0));
        } else {
            overriddenVersion = Optional.absent();
        }
        // check whether the overridden version exists

        boolean overriddenVersionIsValid = false;
        if (overriddenVersion.isPresent()) {
            // Example: id 42 with override 7 runs "SELECT id, version FROM selectors WHERE id=42
            // AND version=7". Any returned row validates the override.
            String overriddenVersionExistsSQL = "SELECT id, version FROM " +
                    "selectors" + " WHERE id=" + selector_id +
                            " AND version=" + overriddenVersion.get();
            // The check cursor is closed by try-with-resources. An SQLException leaves the
            // override marked invalid.
            try (Cursor checkCursor = loadCursor(overriddenVersionExistsSQL)) {
                if (checkCursor != null && !checkCursor.isClosed() &&
                            checkCursor.getCount() > 0) {
                    overriddenVersionIsValid = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // A missing or unknown override falls back to the newest version and records that the
        // detail shows the last version.
        if (!overriddenVersionIsValid) {
            overriddenVersion = Optional.absent();
            SP.getDef().edit().putBoolean("DETAIL_SELECTOR_ACTIVE_ISLASTVERSION", true)
                    .apply();
        }

        Selector sel;
        Cursor versionsCursor;
        FullSelectorDetail result;
        // An IllegalArgumentException from the read or the versions query produces a null result
        // instead of a detail.
        try {
            sel = new SelectorWrapper().read(selector_id, overriddenVersion, true, false);
            Log.e("E", "Got sel");
                versionsCursor = loadVersionsCursor(selector_id);
            Log.e("E", "Got ver");
            // The result owns the versions cursor. If the result is never delivered, onCanceled
            // closes it.
            result =  new FullSelectorDetail(sel, versionsCursor);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    @Nullable private Cursor loadVersionsCursor(long selectorId) {
        // Lists every non-deleted version of the selector, newest first, with its changeset commit
        // time, user id and a display name from the users subquery. Because of the LEFT JOINs, a
        // version without a changeset still appears, with nulls in those columns.
        final String SQL = "SELECT " +
                "a.id, a.version, b.committime, umax.displayname, b.user_id " +
                " FROM " + "selectors" + " a " +
                " LEFT JOIN " + "changesets" + " b ON ( a.changeset_id = b.id ) " +
                " LEFT JOIN " +
                " ( SELECT id, MAX(version) version, displayname FROM " +
                            "users" + " GROUP BY id ) AS umax " +
                " ON ( b.user_id = umax.id ) " +
                " WHERE a.id=" + selectorId +
                " AND a.deleted=0" +
                " GROUP BY a.id, a.version" +
                " ORDER BY a.version DESC; ";
        Log.e("e", SQL);
        return loadCursor(SQL);
    }

    @Override
    public void deliverResult(FullSelectorDetail data) {
        if (isReset()) {
            // An async query came in while the loader is reset
            return;
        }
        // Cached even when the loader is not started, so the next onStartLoading can hand it over
        // without reloading.
        mFullSelectorDetail = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Nullable
    private Cursor loadCursor(String selectorAndVersionExistsSQL) {
        // Passes no projection, selection or sort order. ContentResolver.query may return null,
        // hence @Nullable.
        Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon()
                .appendQueryParameter("rawquery", selectorAndVersionExistsSQL).build();
        return MyApplication.getInstance().getContentResolver().query(uri, null,
                null, null, null);
    }

    private final class FullSelectorDetailContentObserver extends ContentObserver {

        FullSelectorDetailContentObserver() {
            // new Handler() binds to the creating thread's looper, so onChange runs on that
            // thread.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // If the loader is started, this forces a load at once. Otherwise it sets the flag
            // that takeContentChanged reads on the next start.
            onContentChanged();
        }
    }
}
