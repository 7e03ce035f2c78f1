/*
 * Stores and loads the key/value tags of a target identified by id and version, either straight
 * through a SQLiteDatabase or by appending ContentProviderOperations to a caller's batch list.
 * Unless the write is a sync-adapter write, both write paths first read the stored tags through
 * the content resolver. They return early when the stored tags match the held ones in any order;
 * otherwise they delete the old rows before upserting each held tag. read replaces the held set
 * with what is stored, so a wrapper written after read writes those tags back. The delete methods
 * use the same target id and version filter as the writes.
 */
package com.taldatra.app.hampclientwrappers;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.hamp.type.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class TagWrapper {


	/**
	 * Tags to write; when null, both write methods do nothing. Each call to read overwrites this
	 * field.
	 */
	private Set<Tag> mTags;

	/**
	 * Bind order is target id, target version, changeset id, k, v, deleted, which the bind calls
	 * in write follow.
	 */
	private final static String UPSERT = "INSERT OR REPLACE INTO tags (target_id, target_version, changeset_id, k, v, deleted) VALUES (?, ?, ?, ?, ?, ?)";

	private final static String DELETE = "DELETE FROM tags WHERE target_id=? AND target_version=?";

	TagWrapper(Set<Tag> tags){
		mTags = tags;
	}

	TagWrapper() {}

	/*****************************************************************************************
	 database
	 ******************************************************************************************/

	void write(@NonNull SQLiteDatabase db, long target_id,
			   long target_version, long changeset_id, WriteParams writeParams) throws SQLException {
		if (mTags != null) {
			// Sync-adapter writes skip both the comparison and the delete and only upsert the held
			// tags.
			if (writeParams.writeType() != WriteType.SYNC_ADAPTER) {
				// A fresh wrapper does the read so that read does not overwrite mTags, which is
				// about to be written.
				Set<Tag> existingList = new TagWrapper().read(target_id, target_version);
				// The match compares only key, value and deleted flag, so a new changeset id with
				// unchanged tags leaves the stored rows as they are.
				if (tagListsMatchInAnyOrder(mTags, existingList)){
					// Lists of tags match  - don't replace them
					return;
				}
				// delete tags so that we can replace them
				SQLiteStatement statement_delete = db.compileStatement(DELETE);
				statement_delete.bindLong(1, target_id);
				statement_delete.bindLong(2, target_version);
				statement_delete.executeUpdateDelete();
			}
			// now write all the tags
			SQLiteStatement statement_upsert = db.compileStatement(UPSERT);
			for (Tag tag : mTags){
				statement_upsert.bindLong(1, target_id);
				statement_upsert.bindLong(2, target_version);
				statement_upsert.bindLong(3, changeset_id);
				statement_upsert.bindString(4, tag.getK());
				statement_upsert.bindString(5, tag.getV());
				// An unset deleted flag is stored as 0.
				statement_upsert.bindLong(6, tag.isSetDeleted() ? tag.getDeleted() : 0);
				statement_upsert.executeInsert();
			}
		}
	}

	void write(@NonNull ArrayList<ContentProviderOperation> oplist, long target_id, long target_version,
			long changeset_id, WriteParams writeParams) throws SQLException {
		if (mTags != null) {
			// Both the delete and the upserts go to the tags URI with the target id appended;
			// their selections also filter by target version.
			Uri uriUpsert, uriWID =   ContentUris.withAppendedId(MasterContract.Tags.CONTENT_URI, target_id);
			if (writeParams.writeType() != WriteType.SYNC_ADAPTER) {
				Set<Tag> existingList = new TagWrapper().read(target_id, target_version);
				if (tagListsMatchInAnyOrder(mTags, existingList)){
					// Lists of tags match  - don't replace them
					return;
				}
				// delete tags so that we can replace them
				ContentProviderOperation.Builder cpod =  ContentProviderOperation.newDelete(uriWID).withSelection("target_id=? AND target_version=?",
							new String[]{String.valueOf(target_id), String.valueOf(target_version)});
				oplist.add(cpod.build());
			}
			for (Tag tag : mTags){
				ContentValues cv = new ContentValues();
				cv.put("target_id", target_id);
				cv.put("target_version", target_version);
				cv.put("changeset_id", changeset_id);
				cv.put("k", tag.getK());
				cv.put("v", tag.getV());
				// Unlike the database path, an unset deleted flag leaves the column out of the
				// values instead of writing 0.
				if (tag.isSetDeleted()) cv.put("deleted", tag.getDeleted());

				// upserting the tag using key/value as index instead of id, as there's no id
				uriUpsert = uriWID.buildUpon().appendQueryParameter("upsert", "true").build();
				ContentProviderOperation.Builder cpo = ContentProviderOperation.newUpdate(uriUpsert).withValues(cv)
						.withSelection("target_id=? AND target_version=? AND k=? AND v=?",
								new String[]{String.valueOf(target_id), String.valueOf(target_version), tag.getK(), tag.getV()});
				oplist.add(cpo.build());
			}
		}
	}

	@NonNull
	Set<Tag> read(long target_id, long target_version) throws SQLException{
		mTags = new HashSet<>();

		// Get tag list
		try (Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.Tags.CONTENT_URI, MasterContract.Tags.PROJECTION_ALL,
				"target_id=? AND target_version=?",
				new String[]{String.valueOf(target_id), String.valueOf(target_version)}, null)) {
			// A null cursor or no rows yields an empty set, so callers never get null.
			if (c == null || c.getCount() == 0) return mTags;
			while (c.moveToNext()) {
				Tag tag = getTagFromCursor(c);
				mTags.add(tag);
			}
		}
		return mTags;
	}


	/**
	 * Two nulls match and one null does not; otherwise sizes must be equal and each tag in alist
	 * needs an equal tag in blist.
	 */
	private boolean tagListsMatchInAnyOrder(Collection<Tag> alist, Collection<Tag> blist) {
		if (alist==null && blist==null) return true;
		if (alist==null || blist==null) return false;

		if (alist.size() != blist.size()) return false;

		for (Tag atag : alist){
			boolean match = false;
			for (Tag btag: blist){
				if (tagsEqual(atag, btag)) {
					match = true;
					break;
				}
			}
			if (!match) return false;
		}
		return true;

	}

	private boolean tagsEqual(Tag atag, Tag btag) {
		if (!atag.getK().equals(btag.getK())) return false;
		if (!atag.getV().equals(btag.getV())) return false;
		// An unset flag counts as not deleted and any positive value as deleted, so deleted values
		// 1 and 2 compare equal, and unset compares equal to 0.
		boolean adeleted = (atag.isSetDeleted()) ? atag.getDeleted() > 0 : false;
		boolean bdeleted = (btag.isSetDeleted()) ? btag.getDeleted() > 0 : false;
		if (adeleted != bdeleted) return false;
		return true;
	}

	@NonNull
	private Tag getTagFromCursor(@NonNull Cursor c) throws IllegalArgumentException, SQLException {
		Tag tag = new Tag();
		// getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks the k, v or
		// deleted column.
		tag = tag.setK(c.getString(c.getColumnIndexOrThrow("k")))
		.setV(c.getString(c.getColumnIndexOrThrow("v")))
		.setDeleted( c.getLong(c.getColumnIndexOrThrow("deleted")));
		return tag;
	}

	/**
	 * Removes every tag row of this target version, whatever its deleted flag.
	 */
	void delete(@NonNull SQLiteDatabase db, long target_id, long target_version) {
		SQLiteStatement statement_delete = db.compileStatement(DELETE);
		statement_delete.bindLong(1, target_id);
		statement_delete.bindLong(2, target_version);
		statement_delete.executeUpdateDelete();
	}

	/**
	 * Batch form of the delete above; nothing is removed until the caller applies the list.
	 */
	void delete(@NonNull ArrayList<ContentProviderOperation> oplist, long target_id, long target_version) {
		Uri  uriWID =   ContentUris.withAppendedId(MasterContract.Tags.CONTENT_URI, target_id);
		ContentProviderOperation.Builder cpo = ContentProviderOperation.newDelete(uriWID)
				.withSelection("target_id=? AND target_version=?",
					new String[]{String.valueOf(target_id), String.valueOf(target_version)});
		oplist.add(cpo.build());

	}
}
