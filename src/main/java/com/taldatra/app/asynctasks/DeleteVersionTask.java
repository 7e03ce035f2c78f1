/*
 * Deletes one version of an object through a versions-handling fragment, after checking that
 * version against the stored rows. A raw query through the content provider fetches the dirty
 * value and the highest version for the id. A dirty value of 0, or a requested version other than
 * the highest, is refused with an alert. An absent version means the highest one. On success the
 * active version is reset to 0, and either the map API or the wiki loader reloads.
 */
package com.taldatra.app.asynctasks;

import android.app.Activity;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.adapters.detailviews.MyAPI;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.fragments.GoogleMapFragment;
import com.taldatra.app.fragments.WikiFragment;
import com.taldatra.app.fragments.handlers.VersionsHandlingFragment;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.ThreadPoolAsyncTask;

import de.keyboardsurfer.android.widget.crouton.Style;

import org.greenrobot.eventbus.EventBus;

public class DeleteVersionTask extends ThreadPoolAsyncTask<Void, Void, Boolean> {

	private final Activity mActivity;

	private final VersionsHandlingFragment mVhf;
	private final long mObject_id;
	private final Optional<Long> mObject_version;

	public DeleteVersionTask(Activity activity, VersionsHandlingFragment vhf, long object_id, Optional<Long> object_version) {
		this.mActivity = activity;
		this.mVhf = vhf;
		this.mObject_id = object_id;
		this.mObject_version = object_version;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Both stay 0 when the cursor is null or empty, so a missing row is treated like an
		// uploaded one and refused.
		long dirty = 0;
		long maxversion = 0;

		// The table name comes from the fragment, and the id is inlined into the query text.
		String sql = "SELECT dirty, MAX(version) maxversion FROM " + this.mVhf.getCanonicalTableName() + " WHERE id=" + this.mObject_id;
		// The SQL travels as the "rawquery" parameter on the provider's base URI.
		Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", sql).build();

		// Try-with-resources closes the cursor even when reading a column throws.
		try (final Cursor c = MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null)) {
			if (c != null) {
				if (c.moveToFirst()) {
					dirty = c.getLong(c.getColumnIndexOrThrow("dirty"));
					maxversion = c.getLong(c.getColumnIndexOrThrow("maxversion"));
				}
			}
		}

		boolean success = false;
		if (dirty == 0) {
			EventBus.getDefault().post(new EventCrouton("This version was uploaded and can only be edited, not deleted.", Style.ALERT));
		}
		else if (this.mObject_version.isPresent() && (this.mObject_version.get() != maxversion)) {
			EventBus.getDefault().post(new EventCrouton("Only the latest version can be deleted.", Style.ALERT));
		}
		else {
			try {
				if (this.mObject_version.isPresent()) {
					success = this.mVhf.performDeleteVersion(this.mObject_id, this.mObject_version.get());
				}
				else {
					success = this.mVhf.performDeleteVersion(this.mObject_id, maxversion);
				}
			}
			catch (RemoteException | OperationApplicationException e) {
				EventBus.getDefault().post(new EventCrouton(e, Style.ALERT));
			}
		}

		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (success) {
			this.mVhf.getVersionsHandler().setActiveVersion(0);
			EventBus.getDefault().post(new EventCrouton("Version deleted.", Style.CONFIRM));

			if (this.mActivity != null) {
				if (this.mVhf != null) {
					// The reload path depends on the fragment's concrete class; any other class
					// only gets the snackbar dismissed.
					if (this.mVhf instanceof GoogleMapFragment) {
						MyAPI api = (MyAPI) this.mVhf.getApi();
						api.requestReload();
					}
					else if (this.mVhf instanceof WikiFragment) {
						WikiFragment f = (WikiFragment) this.mVhf;
						f.restartLoader();
					}
					MainActivity.getSnackbarHandler().dismissSnackbar();
				}
			}
		}
	}
}
