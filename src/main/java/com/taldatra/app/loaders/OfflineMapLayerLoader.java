/*
 * Reads the post column of finished downloads straight from the master database and parses each
 * one as JSON. It builds an OfflineMapLayer from the "offlinemaplayer" string and skips rows
 * without that key or with unreadable JSON. The list is cached and redelivered on start, and it is
 * reloaded when nothing is cached or a change was flagged.
 */
package com.taldatra.app.loaders;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.mapping.tiles.OfflineMapLayer;
import com.taldatra.app.services.download.services.DownloadConstants;
import com.taldatra.app.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.List;

/**
 * The offline map layers that can be shown: the maps downloaded to the end. Each download row
 * keeps the layer it was started with, as JSON under "offlinemaplayer" in its post data.
 */
public class OfflineMapLayerLoader extends ThreadPoolAsyncTaskLoader<List<OfflineMapLayer>> {

	/**
	 * Rows whose downloadordelete is not 0 are left out; ordering by map_id keeps the list order
	 * stable between loads.
	 */
	private static final String SQL = "SELECT post FROM downloads WHERE status=? AND downloadordelete=0 ORDER BY map_id";

	private List<OfflineMapLayer> mOfflineMapLayers;

	public OfflineMapLayerLoader(Context context) {
		super(context);
	}

	@Override
	public List<OfflineMapLayer> loadInBackground() {
		final SQLiteDatabase db;
		try (ContentProviderClient client = getContext().getContentResolver()
				.acquireContentProviderClient(Constants.AUTHORITY_MASTER)) {
			db = ((MasterProvider) client.getLocalContentProvider()).getDatabase();
		}
		List<OfflineMapLayer> ret = new ArrayList<>();
		try (Cursor c = db.rawQuery(SQL, new String[] {String.valueOf(DownloadConstants.STATUS_SUCCESS)})) {
			while (c.moveToNext()) {
				try {
					// A post that is valid JSON but not an object fails the cast and lands in the
					// catch below, which skips only that row.
					JSONObject jo = (JSONObject) new JSONTokener(c.getString(0)).nextValue();
					if (jo.has("offlinemaplayer")) {
						ret.add(new OfflineMapLayer().fromJson(jo.getString("offlinemaplayer")));
					}
				} catch (JSONException | ClassCastException | NullPointerException e) {
					// a download without a readable layer has nothing to show
					Log.e("e", "Offline map layer not readable: " + e);
				}
			}
		}
		return ret;
	}

	@Override
	public void deliverResult(List<OfflineMapLayer> data) {
		if (isReset()) {
			// Dropped after reset; a list holds nothing that needs closing.
			return;
		}
		mOfflineMapLayers = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mOfflineMapLayers != null) {
			deliverResult(mOfflineMapLayers);
		}
		if (takeContentChanged() || mOfflineMapLayers == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		// Clearing the cache makes the next start query again.
		mOfflineMapLayers = null;
	}
}
