/*
 * Records a location crumb on the stored user as a read-modify-write. It reads the user with its
 * location histories, finds or creates the history for a selector, appends the crumb, and writes
 * the user back as one batch of content provider operations applied on the calling thread.
 * Database and provider failures are logged and turned into false rather than thrown.
 */
package com.taldatra.app.util;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.database.SQLException;
import android.os.RemoteException;
import android.util.Log;

import com.google.common.base.Optional;
import com.taldatra.app.hampclientwrappers.ProxyIDWrapper;
import com.taldatra.app.hampclientwrappers.ReadType;
import com.taldatra.app.hampclientwrappers.UserWrapper;
import com.taldatra.app.hampclientwrappers.WriteParams;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.hamp.type.Crumb;
import com.taldatra.hamp.type.User;
import com.taldatra.hamp.type.UserLocationHistory;

import java.util.ArrayList;

/**
 * Changes to the signed-in user's own record.
 */
public final class MeUserUtil {

    private MeUserUtil() {}

    /**
     * Appends the crumb to the user's location history of the selector and writes the user back,
     * as an edit to upload on the next sync. A user without a history for the selector gets a new
     * one under a proxy id. Callers hold MasterProvider.sLock so the read and write of the user
     * do not interleave with another writer.
     *
     * @return false when the user is not stored (signed out) or the write failed
     */
    public static boolean addCrumbToUser(long userId, long selectorId, Crumb crumb) {
        try {
            User u = new UserWrapper().read(userId, Optional.<Long>absent(), true, true, ReadType.USER, true, true);
            if (u == null) {
                return false;
            }
            UserLocationHistory history = null;
            if (u.isSetUser_location_history_set()) {
                for (UserLocationHistory uht : u.getUser_location_history_set()) {
                    // The first history that is not deleted and lists the selector wins; histories
                    // without selector ids are skipped.
                    if (uht.getDeleted() == 0 && uht.isSetSelector_ids() && uht.getSelector_ids().contains(selectorId)) {
                        history = uht;
                        break;
                    }
                }
            }
            if (history == null) {
                // Starts at version 1 and not deleted, so the lookup above finds it as a live
                // history on the next call.
                history = new UserLocationHistory()
                        .setId(ProxyIDWrapper.getInstance().getNewProxyID())
                        .setVersion(1)
                        .setDeleted(0);
                history.addToSelector_ids(selectorId);
                history.addToCrumbs(crumb);
                // added once complete, since a hash set files it under its contents
                u.addToUser_location_history_set(history);
            } else {
                history.addToCrumbs(crumb);
            }

            ArrayList<ContentProviderOperation> oplist = new ArrayList<>();
            new UserWrapper(u).write(oplist, WriteParams.USER_META_ONLY);
            return Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD);
        } catch (SQLException | RemoteException | OperationApplicationException e) {
            // The crumb is lost at this point; only the false return tells the caller.
            Log.e("MeUserUtil", "crumb not saved", e);
            return false;
        }
    }
}
