/*
 * Moves the app's data directory from one location to another on a worker thread, while an
 * indeterminate progress dialog stored on the SettingsFragment stays on screen. The copy runs
 * first, and the source is handed to Utils.deleteFileOrDirectory only after the copy finishes
 * without an IOException. If the copy fails, the partial destination is deleted and the storage
 * spinner is set back to the current root. If it succeeds, the new path is saved under
 * STORAGE_ROOT, MainActivity is scheduled to relaunch about 300 ms later through AlarmManager, and
 * the process exits.
 */
package com.taldatra.app.asynctasks;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;

import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.filesystem.MountPoint;
import com.taldatra.app.filesystem.Mounts;
import com.taldatra.app.fragments.SettingsFragment;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.util.Utils;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MoveAppDataTask extends ThreadPoolAsyncTask<Void, Void, Boolean> {

	private final File mFrom;
	private final File mTo;
	private final SettingsFragment mSettingsFragment;
	private final DialogInterface mDialog;
	private final Spinner mStorageDirSpinner;

	public MoveAppDataTask(final File from, final File to, final SettingsFragment settingsFragment, final DialogInterface dialog, Spinner storageDirSpinner) {
		mFrom = from;
		mTo = to;
		mSettingsFragment = settingsFragment;
		mDialog = dialog;
		mStorageDirSpinner = storageDirSpinner;
	}

	@Override
	protected void onPreExecute() {
		// The dialog lives in a fragment field and is built only when that field is null, so a
		// dialog left over from an earlier run is shown again.
		if (mSettingsFragment.mMoveToSDCardProgressDialog == null) {
			mSettingsFragment.mMoveToSDCardProgressDialog = new ProgressDialog(mSettingsFragment.getActivity());
			mSettingsFragment.mMoveToSDCardProgressDialog.setMessage("Moving data. Do not stop the app. App will restart once complete ...");
			mSettingsFragment.mMoveToSDCardProgressDialog.setIndeterminate(true);
		}
		mSettingsFragment.mMoveToSDCardProgressDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// Throwing here returns before the source is deleted, so a failed move leaves the
			// original data where it was.
			Utils.copyDirectory(mFrom, mTo);
		} catch (IOException e) {
			// Removes whatever part of the copy was written, so the failure path leaves only the
			// source.
			Utils.deleteFileOrDirectory(mTo);
			return false;
		}
		Utils.deleteFileOrDirectory(mFrom);
		return true;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// The field is cleared only when the dialog was showing. A dialog that is not showing
		// stays in the field and is reused by the next onPreExecute.
		if (mSettingsFragment.mMoveToSDCardProgressDialog != null) {
			if (mSettingsFragment.mMoveToSDCardProgressDialog.isShowing()) {
				mSettingsFragment.mMoveToSDCardProgressDialog.dismiss();
				mSettingsFragment.mMoveToSDCardProgressDialog = null;
			}
		}

		if (mDialog != null) {
			mDialog.cancel();
		}

		if (!success) {
			EventBus.getDefault().post(new EventCrouton("Failed to move data, reverted ...", Style.ALERT));

			List<MountPoint> dirs = Mounts.getAllMounts(MyApplication.getInstance().getApplicationContext());
			String selectedStorageDir = Mounts.getRoot();

			// Ends as the index of the last mount whose path equals the current root, or stays -1
			// when no mount matches.
			int storageDirPosition = -1;
			for (int i = 0; i < dirs.size(); i++) {
				if (dirs.get(i).path.equals(selectedStorageDir)) {
					storageDirPosition = i;
				}
			}
			mStorageDirSpinner.setSelection(storageDirPosition, false);
		} else {
			// commit() writes the preference synchronously, so the new root is stored before
			// System.exit below ends the process.
			SP.getDef().edit().putString("STORAGE_ROOT", mTo.getAbsolutePath()).commit();

			// Restart app.
			Intent mStartActivity = new Intent(MyApplication.getInstance(),
					MainActivity.class);
			// FLAG_CANCEL_CURRENT drops any pending intent already registered with this request id
			// before this one is created.
			PendingIntent mPendingIntent = PendingIntent.getActivity(
					MyApplication.getInstance(), Constants.MOVE_APP_DATA_PENDING_INTENT_ID,
					mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager mgr = (AlarmManager) MyApplication.getInstance()
					.getSystemService(Context.ALARM_SERVICE);
			// RTC alarm set 300 ms ahead; it fires after the process is gone and starts
			// MainActivity again.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 300,
					mPendingIntent);

			Activity ma = mSettingsFragment.getActivity();
			ma.finish();
			// Ends the process, so the relaunched app starts fresh and reads STORAGE_ROOT from
			// preferences.
			System.exit(0);

		}
	}
}
