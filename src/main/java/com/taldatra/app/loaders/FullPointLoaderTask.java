/*
 * Loads everything for one point's detail in a single background call. loadInBackground first
 * resolves a concrete version. It then reads the Point, its version history, comments, altitude
 * difference, photos and view count, and packs them into a FullPointDetail, which takes over the
 * opened cursors. It returns null when the point has no rows, or when an IllegalArgumentException
 * or ClassNotFoundException is thrown.
 */
package com.taldatra.app.loaders;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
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
import com.taldatra.app.hampclientwrappers.PointWrapper;
import com.taldatra.app.hampclientwrappers.ReadType;
import com.taldatra.app.util.Constants;
import com.taldatra.hamp.type.Point;

public class FullPointLoaderTask extends FullBaseLoaderTask {
  /**
   * Returns one row per non-deleted version of the point, newest first, with its commit time,
   * committer id and display name. By SQLite's single-MAX rule, umax's displayname comes from each
   * user's highest version.
   */
  private static final String LOAD_VERSIONS_CURSOR = "" +
      "SELECT a.id, a.version, b.committime, umax.displayname, b.user_id  FROM points a " +
      " LEFT JOIN changesets b ON ( a.changeset_id = b.id ) " +
      " LEFT JOIN " +
      " ( SELECT id, MAX(version) version, displayname FROM users GROUP BY id ) AS umax " +
      " ON ( b.user_id = umax.id ) " +
      " WHERE a.id=? AND a.deleted=0 GROUP BY a.id, a.version ORDER BY a.version DESC; ";

  /**
   * Returns the requested version when it is present and nonzero. Otherwise it returns the highest
   * stored version, or -1 when the point has no rows. So Optional.of(0L) behaves like an absent
   * version: both mean the latest one.
   */
  protected long getActualVersion(long id, Optional<Long> version) {
    long actualVersion;
    if (version.isPresent() && version.get() != 0) {
      actualVersion = version.get();
    } else {
      final String[] projection = new String[]{"MAX(version) version"};
      final String selection = "id=?";
      final String[] selectionArgs = {String.valueOf(id)};
      final Uri queryUri = MasterContract.Points.CONTENT_URI.buildUpon()
          .appendQueryParameter("groupBy", "id")
          .build();
      final Cursor cursor = MyApplication.getInstance().getContentResolver()
          .query(queryUri, projection, selection, selectionArgs, null);
      if (cursor.getCount() == 0) {
        cursor.close();
        return -1;
      }
      cursor.moveToFirst();
      actualVersion = cursor.getLong(cursor.getColumnIndexOrThrow("version"));
      cursor.close();
    }
    return actualVersion;
  }

  /**
   * Reads the point with the caller's version Optional, not with the resolved version number.
   */
  @Nullable
  private Point loadPoint(long id, Optional<Long> version) throws SQLException {
    return new PointWrapper().read(id, version, false, false, ReadType.USER);
  }

  @Nullable
  private Cursor loadVersionsCursor(long id) {
    final ContentResolver contentResolver = MyApplication.getInstance().getContentResolver();
    ContentProviderClient pointsContentProviderClient =
        contentResolver.acquireContentProviderClient(Constants.AUTHORITY_MASTER);
    MasterProvider localContentProvider =
        (MasterProvider) pointsContentProviderClient.getLocalContentProvider();
    SQLiteDatabase db = localContentProvider.getDatabase();
    final Cursor cursor = db.rawQuery(LOAD_VERSIONS_CURSOR, new String[] { String.valueOf(id) });
    return cursor;
  }

  public FullPointDetail loadInBackground(long id, Optional<Long> version) {
    FullPointDetail fullPointDetail;
    try {
      long actualVersion = getActualVersion(id, version);
      // A result of -1 means the point has no rows, so none of the other queries run.
      if (actualVersion == -1) {
        return null;
      }
      final Point point = loadPoint(id, version);
      final Cursor versionsCursor = loadVersionsCursor(id);
      // Comments and photos need the resolved version because their SQL matches target_version
      // exactly; the versions query needs only the id.
      final Cursor commentsCursor = loadCommentsCursor(id, actualVersion);
      final AltitudeDiff altitudeDiff = loadAltitudeDiff(point);
      final Cursor photosCursor = loadPhotosCursor(id, actualVersion);
      final Optional<Pair<Integer,Long>> numberOfViews = loadNumberOfViews(id);
      fullPointDetail = new FullPointDetail(point, versionsCursor,
          photosCursor, commentsCursor, altitudeDiff, numberOfViews);
    } catch (IllegalArgumentException | ClassNotFoundException e) {
      e.printStackTrace();
      fullPointDetail = null;
    }
    return fullPointDetail;
  }
}
