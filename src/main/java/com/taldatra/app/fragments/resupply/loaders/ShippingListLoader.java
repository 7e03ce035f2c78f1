/*
 * Loads, on a background thread, the points in the user's selected selector that carry an address,
 * ordered by main-track mileage, as a Cursor from the app's content provider. The SQL travels as
 * the "rawquery" parameter of the provider's base URI. A content observer is registered in the
 * constructor and watches the feed notification URI. When that URI changes, it marks the loader's
 * content as changed so the loader reloads. onReset unregisters the observer, so notifications
 * stop only after a reset.
 */
package com.taldatra.app.fragments.resupply.loaders;

import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.loaders.CursorLoaderNoObserver;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;

import java.util.Locale;

public class ShippingListLoader extends CursorLoaderNoObserver {

	/**
	 * One instance is kept so the same object reaches both registerContentObserver and
	 * unregisterContentObserver.
	 */
	private final ShippingContentObserver mObserver = new ShippingContentObserver();

	private final class ShippingContentObserver extends ContentObserver {
		ShippingContentObserver() {
			// The no-argument Handler binds to the constructing thread's Looper, so the loader
			// must be created on a thread that has one.
			super(new Handler());
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Only an exact match of the feed notification URI triggers a reload; any other URI,
			// or a null one, is ignored.
			if (uri != null && uri.equals(MasterContract.FEED_NOTIFICATION_URI)) {
				Log.e("e", "Feed content observer onChange uri=" + uri);
				ShippingListLoader.this.onContentChanged();
			}
		}
	}

	public ShippingListLoader() {
		super(MyApplication.getInstance());
		// notifyForDescendants is false, so changes announced on child URIs of the feed URI are
		// not delivered.
		MyApplication.getInstance().getContentResolver().registerContentObserver(MasterContract.FEED_NOTIFICATION_URI, false, mObserver);
	}

	@Override
	protected void onReset() {
		super.onReset();
		MyApplication.getInstance().getContentResolver().unregisterContentObserver(mObserver);
	}

	protected boolean keepRow(Cursor cursor) {
		return true;
	}

	@Override
	public Cursor loadInBackground() {
		SharedPreferences prefs = SP.getDef();
		// Falls back to Constants.DEFAULT_SELECTOR_ID when no SELECTED_TRAIL value is stored.
		long selector_id = prefs.getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID);

		String format_string =
				"SELECT a.id id, a.id _id, a.name name, a.description description, a.late6 late6, a.lone6 lone6, " +
				"a.eleme2 eleme2, group_concat(t.k,\"\u001F\") ks, group_concat(t.v,\"\u001F\") vs, bmain.track_id"+
				"  maintrackid, bmain.mileagee5  mainmileagee5,  bmain.milesfromtraile5"+
				"  mainmilesfromtraile5,  bmain.bearingfromtraile6  mainbearingfromtraile6, " +
				"bextra.track_id extratrackid, bextra.mileagee5 extramileagee5, "+
				"bextra.milesfromtraile5 extramilesfromtraile5, "+
				"bextra.bearingfromtraile6 extrabearingfromtraile6, tracks.name extratrackname, "+
				"(SELECT id FROM " +
				 "resources WHERE id IN (SELECT resource_id FROM resource_map rm WHERE " +
				 "rm.target_id=a.id AND rm.target_version=a.version) " +
				 "GROUP BY id HAVING deleted=0 AND (mime='image/jpeg' OR mime='image/png' OR mime='image/gif') " +
				 "ORDER BY id DESC LIMIT 1) photo_id, " +
				"(SELECT data_version FROM " +
				 "resources WHERE id IN (SELECT resource_id FROM resource_map rm WHERE " +
				 "rm.target_id=a.id AND rm.target_version=a.version) " +
				 "GROUP BY id HAVING deleted=0 AND (mime='image/jpeg' OR mime='image/png' OR mime='image/gif') " +
				 "ORDER BY id DESC LIMIT 1) photo_data_version, " +
                "(SELECT v FROM tags WHERE target_id=a.id " +
                    "AND target_version=a.version AND k='addr:full') address "+
				" FROM (SELECT *, MAX(version) version FROM points GROUP BY id " +
				"HAVING deleted=0) AS a LEFT JOIN tags AS t ON (a.id = t.target_id " +
				"AND a.version = t.target_version) LEFT JOIN mileages AS bmain ON ("+
				"bmain.isextratrack = 0 AND a.id = bmain.target_id "+
				"AND a.version = bmain.target_version AND bmain.selector_id=%s) "+
				"LEFT JOIN mileages AS bextra ON (bextra.isextratrack = 1 AND a.id = bextra.target_id "+
				"AND a.version = bextra.target_version AND bextra.selector_id=%s) "+
				"LEFT JOIN tracks ON (bextra.track_id = tracks.id) "+
				"LEFT JOIN selector_map AS s ON (a.id = s.target_id "+
				"AND a.version = s.target_version AND s.selector_id=%s) "+
				" GROUP BY a.id"+
				" HAVING s.selector_id=%s"+
				" AND EXISTS (SELECT * FROM tags WHERE target_id=a.id AND target_version=a.version AND k='e' AND (v='p:1' OR v='m:1') ) " +
				"AND NOT EXISTS (SELECT * FROM tags WHERE target_id=a.id AND target_version=a.version AND k='e' AND v='m:0') "+
				"AND address IS NOT NULL AND mainmileagee5 > 0" +
				 "  ORDER BY mainmileagee5 ASC";
		// All four %s placeholders receive the same selector id, a long, so only digits and an
		// optional minus sign enter the SQL.
		String sqlquery = String.format(Locale.US, format_string, selector_id, selector_id, selector_id, selector_id);
		final Uri queryUri = MasterContract.BASE_CONTENT_URI.buildUpon()
				.appendQueryParameter("rawquery", sqlquery)
				.build();

		// Projection, selection and sort are null because the whole statement is carried in the
		// URI.
		Cursor cursor = MyApplication.getInstance().getContentResolver().query(queryUri, null, null, null, null);

		return cursor;
	}

	protected void cursorChanged(Cursor cursor) {
		
	}

}
