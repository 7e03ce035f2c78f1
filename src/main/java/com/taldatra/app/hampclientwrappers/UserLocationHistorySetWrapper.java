package com.taldatra.app.hampclientwrappers;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.hamp.type.Crumb;
import com.taldatra.hamp.type.UserLocationHistory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds the location histories of one user version and writes them, together with the
 * user-to-history map rows, as a unit.
 */
public class UserLocationHistorySetWrapper {

	private Set<UserLocationHistory> mUserLocationHistorySet = new HashSet<>();

	private final static String UPSERT = "INSERT OR REPLACE INTO histories (id, version, user_id, user_version) VALUES (?, ?, ?, ?)";

	private final static String DELETE = "DELETE FROM histories WHERE user_id=? AND user_version=?";


	UserLocationHistorySetWrapper(){
		mUserLocationHistorySet = new HashSet<>();
	}

	UserLocationHistorySetWrapper(Set<UserLocationHistory> userLocationHistories){
		mUserLocationHistorySet = userLocationHistories;
	}

	/*****************************************************************************************
	 database
	 ******************************************************************************************/


 	public void write(@NonNull SQLiteDatabase db, long user_id, long user_version, long changeset_id,
					  WriteParams writeParams) throws SQLException {
		// A null set leaves stored histories alone, while an empty set removes all map rows for
		// this user version.
		if (mUserLocationHistorySet != null) {
			// All map rows for this user version go first so histories no longer in the set are
			// dropped before the current ones are written.
			SQLiteStatement statement_delete_map = db.compileStatement(DELETE);
			statement_delete_map.bindLong(1, user_id);
			statement_delete_map.bindLong(2, user_version);
			statement_delete_map.executeUpdateDelete();

			// now write all tracks
			for (UserLocationHistory uht : mUserLocationHistorySet) {
				Log.e("e", "UserLocationHistorySetWrapper::db::Writing location track " + uht);

				// Each history writes its own rows through its wrapper; this direct path adds no
				// map rows of its own after the delete.
				new UserLocationHistoryWrapper(uht).write(db, user_id, user_version, changeset_id, writeParams);
				Log.e("e", "UserLocationHistorySetWrapper::db::Written location track ");
			}
		}
	}

	public void write(@NonNull ArrayList<ContentProviderOperation> oplist, long user_id, long user_version, long changeset_id,
					  WriteParams writeParams) throws IllegalArgumentException, SQLException {
		if (mUserLocationHistorySet != null) {
			Uri uriDelete = MasterContract.UserLocationHistories.CONTENT_URI,
					uriUpsert;

			// Queued ahead of every per-history operation, so in order the map rows are replaced,
			// not merged.
			ContentProviderOperation.Builder cpo1 = ContentProviderOperation.newDelete(uriDelete)
					.withSelection("user_id=? AND user_version=?", new String[]{String.valueOf(user_id), String.valueOf(user_version)});
			oplist.add(cpo1.build());

			// now write all tracks
			for (UserLocationHistory uht : mUserLocationHistorySet) {
				Log.e("e", "UserLocationHistorySetWrapper::oplist::Writing location track " + uht);

				// write the track and get ID info
				UserLocationHistory writtenHistory = new UserLocationHistoryWrapper(uht).write(oplist, user_id, user_version,
						changeset_id, writeParams);
				Log.e("e", "UserLocationHistorySetWrapper::oplist::Written location track ");

				uriUpsert = MasterContract.UserLocationHistories.CONTENT_URI.buildUpon().appendQueryParameter("upsert", "true").build();
				ContentValues cv = new ContentValues();
				cv.put("id", writtenHistory.getId());
				cv.put("version", writtenHistory.getVersion());
				cv.put("user_id", user_id);
				cv.put("user_version", user_version);

				// Selects on user id, user version and history id; the version is only in the
				// values, so one row per history id per user version.
				ContentProviderOperation.Builder cpo = ContentProviderOperation.newUpdate(uriUpsert).withValues(cv)
						.withSelection("user_id=? AND user_version=? AND id=?",
								new String[]{String.valueOf(user_id), String.valueOf(user_version), String.valueOf(writtenHistory.getId())});
				oplist.add(cpo.build());

				Log.e("e", "Written ltfo " );

			}
		}
	}

	/**
	 * Returns an empty set, not null, on no rows, on a null cursor, or after a caught
	 * SQLException; callers get partial results on a mid-read failure.
	 */
	@Nullable
	Set<UserLocationHistory> read(long user_id, long user_version, boolean withAllCrumbs, ReadType readType) throws SQLException{
		long history_id, history_version;
		UserLocationHistory history;

		mUserLocationHistorySet = new HashSet<>();
		try (Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.UserLocationHistories.CONTENT_URI,
				new String[]{"id", "version"},
				"user_id=? AND user_version=?",
				new String[]{String.valueOf(user_id), String.valueOf(user_version)}, null)){

			if (c == null || c.getCount() == 0) return mUserLocationHistorySet;

			while (c.moveToNext()) {
				history_id = c.getLong(c.getColumnIndexOrThrow("id"));
				history_version = c.getLong(c.getColumnIndexOrThrow("version"));
				history = new UserLocationHistoryWrapper().read(history_id, Optional.of(history_version), withAllCrumbs, readType);
				// Histories the wrapper fails to read are skipped instead of failing the whole
				// read.
				if (history != null) mUserLocationHistorySet.add(history);
			}
		}catch (SQLException sqe){
			sqe.printStackTrace();
		}
		return mUserLocationHistorySet;
	}

	/**
	 * Queues deletes for each history, then for every crumb mapped to it and its map row; the
	 * crumb map is queried now, so mappings added before the batch runs are missed.
	 */
	void deleteTracksAndCrumbProxies(@NonNull ArrayList<ContentProviderOperation> oplist, long user_id, long user_version)
			throws SQLException{
		Uri uri0;
		ContentProviderOperation.Builder cpo0, cpo;

		if (mUserLocationHistorySet != null) {
			for (UserLocationHistory track : mUserLocationHistorySet) {
				uri0 = MasterContract.UserLocationHistories.CONTENT_URI;
				cpo0 = ContentProviderOperation.newDelete(uri0).withSelection("id=? AND version=?",
						new String[]{String.valueOf(track.getId()), String.valueOf(track.getVersion())});
				oplist.add(cpo0.build());
				// delete all crumbproxies
				try (Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.CrumbsMap.CONTENT_URI, null,
						"history_id=? AND history_version=?",
						new String[]{String.valueOf(track.getId()), String.valueOf(track.getVersion())}, null)){

					// Each crumb is deleted before its map entry so both go in one pass over the
					// current cursor row.
					while (c != null && c.moveToNext()) {
						long crumb_id = c.getLong(c.getColumnIndexOrThrow("crumb_id"));
						long crumb_version = c.getLong(c.getColumnIndexOrThrow("crumb_version"));
						uri0 = MasterContract.Crumbs.CONTENT_URI;
						cpo0 = ContentProviderOperation.newDelete(uri0).withSelection("id=? AND version=?",
									new String[]{String.valueOf(crumb_id), String.valueOf(crumb_version)});
						oplist.add(cpo0.build());
						// now delete the map entry
						uri0 = MasterContract.CrumbsMap.CONTENT_URI;
						cpo = ContentProviderOperation.newDelete(uri0).withSelection("crumb_id=? AND crumb_version=?",
								new String[]{String.valueOf(crumb_id), String.valueOf(crumb_version)});
						oplist.add(cpo.build());

					}
				}
			}
		}
	}

	/**
	 *
	 * @param proxytracklist :: may have updated crumbs if some of theme have been updated. A proxy has only id, version, updated and a list of crumb proxies
	 *                       if such proxies are not null, display those, not the responsetrackset ones.  A null crumb in any of the proxies implies that
	 *                       there are no crumbs for that proxy, and no need to update them in the responseset
	 * @param responsetracklist :: this ia a standard set of tracks as received from the server which will generally include a list of track without crumbs and without
	 *                          crumb proxies. Nonetheless, in exceptional cases, these may include crumb proxies !!!
	 */
	static void updateResponseCrumbsWithProxy(@Nullable Set<UserLocationHistory> proxytracklist,
											  @Nullable Set<UserLocationHistory> responsetracklist,
											  @Nullable Map<Long, Long> proxyidmap ){

		// Leaves the response untouched unless both sets are non-empty; proxyidmap is not used
		// here.
		if (proxytracklist != null && proxytracklist.size() > 0 && responsetracklist != null && responsetracklist.size() > 0) {
			for (UserLocationHistory r : responsetracklist) {
				for (UserLocationHistory old : proxytracklist) {
					// Tracks are paired on both id and version, so a version bump on either side
					// means no crumbs are carried over.
					if (r.getId() == old.getId() && r.getVersion() == old.getVersion()) {
						// The response track and the track - while in the proxy list - differ
						// proxy tracks have all unchanged crumbs  - with only crumbs/id and crumbs/version
						// iterate through old crumbs list to get updated crumb proxies
						if (old.isSetCrumbs()) {
							for (Crumb cold : old.getCrumbs()) {
								// Only proxy crumbs with a positive id are matched, so crumbs
								// without a stored id never replace response crumbs.
								if (cold.getId()> 0 && r.isSetCrumbs()) {
									for (int i = 0; i < r.getCrumbsSize(); i++) {
										Crumb cr = r.getCrumbs().get(i);
										// now we have the matching crumb - new crumbs stay, proxy crumbs are replaced
										if (cold.getId() == cr.getId() && cold.getVersion() == cr.getVersion()){
											// A deep copy goes in so later changes to the response
											// crumb do not reach the proxy set; break stops after
											// the first id/version match.
											r.getCrumbs().set(i, cold.deepCopy());
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
