/*
 * Background loader for the photo list of one point version. It uses the same photo SQL as the
 * shared helper, but also selects r.data and sends the statement through the provider's rawquery
 * URI. The constructor registers a content observer for the point's URI; a matching change marks
 * content as changed, and onStartLoading then runs the query again. The latest cursor is cached in
 * mPhotosCursor and redelivered on each start. onReset unregisters the observer and drops the
 * cache, so a reset loader receives no further change notifications.
 */
package com.taldatra.app.loaders;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.util.SP;

public class FullPhotoLoader extends ThreadPoolAsyncTaskLoader<Cursor> {
  private final FullPhotoContentObserver mObserver;
  private long mId;
  private long mVersion;
  /**
   * Holds the last cursor passed to deliverResult; it is redelivered on start, and while it is
   * null onStartLoading always queries.
   */
  private Cursor mPhotosCursor;

  public FullPhotoLoader(Context context, long id, long version) {
    super(context);
    mId = id;
    mVersion = version;
    // The observer's Handler binds to the looper of the thread that runs this constructor, so
    // onChange is dispatched on that thread.
    mObserver = new FullPhotoContentObserver();
    final Uri urip = ContentUris.withAppendedId(MasterContract.Points.CONTENT_URI, mId);
    final ContentResolver cr = MyApplication.getInstance().getContentResolver();
    // With notifyForDescendants false, changes to longer URIs that begin with this point URI are
    // not reported.
    cr.registerContentObserver(urip, false, mObserver);
  }

  @Override
  protected void onStartLoading() {
    // Deliver any previously loaded data immediately.
    if (mPhotosCursor != null) {
      deliverResult(mPhotosCursor);
    }
    // Has the content changed since we last loaded?
    final boolean configChange = takeContentChanged();
    // Do we have the data?
    if (configChange || mPhotosCursor == null) {
      // If the data has changed since the last time it was loaded
      // or is not currently available, start a load.
      forceLoad();
    }
  }

  @Override
  protected void onStopLoading() {
    // Attempt to cancel the current load task if possible.
    cancelLoad();
  }

  @Override
  public void onCanceled(Cursor loader) {
    // A cancelled result was never delivered, so nothing else closes its cursor.
    if (loader != null && !loader.isClosed()) {
      loader.close();
    }
  }

  @Override
  protected void onReset() {
    super.onReset();
    // Ensure the loader is stopped
    onStopLoading();
    final ContentResolver cr = MyApplication.getInstance().getContentResolver();
    cr.unregisterContentObserver(mObserver);
    mPhotosCursor = null;
  }

  /**
   * Passes the whole SQL statement to the master provider as the rawquery parameter of its base
   * URI, with no projection, selection or sort order.
   */
  @Nullable
  private Cursor loadCursor(String query) {
    final Uri uriv = MasterContract.BASE_CONTENT_URI.buildUpon()
        .appendQueryParameter("rawquery", query)
        .build();
    final ContentResolver contentResolver = MyApplication.getInstance().getContentResolver();
    return contentResolver.query(uriv, null, null, null, null);
  }

  @Nullable
  private Cursor loadPhotosCursor() {
    // Like the shared photo query, but this one also selects r.data. mId and mVersion are longs,
    // so they are concatenated directly.
    final String query = "SELECT m.target_id, m.target_version, " +
        "r.id _id, r.version, r.changeset_id, r.owner_id, r.deleted, r.mime, " +
        "r.width_px, r.height_px, r.sizebytes, r.data, r.data_version, " +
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
        "LEFT JOIN (SELECT target_id, group_concat(user_id,\"\u001f\") voter_user_id_list, group_concat(vote_type,\"\u001f\") vote_type_list, group_concat(value,\"\u001f\") vote_is_set_list FROM " +
            "(SELECT target_id, user_id, vote_type, value, MAX( CAST(CASE WHEN tm == 0 THEN 9999999999999 ELSE tm END AS INTEGER) ) tm FROM votes GROUP BY user_id, vote_type, target_id HAVING value>0 ) GROUP BY target_id) AS v " +
        " ON ( v.target_id = r.id ) " +
        "WHERE (m.target_id=" + mId + " AND m.target_version=" + mVersion +
        " AND (r.mime='image/gif' OR r.mime='image/jpeg' OR r.mime='image/png' OR r.mime='application/pdf') " +
        "AND r.deleted=0 ) " +
        "GROUP BY m.target_id, m.target_version, r.id " +
        "HAVING islastdeleted=0 " +
        "ORDER BY r.id ASC; ";
    return loadCursor(query);
  }

  @Override
  public Cursor loadInBackground() {
    Log.e("e", "FullPointLoader loadInBackground id=" + mId + " version=" + mVersion);
    Cursor photosCursor;
    // An IllegalArgumentException from the resolver query is printed and becomes a null result,
    // which deliverResult caches like any other result.
    try {
      photosCursor = loadPhotosCursor();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
      photosCursor = null;
    }
    return photosCursor;
  }

  @Override
  public void deliverResult(Cursor data)
  {
    if (isReset())
    {
      // An async query came in while the loader is reset
      return;
    }
    // The result is cached even while the loader is stopped, so the next onStartLoading redelivers
    // it without a new query unless the content changed.
    mPhotosCursor = data;

    if (isStarted())
    {
      super.deliverResult(data);
    }
  }

  private final class FullPhotoContentObserver extends ContentObserver
  {
    FullPhotoContentObserver()
    {
      super(new Handler());
    }

    /**
     * Opts out of notifications for changes made by this observer itself.
     */
    @Override
    public boolean deliverSelfNotifications()
    {
      return false;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
      // The URI is compared with the point id stored under DETAIL_ID in default preferences, which
      // is read at each change, not with mId; a change to any other URI is ignored.
      if (uri != null) {
        Uri urip = ContentUris.withAppendedId(MasterContract.Points.CONTENT_URI, SP.getDef().getLong("DETAIL_ID", 0));
        if (uri.equals(urip)) {
          Log.e("e", "DPOI content observer onChange uri=" + uri);
          onContentChanged();
        }
      }
    }
  }
}
