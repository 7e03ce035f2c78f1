/*
 * Deletes a point, track or town identified by its type and id. Negative ids are removed outright
 * through each wrapper's delete operations. Other ids are read, stamped with a deletion time and
 * written back as metadata only. Point markers are taken off the map before the background work
 * starts. After a successful batch the task posts a confirmation, resets the stored detail id,
 * presses back on the activity, and clears the map selection and the order-list entry; tracks also
 * request a map track refresh.
 */
package com.taldatra.app.asynctasks;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.google.common.base.Optional;
import com.taldatra.app.activity.FragmentSwitchingActivity;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.adapters.detailviews.MyAPI;
import com.taldatra.app.fragments.GoogleMapFragment;
import com.taldatra.app.hampclientwrappers.PointWrapper;
import com.taldatra.app.hampclientwrappers.ReadType;
import com.taldatra.app.hampclientwrappers.RelationWrapper;
import com.taldatra.app.hampclientwrappers.TrackWrapper;
import com.taldatra.app.hampclientwrappers.WriteParams;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventRefreshMapTracks;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.Relation;
import com.taldatra.hamp.type.Track;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class DeleteObjectTask extends ThreadPoolAsyncTask<Void, Void, Boolean> {

	/**
	 * May be null; every activity step after the delete is then skipped.
	 */
	private final Activity mActivity;
	private final DetailTypeEnum mType;
	private final long mId;

	public DeleteObjectTask(Activity activity, DetailTypeEnum type, long id) {
		this.mActivity = activity;
		this.mType = type;
		this.mId = id;
	}

	@Override
	protected void onPreExecute() {
		if (this.mType == DetailTypeEnum.POINT) {
			// Runs before the delete and is not undone if the batch later fails.
			MainActivity.sMarkerContainer.removeMarker(this.mId);
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean success = false;

		if (this.mId < 0) { // negative id: actually delete
			try {
				ArrayList<ContentProviderOperation> oplist = new ArrayList<ContentProviderOperation>();
				if (this.mType == DetailTypeEnum.POINT) {
					Point p = new PointWrapper().read(this.mId, Optional.absent(), true, true, ReadType.USER);
					if (p != null) {
						new PointWrapper(p).deletePoint(oplist);
					}
				}
				else if (this.mType == DetailTypeEnum.TRACK) {
					Track t = new TrackWrapper().read(this.mId, Optional.absent(), true, true, false, ReadType.USER);
					if (t != null) {
						new TrackWrapper(t).deleteTrack(oplist);
					}
				}
				else if (this.mType == DetailTypeEnum.TOWN) {
					Relation r = new RelationWrapper().read(this.mId, Optional.absent(), true, true, ReadType.USER);
					if (r != null) {
						new RelationWrapper(r).deleteRelation(oplist);
					}
				}
				// The batch is applied only when a wrapper added operations; an unknown type or an
				// id with nothing stored leaves success false.
				if (oplist.size() > 0) {
					success = Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD);
				}
			}
			catch (RemoteException | OperationApplicationException e) {
				EventBus.getDefault().post(new EventCrouton(e, Style.ALERT));
			}
		}
		else { // otherwise only mark deleted
			try {
				ArrayList<ContentProviderOperation> oplist = new ArrayList<ContentProviderOperation>();
				if (this.mType == DetailTypeEnum.POINT) {
					Point p = new PointWrapper().read(this.mId, Optional.absent(), false, false, ReadType.USER);
					if (p != null) {
						// The deleted field holds the current epoch-millisecond time, and the
						// object stays stored and is rewritten as metadata only.
						p.setDeleted(System.currentTimeMillis());
						new PointWrapper(p).write(oplist, WriteParams.USER_META_ONLY);
					}
				}
				else if (this.mType == DetailTypeEnum.TRACK) {
					Track t = new TrackWrapper().read(this.mId, Optional.absent(), false, false, false, ReadType.USER);
					if (t != null) {
						t.setDeleted(System.currentTimeMillis());
						new TrackWrapper(t).write(oplist, WriteParams.USER_META_ONLY);
					}
				}
				else if (this.mType == DetailTypeEnum.TOWN) {
					Relation r = new RelationWrapper().read(this.mId, Optional.absent(), false, false, ReadType.USER);
					if (r != null) {
						r.setDeleted(System.currentTimeMillis());
						new RelationWrapper(r).write(oplist, WriteParams.USER_META_ONLY);
					}
				}
				// Unlike in the removal branch, the batch is applied without checking its size, so
				// its result alone decides success.
				success = Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD);
			}
			catch (OperationApplicationException | RemoteException e) {
				EventBus.getDefault().post(new EventCrouton(e, Style.ALERT));
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// On failure nothing here runs; only a caught exception has produced an alert.
		if (success) {
			if (this.mType == DetailTypeEnum.POINT) {
				EventBus.getDefault().post(new EventCrouton("Point deleted.", Style.CONFIRM));
			}
			else if (this.mType == DetailTypeEnum.TRACK) {
				EventBus.getDefault().post(new EventCrouton("Track deleted.", Style.CONFIRM));
			}
			else if (this.mType == DetailTypeEnum.TOWN) {
				EventBus.getDefault().post(new EventCrouton("Town deleted.", Style.CONFIRM));
			}

			// DETAIL_ID is reset to 0 with a synchronous commit, so the value is already stored
			// before back navigation begins.
			SP.getDef().edit().putLong("DETAIL_ID", 0).commit();
			if (this.mActivity != null) {
				// Back navigation runs before the selection is cleared, and clearing looks up the
				// map fragment through this same activity.
				this.mActivity.onBackPressed();
			}

			if (this.mType == DetailTypeEnum.POINT) {
				clearSelection();
			}
			else if (this.mType == DetailTypeEnum.TOWN) {
				clearSelection();
			}
			else if (this.mType == DetailTypeEnum.TRACK) {
				// Only tracks trigger a map track refresh; points and towns only clear the
				// selection.
				EventBus.getDefault().post(new EventRefreshMapTracks());
				clearSelection();
			}
		}
	}

	/**
	 * Assumes the activity is a MainActivity and that the map fragment is tagged "0". A null
	 * activity skips the clearing; another activity type or a missing fragment throws here.
	 */
	private void clearSelection() {
		if (this.mActivity == null) {
			return;
		}
		MainActivity activity = (MainActivity) this.mActivity;
		FragmentManager fm = activity.getFragmentManager();
		GoogleMapFragment gmf = (GoogleMapFragment) fm.findFragmentByTag(String.valueOf(FragmentSwitchingActivity.CASE_MAP));
		MyAPI api = gmf.getApi();
		api.clearSelection();
		// Drops this id and type from the API's order list after the selection is cleared.
		api.removeIdFromOrderList(this.mId, this.mType);
	}

}
