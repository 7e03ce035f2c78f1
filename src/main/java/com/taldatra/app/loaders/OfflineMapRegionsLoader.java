/*
 * Replaces the base class's ContentResolver query with raw SQL on the master database, keyed on
 * the selected trail. A ContentObserver on the downloads URI is registered at construction and
 * removed on reset. It calls onContentChanged, so a started loader reloads at once and a stopped
 * one reloads at its next start. The base class still caches and closes the cursors.
 */
package com.taldatra.app.loaders;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;

import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;

/**
 * The offline maps of the selected trail, one row per map, for the offline tiles list. A map is
 * a sync entry of the trail tagged with the sku that buys it; the maps of one sku form a region,
 * named by the entries' "sku_title" and "sku_description" tags. Each row has the map's tags (zoom
 * range and URL patterns), its first image and the state of its download, and the list reloads
 * whenever a download changes.
 */
public class OfflineMapRegionsLoader extends CursorLoaderNoObserver {

	/**
	 * Each sync entry's tags are read at its version: the sku, title and description as columns,
	 * and all keys and values as two lists separated by char(31). Only the first resource_map row
	 * gives the image. The download row is matched on trail, map and sku, and a map without a
	 * download gets zeros for its status and counters. Entries without an sku are left out.
	 */
	private static final String SQL = "SELECT m.id id, m.shortname shortname, m.longname longname, m.filename filename, "
			+ "m.sku sku, m.title title, m.description description, m.tagsk tagsk, m.tagsv tagsv, "
			+ "rm.resource_id resource_id, rm.resource_version resource_version, "
			+ "IFNULL(d.status, 0) status, IFNULL(d.downloadedcount, 0) downloadedcount, IFNULL(d.totalcount, 0) totalcount, "
			+ "IFNULL(d.percent, 0) percent, IFNULL(d.speed, 0) speed, IFNULL(d.downloadordelete, 0) downloadordelete "
			+ "FROM (SELECT s.*, "
			+ "(SELECT v FROM tags WHERE target_id=s.id AND target_version=s.version AND k='sku') sku, "
			+ "(SELECT v FROM tags WHERE target_id=s.id AND target_version=s.version AND k='sku_title') title, "
			+ "(SELECT v FROM tags WHERE target_id=s.id AND target_version=s.version AND k='sku_description') description, "
			+ "(SELECT group_concat(k, char(31)) FROM tags WHERE target_id=s.id AND target_version=s.version) tagsk, "
			+ "(SELECT group_concat(v, char(31)) FROM tags WHERE target_id=s.id AND target_version=s.version) tagsv "
			+ "FROM sync s WHERE s.selector_id=? AND s.deleted=0) m "
			+ "LEFT JOIN resource_map rm ON (rm.rowid=(SELECT rowid FROM resource_map WHERE target_id=m.id "
			+ "AND target_version=m.version LIMIT 1)) "
			+ "LEFT JOIN downloads d ON (d.selector_id=m.selector_id AND d.map_id=m.id AND d.sku=m.sku) "
			+ "WHERE m.sku IS NOT NULL ORDER BY m.title, m.longname";

	/**
	 * The Handler ties onChange to the looper of the thread that builds the loader.
	 */
	private final ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			onContentChanged();
		}
	};

	public OfflineMapRegionsLoader(Context context) {
		super(context);
		// With false, only changes to the downloads URI itself trigger a reload, not changes to
		// URIs beneath it.
		context.getContentResolver().registerContentObserver(MasterContract.Downloads.CONTENT_URI, false, mObserver);
	}

	@Override
	public Cursor loadInBackground() {
		final SQLiteDatabase db;
		try (ContentProviderClient client = getContext().getContentResolver()
				.acquireContentProviderClient(Constants.AUTHORITY_MASTER)) {
			db = ((MasterProvider) client.getLocalContentProvider()).getDatabase();
		}
		Cursor cursor = db.rawQuery(SQL, new String[] {String.valueOf(SP.getDef().getLong("SELECTED_TRAIL", 3L))});
		// Counting fills the cursor window on the loader thread.
		cursor.getCount();
		return cursor;
	}

	@Override
	protected void onReset() {
		super.onReset();
		getContext().getContentResolver().unregisterContentObserver(mObserver);
	}
}
