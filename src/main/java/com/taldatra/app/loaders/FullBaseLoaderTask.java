/*
 * Shared query helpers for the detail loaders: each method reads one piece of a target's detail,
 * either from the master content provider's local SQLite database or through its content URIs.
 * Subclasses call these helpers from a background load and bundle the results. The photo and
 * comment helpers take the id plus an already resolved concrete version, because both SQL
 * statements match resource_map rows on an exact target_version. Returned cursors are left open
 * and pass to the caller. The altitude helper depends on the trail id stored under SELECTED_TRAIL
 * in default preferences, and the view-count helper turns SQL errors into an absent result.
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
import com.taldatra.app.mileagecalc.MileageCalculator;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;
import com.taldatra.hamp.type.AnalyticsType;
import com.taldatra.hamp.type.Mileage;
import com.taldatra.hamp.type.Point;

abstract class FullBaseLoaderTask {
  private static final String LOAD_PHOTOS_CURSOR = "" +
      "SELECT m.target_id, m.target_version, " +
      "r.id _id, r.version, r.changeset_id, r.owner_id, r.deleted, r.mime, " +
      "r.width_px, r.height_px, r.sizebytes, r.data_version, " +
      "MIN(rfirst.version), MAX(rlast.version), rlast.deleted islastdeleted, " +
      "c.user_id, c.committime, " +
      "(SELECT v FROM tags WHERE k='meta:description' AND target_id=r.id AND target_version=r.version) description, " +
      "v.voter_user_id_list, v.vote_type_list, v.vote_is_set_list, " +
      "(SELECT v FROM tags WHERE k='exif:orientation' AND target_id=r.id AND target_version=r.version) rotation " +
      "FROM resource_map m " +
      "JOIN resources r ON (m.resource_id = r.id AND m.resource_version = r.version) " +
      "LEFT JOIN resources rfirst ON (rfirst.id = r.id) " +
      "LEFT JOIN resources rlast ON (rlast.id = r.id) " +
      "LEFT JOIN changesets c ON (c.id = rfirst.changeset_id) " +
      "LEFT JOIN " +
      "(SELECT target_id, group_concat(user_id,\"\u001f\") voter_user_id_list, group_concat(vote_type,\"\u001f\") vote_type_list, group_concat(value,\"\u001f\") vote_is_set_list FROM " +
          "(SELECT target_id, user_id, vote_type, value, MAX( CAST(CASE WHEN tm == 0 THEN 9999999999999 ELSE tm END AS INTEGER) ) tm FROM votes GROUP BY user_id, vote_type, target_id HAVING value>0 ) GROUP BY target_id) AS v " +
      " ON ( v.target_id = r.id ) " +
      "WHERE (m.target_id=? AND m.target_version=?" +
      " AND (r.mime='image/gif' OR r.mime='image/jpeg' OR r.mime='image/png' OR r.mime='application/pdf') " +
      "AND r.deleted=0 ) " +
      "GROUP BY m.target_id, m.target_version, r.id " +
      "HAVING islastdeleted=0 " +
      "ORDER BY r.id ASC; ";
  private static final String LOAD_COMMENTS_CURSOR = "" +
      "SELECT ? target_id, ? target_version, " +
      "rmulast.id _id, rmulast.version version, rmulast.data commenttext, rmulast.owner_id owner_id, " +
      "users.displayname displayname, c.committime committime, " +
      " (SELECT v FROM tags WHERE k='date_observed' AND target_id=rmulast.id AND target_version=rmulast.version) date_observed, " +
      " (SELECT v FROM tags WHERE k='reporter_name' AND target_id=rmulast.id AND target_version=rmulast.version) reporter_name, " +
      " (SELECT group_concat(displayname, \"\u001f\") FROM (SELECT (SELECT displayname FROM users WHERE id=user_id ORDER BY version DESC LIMIT 1) displayname, MAX( CAST( CASE WHEN tm == 0 THEN 9999999999999 ELSE tm END AS INTEGER) ) FROM votes WHERE target_id=rmulast.id GROUP BY user_id, target_id, vote_type ORDER BY user_id, target_id, vote_type )) voter_displayname_list, " +
      " (SELECT group_concat(user_id, \"\u001f\") FROM (SELECT user_id, MAX( CAST( CASE WHEN tm == 0 THEN 9999999999999 ELSE tm END AS INTEGER) ) FROM votes WHERE target_id=rmulast.id GROUP BY user_id, target_id, vote_type ORDER BY user_id, target_id, vote_type )) voter_user_id_list, " +
      " (SELECT group_concat(tm, \"\u001f\") FROM (SELECT tm, MAX( CAST( CASE WHEN tm == 0 THEN 9999999999999 ELSE tm END AS INTEGER) ) FROM votes WHERE target_id=rmulast.id GROUP BY user_id, target_id, vote_type ORDER BY user_id, target_id, vote_type )) vote_tm_list, " +
      " (SELECT group_concat(vote_type, \"\u001f\") FROM (SELECT vote_type, MAX( CAST( CASE WHEN tm == 0 THEN 9999999999999 ELSE tm END AS INTEGER) ) FROM votes WHERE target_id=rmulast.id GROUP BY user_id, target_id, vote_type ORDER BY user_id, target_id, vote_type )) vote_type_list, " +
      " (SELECT group_concat(value, \"\u001f\") FROM (SELECT value, MAX( CAST( CASE WHEN tm == 0 THEN 9999999999999 ELSE tm END AS INTEGER) ) FROM votes WHERE target_id=rmulast.id GROUP BY user_id, target_id, vote_type ORDER BY user_id, target_id, vote_type )) vote_is_set_list " +
      " FROM ( " +
      "   SELECT rm.id, rm.version, rm.data, rm.owner_id, (SELECT MAX(version) version FROM users WHERE users.id=rm.owner_id) ulastversion, rm.min_changeset_id, rm.max_changeset_id FROM ( " +
      "     SELECT m.resource_id id, m.resource_version version, rmax.owner_id, rmin.changeset_id min_changeset_id, rmax.changeset_id max_changeset_id, rmax.data FROM " +
      "        (SELECT resource_id, resource_version FROM resource_map WHERE resource_map.target_id=? AND resource_map.target_version=? ) m " +
      "          LEFT JOIN resources rmin ON (rmin.id=m.resource_id AND rmin.version=1 AND rmin.mime=\"taldatra/comment\") " +
      "          LEFT JOIN resources rmax ON (rmax.id=m.resource_id AND rmax.version=m.resource_version AND rmax.mime=\"taldatra/comment\") " +
      "          WHERE rmin.mime=\"taldatra/comment\" AND rmax.mime=\"taldatra/comment\" AND rmax.deleted=0 " +
      "         ) rm " +
      "    ) rmulast " +
      "  LEFT JOIN resource_map rmu ON (rmu.target_id=rmulast.owner_id AND rmu.target_version=rmulast.ulastversion) " +
      "  LEFT JOIN resources uph ON (rmu.resource_id=uph.id AND rmu.resource_version=uph.version) " +
      "  LEFT JOIN users ON (users.id=rmulast.owner_id AND users.version=rmulast.ulastversion) " +
      "  LEFT JOIN changesets c ON (c.id=rmulast.min_changeset_id) " +
      "  ORDER BY CAST((CASE WHEN date_observed IS NOT NULL THEN date_observed ELSE (CASE WHEN rmulast.id<0 THEN 9999999990-rmulast.id ELSE committime END) END) AS INTEGER) DESC; ";

  /**
   * Runs the photo query directly on the provider's SQLiteDatabase rather than through a content
   * URI, with the id and version as bind arguments. The cast requires the provider behind the
   * master authority to be a MasterProvider. The returned cursor stays open for the caller to
   * close.
   */
  @Nullable
  protected Cursor loadPhotosCursor(long id, long actualVersion) {
    final ContentResolver contentResolver = MyApplication.getInstance().getContentResolver();
    ContentProviderClient pointsContentProviderClient =
        contentResolver.acquireContentProviderClient(Constants.AUTHORITY_MASTER);
    MasterProvider localContentProvider =
        (MasterProvider) pointsContentProviderClient.getLocalContentProvider();
    SQLiteDatabase db = localContentProvider.getDatabase();
    final Cursor cursor = db.rawQuery(LOAD_PHOTOS_CURSOR, new String[]{String.valueOf(id),
        String.valueOf(actualVersion)});
    return cursor;
  }

  /**
   * Uses the same direct database access as the photo helper, here for the comment query; the
   * caller owns and closes the returned cursor.
   */
  @Nullable
  protected Cursor loadCommentsCursor(long id, long actualVersion) {
    final ContentResolver contentResolver = MyApplication.getInstance().getContentResolver();
    ContentProviderClient pointsContentProviderClient =
        contentResolver.acquireContentProviderClient(Constants.AUTHORITY_MASTER);
    MasterProvider localContentProvider =
        (MasterProvider) pointsContentProviderClient.getLocalContentProvider();
    SQLiteDatabase db = localContentProvider.getDatabase();
    // The id and version appear twice because the comment SQL has four placeholders: the first
    // pair is only echoed back as the target_id and target_version columns, and the second pair
    // filters resource_map.
    final Cursor cursor = db.rawQuery(LOAD_COMMENTS_CURSOR, new String[]{String.valueOf(id),
        String.valueOf(actualVersion), String.valueOf(id), String.valueOf(actualVersion)
    });
    return cursor;
  }

  /**
   * Finds the point's mileage for the trail selected in preferences and asks that trail's
   * MileageCalculator for the altitude difference at the point's getEleme2 value. Returns null
   * when the point is null, has no mileages set, or has none matching the selected selector id.
   */
  @Nullable
  protected AltitudeDiff loadAltitudeDiff(@Nullable Point point)
      throws ClassNotFoundException {
    AltitudeDiff altitudeDiff = null;
    if (point != null) {
      // Falls back to Constants.DEFAULT_SELECTOR_ID when no trail has been stored under this key.
      final long selectorId = SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID);
      Mileage matchingMileage = null;
      if (point.isSetMileages()) {
        for (Mileage mileage : point.getMileages()) {
          if (mileage.getSelector_id() == selectorId) {
            matchingMileage = mileage;
            break;
          }
        }
      }
      if (matchingMileage != null) {
        final MileageCalculator mileageCalculator =
            MileageCalculator.getInstance(selectorId)
                .get();
        altitudeDiff =
            mileageCalculator.computeAltitudeDiff(matchingMileage, point.getEleme2());
      }
    }
    return altitudeDiff;
  }

  /**
   * Reads the screen-view aggregate for one target through the provider's rawquery URI parameter
   * and returns the pair (count, latest tm). The id and event type are concatenated into the SQL
   * as numbers. The result is absent when the cursor is null or closed, has no first row, or the
   * query throws SQLException.
   */
  protected Optional<Pair<Integer, Long>> loadNumberOfViews(long id) {
    Optional<Pair<Integer, Long>> ret = Optional.absent();
    final String query = "SELECT value sumct, MAX(tm) maxtm FROM analytics_aggregate WHERE target_id=" + id +
        " AND event_type=" + AnalyticsType.ANALYTICS_SCREENVIEW.getValue();
    final Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon()
        .appendQueryParameter("rawquery", query)
        .build();
    try(Cursor cursor = MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null)) {
      if (cursor != null) {
        if (!cursor.isClosed()) {
          if (cursor.moveToFirst()) {
            int sumct = 0;
            long maxtm = 0;
            // If the query runs as written, MAX without GROUP BY returns one row even when nothing
            // matches; its NULL columns become 0 here, giving (0, 0) rather than an absent result.
            if (!cursor.isNull(cursor.getColumnIndexOrThrow("sumct")))
              sumct = cursor.getInt(cursor.getColumnIndexOrThrow("sumct"));
            if (!cursor.isNull(cursor.getColumnIndexOrThrow("maxtm"))) {
              maxtm = cursor.getLong(cursor.getColumnIndexOrThrow("maxtm"));
            }
            ret = Optional.of(new Pair<>(sumct, maxtm));
          }
        }
      }
    } catch (SQLException ex) {
      // Ignored; the view count stays absent.
    }
    return ret;
  }
}
