/*
 * Resolves the version to load, then gathers the track object, its version history, and its
 * comments, photos and view count into one FullTrackDetail. The cursors go into the detail, which
 * the caller then owns. A null result means the track has no stored rows, or an
 * IllegalArgumentException was raised while loading.
 */
package com.taldatra.app.loaders;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.hampclientwrappers.ReadType;
import com.taldatra.app.hampclientwrappers.TrackWrapper;
import com.taldatra.app.util.Constants;
import com.taldatra.hamp.type.Track;

/**
 * Builds a FullTrackDetail for one track id, at its newest version or at an overridden one. A
 * track has no altitude difference of its own, and its path points are not read here.
 */
public class FullTrackLoaderTask extends FullBaseLoaderTask {

    /**
     * Lists every non-deleted version of the track, newest first, with its changeset's commit time
     * and the committer's display name from that user's newest version. The left joins keep
     * versions without a changeset or user, and the grouping yields one row per version.
     */
    private static final String LOAD_VERSIONS_CURSOR = "SELECT "
            + "a.id, a.version, b.committime, umax.displayname, b.user_id "
            + " FROM tracks a "
            + " LEFT JOIN changesets b ON ( a.changeset_id = b.id ) "
            + " LEFT JOIN ( SELECT id, MAX(version) version, displayname FROM users GROUP BY id ) AS umax "
            + " ON ( b.user_id = umax.id ) "
            + " WHERE a.id=? AND a.deleted=0"
            + " GROUP BY a.id, a.version"
            + " ORDER BY a.version DESC";

    /**
     * An absent or zero override means the newest stored version; -1 when the track has no rows.
     */
    protected long getActualVersion(long id, Optional<Long> overriddenVersion) {
        if (overriddenVersion.isPresent() && overriddenVersion.get() != 0) {
            return overriddenVersion.get();
        }
        // Asks for MAX(version) over the track's rows; with versions 1, 2 and 5 stored, the row
        // holds 5.
        Uri uri = MasterContract.Tracks.CONTENT_URI.buildUpon().appendQueryParameter("groupBy", "id").build();
        try (Cursor cursor = MyApplication.getInstance().getContentResolver().query(uri,
                new String[] {"MAX(version) version"}, "id=?", new String[] {String.valueOf(id)}, null)) {
            // No row means the track is unknown, which the caller treats as nothing to show.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndexOrThrow("version"));
            }
        }
        return -1;
    }

    @Nullable
    private Track loadTrack(long id, Optional<Long> overriddenVersion) throws SQLException {
        return new TrackWrapper().read(id, overriddenVersion, false, false, false, ReadType.USER);
    }

    /** The caller owns the returned cursor. */
    @Nullable
    private Cursor loadVersionsCursor(long id) {
        final SQLiteDatabase db;
        try (ContentProviderClient client = MyApplication.getInstance().getContentResolver()
                .acquireContentProviderClient(Constants.AUTHORITY_MASTER)) {
            db = ((MasterProvider) client.getLocalContentProvider()).getDatabase();
        }
        return db.rawQuery(LOAD_VERSIONS_CURSOR, new String[] {String.valueOf(id)});
    }

    public FullTrackDetail loadInBackground(long id, Optional<Long> overriddenVersion) {
        FullTrackDetail detail;
        try {
            long version = getActualVersion(id, overriddenVersion);
            // From here on the comments and photos use the resolved number, so an override of 0
            // reaches them as the newest version.
            if (version == -1) {
                return null;
            }
            // as for points and towns, the track itself is read with the override as given
            Track track = loadTrack(id, overriddenVersion);
            // The history cursor covers every version, whichever one is shown.
            Cursor versionsCursor = loadVersionsCursor(id);
            Cursor commentsCursor = loadCommentsCursor(id, version);
            Cursor photosCursor = loadPhotosCursor(id, version);
            Optional<Pair<Integer, Long>> numberOfViews = loadNumberOfViews(id);
            detail = new FullTrackDetail(track, versionsCursor, photosCursor, commentsCursor, null, numberOfViews);
        } catch (IllegalArgumentException e) {
            // The failure is only printed; the null detail tells the caller that nothing loaded.
            e.printStackTrace();
            detail = null;
        }
        return detail;
    }
}
