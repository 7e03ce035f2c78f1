/*
 * Updates the current user's location-sharing tags and writes the user back as a batch of content
 * provider operations. A sync refresh is triggered when the batch applies. The on/off tag and the
 * comma-joined list of user ids are each updated in place if present, or added if not. A null
 * argument leaves its tag untouched. Failures of the read, the batch or argument checks become an
 * alert crouton and a false result.
 */
package com.taldatra.app.asynctasks;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import com.google.common.base.Optional;
import com.taldatra.app.autocomplete.Item;
import com.taldatra.app.hampclientwrappers.ReadType;
import com.taldatra.app.hampclientwrappers.UserWrapper;
import com.taldatra.app.hampclientwrappers.WriteParams;
import com.taldatra.app.services.sync.SyncUtils;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.app.util.Enums.SharingLocationOnOff;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TextUtils;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.type.Tag;
import com.taldatra.hamp.type.User;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SaveShareLocationWithTask extends ThreadPoolAsyncTask<Void, Void, Boolean> {
    /**
     * Null leaves the "sharing_location_with" tag as is; an empty list removes it.
     */
    private final List<Item> mUser_id_list;
    private final SharingLocationOnOff mSharingLocationOnOff;

    public SaveShareLocationWithTask(SharingLocationOnOff sharingLocationOnOff, List<Item> user_id_list) {
        mSharingLocationOnOff = sharingLocationOnOff;
        mUser_id_list = user_id_list;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // Refreshes only when the batch reported success.
        if (success) {
            SyncUtils.TriggerRefresh();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success = false;
        try {
            User u = new UserWrapper().read(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID), Optional.absent(), true, true, ReadType.USER, true, true);
            if (u != null) {
                // Stays null when no list was given, which disables every list-tag step below.
                String v = null;
                if (mUser_id_list != null) {
                    StringBuilder sb = new StringBuilder();
                    boolean firstTime = true;
                    // Example: items with ids 5, 9 and 12 give "5,9,12"; an empty list gives "".
                    for (Item hiker : mUser_id_list) {
                        if (firstTime) {
                            firstTime = false;
                        } else {
                            sb.append(",");
                        }
                        sb.append(hiker.getId());
                    }
                    v = sb.toString();
                }

                boolean existsOnOff=false;
                boolean existsList = false;
                // An explicit iterator is used so tags can be removed while walking the list.
                for (Iterator<Tag> it = u.getTagsIterator(); it.hasNext(); ) {
                    Tag t = it.next();
                    // Every tag with this key is updated, so duplicate keys all receive the new
                    // value.
                    if (mSharingLocationOnOff != null && "sharing_location_onoff".equals(t.getK())) {
                        existsOnOff = true;
                        t.setV(String.valueOf(mSharingLocationOnOff.convert()));
                    }
                    if (v != null && "sharing_location_with".equals(t.getK())) {
                        // An empty list deletes the tag instead of storing an empty value.
                        // existsList is still set, so the tag is not re-added below.
                        if (v.length()==0) {
                            existsList = true;
                            it.remove();
                        } else {
                            existsList = true;
                            t.setV(v);
                        }
                    }
                }

                // Added only when no existing on/off tag was updated in the loop.
                if (!existsOnOff && mSharingLocationOnOff != null) {
                    u.addToTags(new Tag().setK("sharing_location_onoff").setV(String.valueOf(mSharingLocationOnOff.convert())));
                }

                // The emptiness check stops an empty list from creating a tag when none existed.
                if (!existsList && v != null && !TextUtils.isEmpty(v)) {
                    u.addToTags(new Tag().setK("sharing_location_with").setV(v));
                }

                ArrayList<ContentProviderOperation> oplist = new ArrayList<>();
                Log.e("e", "Writing user with new location sharing list: " + u.toString());
                UserWrapper u2 = new UserWrapper(u);
                // write only collects operations into oplist; nothing is stored until the batch is
                // applied.
                u2.write(oplist, WriteParams.USER_META_ONLY);

                // Applied on this worker thread; the returned boolean becomes the task result.
                success = Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD);
            }
        } catch (OperationApplicationException | RemoteException | IllegalArgumentException e) {
            EventBus.getDefault().post(new EventCrouton(e, Style.ALERT));
        }
        return success;
    }
}
