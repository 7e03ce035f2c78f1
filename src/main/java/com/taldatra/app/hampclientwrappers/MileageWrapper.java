/*
 * Moves the mileage records of one target version between Mileage objects and the mileages table.
 * Writes and deletes each come in two forms: run directly on a SQLiteDatabase, or queued as
 * ContentProviderOperations for the caller to apply. read queries the local MasterProvider's
 * database and builds each row into a Mileage through getMileageFromCursor. It then replaces
 * mMileages, the set that both write methods send.
 */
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

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.util.Constants;
import com.taldatra.hamp.type.Mileage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MileageWrapper {
	/**
	 * Null after the no-argument constructor, so both writes add nothing until a constructor
	 * argument or read fills it.
	 */
	private Set<Mileage> mMileages;

	/**
	 * With MAX(tracks.version) in each track_id and walk_hash group, SQLite takes track_name and
	 * deleted from the highest track version, so HAVING drops groups whose latest track is
	 * deleted; a mileage with no track row has NULL deleted and is dropped as well.
	 */
	private static final String READ_MILEAGES =
			"SELECT mileages.selector_id selector_id, mileages.walk_hash walk_hash, mileages.isextratrack isextratrack, " +
			"mileages.track_id track_id, mileages.mileagee5 mileagee5, mileages.milesfromtraile5 milesfromtraile5, " +
			"mileages.bearingfromtraile6 bearingfromtraile6, mileages.elevme2attrail elevme2attrail, " +
			"mileages.elevgainme2attrail elevgainme2attrail, mileages.elevlossme2attrail elevlossme2attrail, " +
			"MAX(tracks.version), tracks.name track_name " +
			"FROM mileages LEFT JOIN tracks ON (mileages.track_id=tracks.id) " +
			"WHERE mileages.target_id=? AND mileages.target_version=? " +
			"GROUP BY mileages.track_id, mileages.walk_hash HAVING tracks.deleted=0";

	/**
	 * A row is replaced rather than added only when it clashes with a unique constraint on
	 * mileages.
	 */
	private static final String UPSERT =
			"INSERT OR REPLACE INTO mileages (target_id, target_version, changeset_id, selector_id, " +
			"isextratrack, track_id, mileagee5, milesfromtraile5, bearingfromtraile6, elevme2attrail, " +
			"elevgainme2attrail, elevlossme2attrail) " +
    		"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String DELETE =
			"DELETE FROM mileages WHERE target_id=? AND target_version=?";

	public MileageWrapper(Set<Mileage> mileages)
	{
		mMileages = mileages;
	}

	public MileageWrapper()
	{

	}

	/**
	 * Compiles UPSERT once and rebinds all twelve parameters for each mileage; existing rows of
	 * the target version are left in place, so delete must run first to replace the whole set.
	 */
	public void write(@NonNull SQLiteDatabase db, long target_id, long target_version, long changeset_id) throws IllegalArgumentException, SQLException
    {
    	if (mMileages != null)
    	{
			SQLiteStatement statement_upsert = db.compileStatement(UPSERT);

			for (Mileage m : mMileages)
			{
				statement_upsert.bindLong(1, target_id);
				statement_upsert.bindLong(2, target_version);
				statement_upsert.bindLong(3, changeset_id);
				statement_upsert.bindLong(4, m.getSelector_id());
				// Stored as 1 or 0; getMileageFromCursor reads any value above 0 back as true.
				statement_upsert.bindLong(5, (m.isIsextratrack() ? 1L : 0L));
				statement_upsert.bindLong(6, m.getTrack_id());
				statement_upsert.bindLong(7, m.getMileagee5());
				statement_upsert.bindLong(8, m.getMilesfromtraile5());
				statement_upsert.bindLong(9, m.getBearingfromtraile6());
				statement_upsert.bindLong(10, m.getElevme2attrail());
				statement_upsert.bindLong(11, m.getElevgainme2attrail());
				statement_upsert.bindLong(12, m.getElevlossme2attrail());
				statement_upsert.executeInsert();
			}
    	}
    }

	/**
	 * Queues one update per mileage instead of writing; nothing reaches the database until the
	 * caller applies oplist.
	 */
	public void write(@NonNull ArrayList<ContentProviderOperation> oplist, long target_id, long target_version, long changeset_id) throws IllegalArgumentException, SQLException
	{
		if (mMileages != null)
		{
			for (Mileage m : mMileages)
			{
				ContentValues cv = new ContentValues();
				cv.put("target_id", target_id);
				cv.put("target_version", target_version);
				cv.put("changeset_id", changeset_id);
				cv.put("selector_id", m.getSelector_id());
				cv.put("isextratrack", m.isIsextratrack());
				cv.put("track_id", m.getTrack_id());
				cv.put("mileagee5", m.getMileagee5());
				cv.put("milesfromtraile5", m.getMilesfromtraile5());
				cv.put("bearingfromtraile6", m.getBearingfromtraile6());
				cv.put("elevme2attrail", m.getElevme2attrail());
				cv.put("elevgainme2attrail", m.getElevgainme2attrail());
				cv.put("elevlossme2attrail", m.getElevlossme2attrail());

				// The upsert=true parameter rides on the URI to the provider, and the selection
				// pins the row by target, version, selector and track.
				Uri uriUpsert = MasterContract.Mileages.CONTENT_URI.buildUpon().appendQueryParameter("upsert", "true").build();
				String selection = "target_id=? AND " +
						"target_version=? AND " +
						"selector_id=? AND " +
						"track_id=?";
				String[] selectionArgs = {
						String.valueOf(target_id),
						String.valueOf(target_version),
						String.valueOf(m.getSelector_id()),
						String.valueOf(m.getTrack_id())
				};
				ContentProviderOperation.Builder cpo = ContentProviderOperation.newUpdate(uriUpsert)
						.withValues(cv)
						.withSelection(selection, selectionArgs);
				oplist.add(cpo.build());
			}
		}
	}

    @Nullable
    public Set<Mileage> read(long target_id, long target_version) throws IllegalArgumentException, SQLException
    {
		// Set before the query runs, so each read discards whatever the wrapper held, even if the
		// query then throws.
		mMileages = new HashSet<>();

		// Reads the provider's SQLiteDatabase directly instead of going through a resolver query.
		MasterProvider masterProvider = (MasterProvider)MyApplication.getInstance().getContentResolver().acquireContentProviderClient(Constants.AUTHORITY_MASTER).getLocalContentProvider();
		SQLiteDatabase db = masterProvider.getDatabase();

        try (Cursor c = db.rawQuery(READ_MILEAGES, new String[] { String.valueOf(target_id), String.valueOf(target_version) }))
        {
	        // No matching rows returns the empty set, not null; try-with-resources still closes
	        // the cursor.
	        if (c == null || c.getCount() == 0) return mMileages;

	        while (c.moveToNext())
	        {
				Mileage m = getMileageFromCursor(c);
				mMileages.add(m);
	        }
        }

		return mMileages;
    }

	/**
	 * Looks up each column by name on every call; a row whose mileagee5 is NULL returns null
	 * instead of a Mileage.
	 */
	@NonNull
	public Mileage getMileageFromCursor(@NonNull Cursor c) throws IllegalArgumentException, SQLException
	{
		// Columns must match READ_MILEAGES
		if (c.isNull(c.getColumnIndexOrThrow("mileagee5"))) return null;

		Mileage mileage = new Mileage()
				.setSelector_id(c.getLong(c.getColumnIndexOrThrow("selector_id")))
				.setIsextratrack((c.getInt(c.getColumnIndexOrThrow("isextratrack")) > 0))
				.setTrack_id(c.getLong(c.getColumnIndexOrThrow("track_id")))
				.setTrack_name(c.getString(c.getColumnIndexOrThrow("track_name")))
				.setMileagee5(c.getInt(c.getColumnIndexOrThrow("mileagee5")))
				.setMilesfromtraile5(c.getInt(c.getColumnIndexOrThrow("milesfromtraile5")))
				.setBearingfromtraile6(c.getInt(c.getColumnIndexOrThrow("bearingfromtraile6")))
				.setElevme2attrail(c.getInt(c.getColumnIndexOrThrow("elevme2attrail")))
				.setElevgainme2attrail(c.getInt(c.getColumnIndexOrThrow("elevgainme2attrail")))
				.setElevlossme2attrail(c.getInt(c.getColumnIndexOrThrow("elevlossme2attrail")));

		return mileage;
	}

	/**
	 * Deletes immediately, covering every selector and track of the target version.
	 */
	void delete(@NonNull SQLiteDatabase db, long target_id, long target_version)
	{
		SQLiteStatement statement_delete = db.compileStatement(DELETE);

		statement_delete.bindLong(1, target_id);
		statement_delete.bindLong(2, target_version);
		statement_delete.executeUpdateDelete();
	}

	/**
	 * Queued form of the delete above, matching the same target id and version.
	 */
	void delete(@NonNull ArrayList<ContentProviderOperation> oplist, long target_id, long target_version)
	{
		String selection = "target_id=? AND " +
				"target_version=?";
		String[] selectionArgs = {
				String.valueOf(target_id),
				String.valueOf(target_version)
		};
		ContentProviderOperation.Builder cpo = ContentProviderOperation.newDelete(MasterContract.Mileages.CONTENT_URI).withSelection(selection, selectionArgs);
		oplist.add(cpo.build());
	}
}
