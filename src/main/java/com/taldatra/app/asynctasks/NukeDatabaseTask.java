/*
 * Resets the master content provider's database off the UI thread, then zeroes the USER datatype's
 * max_changeset_id in the sync table so that data is fetched again. Back on the UI thread it marks
 * the initial sync as NOT_STARTED, posts a map reset event and a sticky GPS SEARCHING state, turns
 * location simulation off in preferences and in LocationService, and closes both dialogs. It then
 * calls trailSelectionConfirmed on the activity and schedules a sync refresh 5 s later. The
 * progress dialog is created only when the activity is a MainActivity.
 */
package com.taldatra.app.asynctasks;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.intro.IabActivity;
import com.taldatra.app.services.location.GpsState;
import com.taldatra.app.services.location.LocationService;
import com.taldatra.app.services.location.LocationServiceIntents;
import com.taldatra.app.services.sync.SyncUtils;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.InitialSyncState;
import com.taldatra.app.util.Events.EventResetMapWithNewTrail;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.hamp.type.Datatype;
import com.taldatra.hamp.type.Selector;

import org.greenrobot.eventbus.EventBus;

public class NukeDatabaseTask extends ThreadPoolAsyncTask<Void, Void, Boolean> {

	private final DialogInterface mDialog;
	private ProgressDialog mProgressDialog;
	private final IabActivity mIabActivity;
	private final Selector mSelector;

	public NukeDatabaseTask(final DialogInterface dialog, final IabActivity iabActivity, final Selector selector) {
		mDialog = dialog;
		mIabActivity = iabActivity;
		mSelector = selector;
	}

	@Override
	protected void onPreExecute() {
		// For any other IabActivity, mProgressDialog stays null, and onPostExecute checks for
		// that.
		if (mIabActivity instanceof MainActivity) {
			mProgressDialog = new ProgressDialog(mIabActivity.getActivity());
			mProgressDialog.setMessage("Switching trails ...");
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.show();
			mProgressDialog.setCancelable(false);
		}
	}

	@Override
	protected Boolean doInBackground(final Void... params) {
		// Set max_changeset_id of the user datatype to 0 so it is retrieved
		// fresh from the server
		MasterProvider masterProvider = ((MasterProvider) MyApplication.getInstance().getContentResolver().acquireContentProviderClient(Constants.AUTHORITY_MASTER).getLocalContentProvider());
		// the database follows the storage root chosen in the confirm dialog
		masterProvider.resetDatabase();
		SQLiteDatabase db = masterProvider.getDatabase();
		// The transaction is obtained after resetDatabase, so it runs on the database the provider
		// returns after the reset.
		db.beginTransactionNonExclusive();

		try {
			// Builds "UPDATE sync SET max_changeset_id=0 WHERE datatype=" followed by
			// Datatype.USER.getValue().
			String sql = "UPDATE sync SET " + "max_changeset_id" + "=0" + " WHERE " + "datatype" + "=" + Datatype.USER.getValue();
			db.execSQL(sql);
			// If execSQL throws, this call is skipped, so endTransaction rolls the update back.
			// The task still returns true in that case.
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}

		return true;
	}

	@Override
	protected void onPostExecute(final Boolean success) {

		// commit() stores NOT_STARTED synchronously, before the events and service start below.
		SP.getDef().edit().putInt("INITIAL_SYNC_STATE", InitialSyncState.NOT_STARTED).commit();

		EventBus.getDefault().post(new EventResetMapWithNewTrail());
		// Posted sticky, so subscribers that register later still receive the SEARCHING state.
		EventBus.getDefault().postSticky(GpsState.SEARCHING);
		// The preference flag and the SIMULATE_OFF intent to LocationService together switch
		// simulation off.
		SP.getDef().edit().putBoolean("SIMULATING_LOCATION_ONOFF", false).apply();
		Intent i = new Intent(MyApplication.getInstance(), LocationService.class);
		i.putExtra(LocationServiceIntents.TYPE, LocationServiceIntents.Types.SIMULATE_OFF);
		MyApplication.getInstance().startService(i);

		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}

		if (mDialog != null) {
			mDialog.cancel();
		}

		if (mIabActivity != null) {
			// Null-checked here, but onPreExecute already calls instanceof on the same field.
			mIabActivity.trailSelectionConfirmed();
		}

		// Complete the trail switch
		if (MainActivity.sUiHandler != null) {
			// The refresh runs 5000 ms later on the UI handler. When sUiHandler is null, no
			// refresh is scheduled.
			MainActivity.sUiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					SyncUtils.TriggerRefresh();
				}
			}, 5000);
		}

	}
}
