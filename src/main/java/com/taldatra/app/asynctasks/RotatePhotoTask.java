/*
 * Rotates one photo resource by a quarter turn by rewriting its "exif:orientation" tag in the
 * local store; the image pixels are not touched. The background step looks up the target id as a
 * point, a relation and a track. For each one that exists, it rotates the matching resource and
 * queues that owner's write into one shared operation list, which is then applied as a single
 * batch. Progress and outcome are shown through EventCrouton events on the EventBus. On success a
 * sync refresh is requested before the optional success callback runs.
 */
package com.taldatra.app.asynctasks;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.media.ExifInterface;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.common.base.Optional;
import com.taldatra.app.hampclientwrappers.PointWrapper;
import com.taldatra.app.hampclientwrappers.ReadType;
import com.taldatra.app.hampclientwrappers.RelationWrapper;
import com.taldatra.app.hampclientwrappers.TrackWrapper;
import com.taldatra.app.hampclientwrappers.WriteParams;
import com.taldatra.app.services.sync.SyncUtils;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.TagUtils;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.Relation;
import com.taldatra.hamp.type.Resource;
import com.taldatra.hamp.type.Track;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class RotatePhotoTask extends ThreadPoolAsyncTask<Void, Void, Boolean> {

    /**
     * Id of the owner of the photo. The same id is looked up as a point, a relation and a track.
     */
    private final long mTarget_id;
    /**
     * Id of the resource, inside the owner's resource set, whose orientation tag is changed.
     */
    private final long mResource_id;
    private final boolean mClockwise;
    @Nullable
    private final SuccessCallback mSuccessCallback;
    @Nullable
    private final FailureCallback mFailureCallback;

    public RotatePhotoTask(
        long target_id,
        long resource_id,
        boolean clockwise,
        @Nullable SuccessCallback successCallback,
        @Nullable FailureCallback failureCallback
    ) {
        this.mTarget_id = target_id;
        this.mResource_id = resource_id;
        this.mClockwise = clockwise;
        this.mSuccessCallback = successCallback;
        this.mFailureCallback = failureCallback;
    }

    /**
     * Changes the tag in place on the given set, so the caller must write the owner afterwards for
     * the change to persist. Only the non-deleted resource whose id equals mResource_id is
     * touched, and its version is raised by one. A null or empty set does nothing.
     */
    private void rotateResource(@Nullable Set<Resource> resourceSet) {
        if (resourceSet == null || resourceSet.size() == 0)
            return;
        for (Resource r: resourceSet) {
            if(r.getId() != mResource_id || r.getDeleted() != 0)
                continue;

            r.setVersion(r.getVersion() + 1);
            Optional<Integer> tag = TagUtils.getIntByKey(r.getTags(), "exif:orientation");
            // A resource with no orientation tag is treated as upright (ORIENTATION_NORMAL), so
            // the first rotation always has a known starting value.
            if (!tag.isPresent()) {
                tag = Optional.of(ExifInterface.ORIENTATION_NORMAL);
            }
            if (tag.isPresent()) {
                int rotation = tag.get();
                Log.e("e", "Original Rotation: "+rotation);

                // Each branch steps through the four EXIF rotate values. Any other value, such as
                // a mirrored orientation, matches no branch and is written back unchanged.
                // Example: with mClockwise false, ORIENTATION_ROTATE_90 (6) becomes
                // ORIENTATION_ROTATE_180 (3). With mClockwise true, ORIENTATION_NORMAL (1) becomes
                // ORIENTATION_ROTATE_270 (8).
                if(mClockwise == false) {
                    if(rotation == ExifInterface.ORIENTATION_NORMAL) {
                        rotation = ExifInterface.ORIENTATION_ROTATE_90;
                    } else if(rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                        rotation = ExifInterface.ORIENTATION_ROTATE_180;
                    } else if(rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                        rotation = ExifInterface.ORIENTATION_ROTATE_270;
                    } else if(rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                        rotation = ExifInterface.ORIENTATION_NORMAL;
                    }
                } else {
                    if(rotation == ExifInterface.ORIENTATION_NORMAL) {
                        rotation = ExifInterface.ORIENTATION_ROTATE_270;
                    } else if(rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                        rotation = ExifInterface.ORIENTATION_NORMAL;
                    } else if(rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                        rotation = ExifInterface.ORIENTATION_ROTATE_90;
                    } else if(rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                        rotation = ExifInterface.ORIENTATION_ROTATE_180;
                    }
                }

                Log.e("e", "New Rotation: "+rotation);
                // The new value is stored as its decimal string, for example "3".
                TagUtils.overwriteTag(r.getTags(), "exif:orientation", String.valueOf(rotation));
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success = false;
        try {

            // One list collects the writes for every owner type found, so all of them are applied
            // together in one batch.
            ArrayList<ContentProviderOperation> oplist = new ArrayList<>();

            // A type with no record for this id returns null and is skipped. Only owners that
            // exist are rotated and written.
            Point p = new PointWrapper().read(mTarget_id, Optional.absent(), true, true, ReadType.USER);
            if(p != null) {
                rotateResource(p.getResources());
                new PointWrapper(p).write(oplist, WriteParams.USER_META_ONLY);
            }
            Relation r = new RelationWrapper().read(mTarget_id, Optional.absent(), true, true, ReadType.USER);
            if(r != null) {
                rotateResource(r.getResources());
                new RelationWrapper(r).write(oplist, WriteParams.USER_META_ONLY);
            }
            Track t = new TrackWrapper().read(mTarget_id, Optional.absent(), true, true, false, ReadType.USER);
            if(t != null) {
                rotateResource(t.getResources());
                new TrackWrapper(t).write(oplist, WriteParams.USER_META_ONLY);
            }

            // If no owner was found, the list stays empty, nothing is applied and the task reports
            // failure.
            if (oplist.size() > 0) {
                success = Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD);
            }
        } catch (RemoteException | OperationApplicationException e) {
            // Batch errors are shown to the user instead of thrown. success stays false, so the
            // failure callback runs.
            EventBus.getDefault().post(new EventCrouton(e, Style.ALERT));
        }

        return success;
    }

    @Override
    protected void onPreExecute() {
        EventBus.getDefault().post(new EventCrouton("Rotating ...", Style.INFO));
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Both callbacks are optional. On failure only the failure callback runs and no crouton is
        // posted here.
        if (success) {
            EventBus.getDefault().post(new EventCrouton("Rotated.", Style.CONFIRM));
            SyncUtils.TriggerRefresh();
            if (mSuccessCallback != null) mSuccessCallback.onSuccess();
        } else {
            if (mFailureCallback != null) mFailureCallback.onFailure();
        }
    }

}
