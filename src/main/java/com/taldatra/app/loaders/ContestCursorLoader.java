/*
 * Loads contests through the master content provider without a content observer, building its
 * query again from the current preferences on every load.
 */
package com.taldatra.app.loaders;

import android.database.Cursor;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;

/**
 * The contests of the selected trail, newest version of each, the one ending last first; the
 * leaderboard shows the title and description of the first.
 */
public class ContestCursorLoader extends CursorLoaderNoObserver {

	public ContestCursorLoader() {
		super(MyApplication.getInstance());
	}

	@Override
	public Cursor loadInBackground() {
		// Set on every load rather than in the constructor, so each load uses the trail selected
		// at that moment.
		setUri(MasterContract.BASE_CONTENT_URI.buildUpon().appendPath("contests").build());
		setProjection(new String[] {"id", "version", "title", "description", "startTime", "endTime"});
		// Keeps rows that are not deleted and whose version is the highest for their id, and of
		// those only rows mapped to the selected trail in selector_map by both id and that
		// version. An older version mapped to the trail does not count.
		setSelection("deleted=0 AND version=(SELECT MAX(version) FROM contests c WHERE c.id=contests.id) "
				+ "AND EXISTS (SELECT 1 FROM selector_map WHERE target_id=contests.id AND target_version=contests.version "
				+ "AND selector_id=?)");
		// DEFAULT_SELECTOR_ID is used when no trail has been stored.
		setSelectionArgs(new String[] {String.valueOf(SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID))});
		setSortOrder("endTime DESC");
		return super.loadInBackground();
	}
}
