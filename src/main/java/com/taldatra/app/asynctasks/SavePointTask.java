/*
 * Saves an edited or new point to the local database in the background and then refreshes the UI
 * around it. When the point's coordinates changed, doInBackground first replaces its mileages for
 * the currently selected trail with freshly computed ones. It then writes the point in a
 * transaction and wraps the written point, its id and its version in a SavePointTaskResult. On
 * success, onPostExecute updates the map marker and, when the current page shows this point or
 * nothing, confirms with a snackbar, records the point as the detail item when versions line up
 * and may reload the page; it then always asks the feed to reload.
 */
package com.taldatra.app.asynctasks;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.hampclientwrappers.PointWrapper;
import com.taldatra.app.hampclientwrappers.WriteParams;
import com.taldatra.app.mileagecalc.LatLngE6;
import com.taldatra.app.mileagecalc.MileageCalculator;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.util.Events.EventAddOrUpdatePointMarker;
import com.taldatra.app.util.Events.EventReloadFeed;
import com.taldatra.app.util.Events.EventReloadMapOrdering;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.hamp.type.Mileage;
import com.taldatra.hamp.type.Point;

import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SavePointTask extends ThreadPoolAsyncTask<Void, Void, SavePointTaskResult> implements SaveTargetTask {
    @NonNull
    private final SavePointTaskInput mInput;

    @NonNull
    public SavePointTaskInput getInput() {
        return mInput;
    }

    public SavePointTask(@NonNull SavePointTaskInput input) {
        mInput = input;
    }

    @Override
    public boolean isRunning() {
        // A task that has not started yet still counts as running, so callers treat queued saves
        // as in progress.
        return getStatus() == AsyncTask.Status.PENDING || getStatus() == AsyncTask.Status.RUNNING;
    }

    @Override
    public long getTargetId() {
        return mInput.getPoint().getId();
    }

    @Override
    protected void onPreExecute() {
        // Marks editing as finished before the save runs; onPostExecute later reads this key to
        // decide whether the page may reload.
        SP.getDef().edit().putInt("DETAIL_EDIT_STATE", EditState.NOT_EDITING).apply();
    }

    @Override
    protected void onPostExecute(@NonNull SavePointTaskResult taskresult) {
        if (taskresult.saveSucceeded() && taskresult.saveSucceeded()) {
            EventBus.getDefault().post(new EventAddOrUpdatePointMarker(taskresult.getPoint()));
            // UI feedback is given only when the page shows this point or shows nothing at all
            // (displayed id 0).
            if (mInput.getPage() != null && taskresult.getPoint() != null && (mInput.getPage().displayedId() == taskresult.getPoint().getId() || mInput.getPage().displayedId() == 0)) {

                String text;
                // A nonzero stored detail id means an existing item was open, so the save is
                // reported as an edit.
                if (SP.getDef().getLong("DETAIL_ID", 0) != 0) {
                    text = "Thank you! Edit saved.";
                } else {
                    text = "Thank you! New point saved.";
                }

                MainActivity.getSnackbarHandler().showSnackBar(text, taskresult.getPoint().getId());
                // Example: stored version 4 and written version 5 passes the check below. If the
                // write of version 4 finishes after version 5 was stored, 5 is neither 0 nor 3, so
                // the newer detail state is kept.
                long curVer = SP.getDef().getLong("DETAIL_VERSION", 0L);
                long writtenVer = taskresult.getPoint().getVersion();
                if (curVer==0L || curVer==writtenVer-1L)//avoids race synch problems due to possibly updated taskresult arriving out of order
                {
                    SP.getDef().edit()
                        .putLong("DETAIL_ID", taskresult.getPoint().getId())
                        .putLong("DETAIL_VERSION", taskresult.getPoint().getVersion())
                        .putInt("DETAIL_TYPE", DetailTypeEnum.POINT)
                        .putBoolean("DETAIL_ISLASTVERSION", true)
                        .apply();

                    // The page reloads only when no new edit has begun since onPreExecute cleared
                    // the edit state; the pinned version is dropped first so the reload is not
                    // held to an older version.
                    if (SP.getDef().getInt("DETAIL_EDIT_STATE", EditState.NOT_EDITING) == EditState.NOT_EDITING.convert()) {
                        mInput.getPage().setOverriddenVersion(Optional.<Long>absent());
                        mInput.getPage().reload();

                    }
                }

                // When the page had nothing displayed and the written id is negative, the map
                // ordering is reloaded around this point's id and type.
                if (mInput.getPage().displayedId() == 0 && taskresult.getPoint().getId() < 0) {
                    EventBus.getDefault().post(new EventReloadMapOrdering(Optional.of(taskresult.getPoint().getId()), Optional.of(DetailTypeEnum.POINT), Optional.absent()));
                }
            }
            // Posted on every successful save, whether or not the page matched.
            EventBus.getDefault().post(new EventReloadFeed());

        }
    }

    @Override
    @NonNull
    protected SavePointTaskResult doInBackground (Void... inputs) {
        SavePointTaskInput input = mInput;
        SavePointTaskResult result;
        try {
            // Mileage is recomputed only when the caller reports changed coordinates; otherwise
            // the stored mileages are written as they are.
            if (input.coordsChanged()) {
                long selector_id = SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID);
                Optional<MileageCalculator> mc = MileageCalculator.getInstance(selector_id);
                // If there is no calculator for the selected trail, the existing mileages are kept
                // unchanged.
                if (mc.isPresent()) {

                    List<MileageCalculator.MileageCalculatorResult> m = mc.get().computeMileage(new LatLngE6(input.getPoint().getLate6(), input.getPoint().getLone6()), MileageCalculator.IncludeTracks.WITH_EXTRA_TRACKS_INCLUDE_MAIN);
                        // Removal goes through the iterator, so the list can shrink while it is
                        // walked, and only entries for the selected trail are removed. Example:
                        // with mileages for trails 1 and 2 and trail 2 selected, the trail 1 entry
                        // stays and the computed trail 2 entries are added.
                        if (input.getPoint().getMileagesSize() > 0) {
                            Iterator<Mileage> iterator = input.getPoint().getMileagesIterator();
                            while (iterator.hasNext()) {
                                Mileage mi = iterator.next();
                                if (mi.getSelector_id() == selector_id) {
                                    iterator.remove();
                                }
                            }
                        }
                    for (MileageCalculator.MileageCalculatorResult mi : m) {
                        input.getPoint().addToMileages(mi.getMileage());
                    }
                }
            }


            MasterProvider masterProvider = ((MasterProvider) MyApplication.getInstance().getContentResolver()
                .acquireContentProviderClient(Constants.AUTHORITY_MASTER).getLocalContentProvider());
            SQLiteDatabase db = masterProvider.getDatabase();
            // The success result is built only after setTransactionSuccessful, so a write that
            // throws never produces one; endTransaction then rolls back.
            db.beginTransactionNonExclusive();
            try {
                PointWrapper pointwrapper = new PointWrapper(input.getPoint());
                Point writtenPoint = pointwrapper.write(db, WriteParams.USER_META_ONLY);
                db.setTransactionSuccessful();
                result = new SavePointTaskResult(writtenPoint, writtenPoint.getId(), writtenPoint.getVersion(), true);
            } finally {
                db.endTransaction();
            }
        } catch (ClassNotFoundException e) {
            // The failure result carries no point, the input point's id and version, and a false
            // flag, so onPostExecute does nothing.
            e.printStackTrace();
            result = new SavePointTaskResult(null, input.getPoint().getId(), input.getPoint().getVersion(), false);
        }
        return result;
    }
}
