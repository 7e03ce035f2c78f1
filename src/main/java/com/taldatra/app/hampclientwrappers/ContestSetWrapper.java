/*
 * Stores a set of Contest records in SQLite and reads back the contests that are mapped to one
 * selector. For each contest, write looks up the highest version already stored for that id. It
 * then hands the contest's resources, tags and selector ids to their own wrappers, and last
 * upserts the contest row itself. read gets the database from the master content provider and runs
 * the selector join. It rebuilds one Contest per row into a new HashSet, which is also kept in
 * mContestSet.
 */
package com.taldatra.app.hampclientwrappers;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.util.Constants;
import com.taldatra.hamp.type.Contest;

import java.util.HashSet;
import java.util.Set;

public class ContestSetWrapper {

	/**
	 * Holds the set given to the constructor for write, or the set last built by read.
	 */
	private Set<Contest> mContestSet;
	/**
	 * The inner join keeps only the contest versions mapped to the given selector.
	 */
	private static final String READ = "SELECT * FROM contests c JOIN selector_map sm ON (sm.target_id=c.id AND sm.target_version=c.version AND sm.selector_id=?)";
	private static final String MAXVER = "SELECT MAX(version) maxversion FROM contests WHERE id=?";
	private static final String UPSERT="INSERT OR REPLACE INTO contests (id, version, changeset_id, title, description, startTime, endTime, deleted) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

	public ContestSetWrapper() {
	}
	
	public ContestSetWrapper(Set<Contest> contestSet) {
		mContestSet = contestSet;
	}

	@Nullable
	public void write(@NonNull SQLiteDatabase db, WriteParams writeParams) throws SQLException {
		// A null or empty set writes nothing and leaves the database untouched.
		if (mContestSet != null && !mContestSet.isEmpty()) {
			for (Contest contest : mContestSet) {
				// Stays 0 when the cursor is null or gives no row.
				long maxversion = 0L;
				// The version lookup runs before this contest's own upsert, so maxversion reflects
				// only the versions stored before this call.
				try (Cursor c = db.rawQuery(MAXVER, new String[] { String.valueOf(contest.getId()) })) {
					if (c != null) {
						if (c.moveToNext()) {
							maxversion = c.getLong(c.getColumnIndexOrThrow("maxversion"));
						}	
					} 
				}
				ResourceListWrapper resourcelistwrapper = new ResourceListWrapper(contest.getResources());
				// The resource wrapper gets both this contest's version and the stored maximum, so
				// it can tell the incoming version apart from what is already present.
				resourcelistwrapper.write(db, contest.getId(), contest.getVersion(), maxversion,
						contest.getChangeset_id(), writeParams);

				TagWrapper tagwrapper = new TagWrapper(contest.getTags());
				tagwrapper.write(db, contest.getId(), contest.getVersion(), contest.getChangeset_id(), writeParams);
				
				SelectorMapWrapper selectormapwrapper = new SelectorMapWrapper(contest.getSelector_ids());
				selectormapwrapper.write(db, contest.getId(), contest.getVersion());

				// INSERT OR REPLACE writes the whole row, so a stored row with a conflicting key
				// is replaced rather than merged; the statement is compiled again for each
				// contest.
				SQLiteStatement statement_upsert = db.compileStatement(UPSERT);
				statement_upsert.bindLong(1, contest.getId());
				statement_upsert.bindLong(2, contest.getVersion());
				statement_upsert.bindLong(3, contest.getChangeset_id());
				statement_upsert.bindString(4, contest.getTitle());
				statement_upsert.bindString(5, contest.getDescription());
				statement_upsert.bindLong(6, contest.getStartTime());
				statement_upsert.bindLong(7, contest.getEndTime());
				statement_upsert.bindLong(8, contest.getDeleted());
				statement_upsert.executeInsert();
			}

		}
	}
	
	@NonNull public Set<Contest> read(long selector_id) throws SQLException {
		// Each call starts a new set, so the result holds only rows for this selector_id and none
		// from earlier calls.
		mContestSet = new HashSet<>();
		String query = READ;
	    MasterProvider masterpvdr = (MasterProvider) MyApplication.getInstance().getContentResolver().acquireContentProviderClient(Constants.AUTHORITY_MASTER).getLocalContentProvider();
	    SQLiteDatabase db = masterpvdr.getDatabase();
	    try {
	    	try (Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(selector_id)})) {
		        if (cursor != null) {
		        	if (cursor.moveToFirst()) {
		        		do {
		        			mContestSet.add(getContestFromCursor(cursor));
		        		} while (cursor.moveToNext());
		        	}
		        } 
	    	} 
	    } catch (Exception e) {
	    } 
		return mContestSet;
	}


	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException if the query result lacks any of these
	 * column names.
	 */
	@NonNull private Contest getContestFromCursor(@NonNull Cursor c) throws IllegalArgumentException, SQLException {
		return new Contest()
			.setId(c.getLong(c.getColumnIndexOrThrow("id")))
			.setVersion(c.getLong(c.getColumnIndexOrThrow("version")))
			.setChangeset_id(c.getLong(c.getColumnIndexOrThrow("changeset_id")))
			.setTitle(c.getString(c.getColumnIndexOrThrow("title")))
			.setDescription(c.getString(c.getColumnIndexOrThrow("description")))
			.setStartTime(c.getLong(c.getColumnIndexOrThrow("startTime")))
			.setEndTime(c.getLong(c.getColumnIndexOrThrow("endTime")))
			.setDeleted(c.getLong(c.getColumnIndexOrThrow("deleted")));
	}
}
