/*
 * Saves an edited town relation on a worker thread. If its coordinates changed, the town's mileage
 * is first recomputed for the selected trail, then the town is written as a content provider
 * batch. After a successful save the main thread updates the town's map marker and reloads the
 * feed. If the bottom sheet page shows this town or nothing yet, it also shows a snackbar, may
 * advance the stored detail id and version, reloads the page, and reloads map ordering for a new
 * point. Like SaveSelectorTask, it implements SaveTargetTask.
 */
package com.taldatra.app.asynctasks;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.hampclientwrappers.RelationWrapper;
import com.taldatra.app.hampclientwrappers.WriteParams;
import com.taldatra.app.mileagecalc.LatLngE6;
import com.taldatra.app.mileagecalc.MileageCalculator;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.util.Events.EventAddOrUpdateTownMarker;
import com.taldatra.app.util.Events.EventReloadFeed;
import com.taldatra.app.util.Events.EventReloadMapOrdering;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TagUtils;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.type.Mileage;
import com.taldatra.hamp.type.Relation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SaveTownTask extends ThreadPoolAsyncTask<Void, Void, SaveTownTaskResult> implements SaveTargetTask {
    @NonNull
    private final SaveTownTaskInput mInput;

    @NonNull
    public SaveTownTaskInput getInput() {
        return mInput;
    }

    public SaveTownTask(@NonNull final SaveTownTaskInput input) {
        mInput = input;
    }

    @Override
    public boolean isRunning() {
        // PENDING counts as running, so a created but unstarted task still blocks another save.
        return getStatus() == AsyncTask.Status.PENDING || getStatus() == AsyncTask.Status.RUNNING;
    }

    @Override
    public long getTargetId() {
        // Uses the input town's id, available before the write.
        return mInput.getTown().getId();
    }

    @Override
    protected void onPreExecute() {
        // Cleared before the save, so the NOT_EDITING check in onPostExecute passes unless the
        // state changes meanwhile.
        SP.getDef().edit().putInt("DETAIL_EDIT_STATE", EditState.NOT_EDITING).apply();
    }

    @Override
    protected void onPostExecute(@NonNull final SaveTownTaskResult taskresult) {
        if (taskresult.saveSucceeded()) {
            if (taskresult.saveSucceeded()) {
                // Posted for every successful save, whether or not a page is showing the town.
                EventBus.getDefault().post(new EventAddOrUpdateTownMarker(taskresult.getTown()));
                // A displayed id of 0 means the page shows no item yet, which is the case for a
                // newly created point.
                if (mInput.getPage() != null && taskresult.getTown() != null &&
                        (mInput.getPage().displayedId() == taskresult.getTown().getId() || mInput.getPage().displayedId() == 0)) {
                    final String text;
                    // A nonzero DETAIL_ID means an existing item was being shown, so the save
                    // counts as an edit.
                    if (SP.getDef().getLong("DETAIL_ID", 0) != 0) {
                        text = "Thank you! Edit saved.";
                    } else {
                        text = "Thank you! New point saved.";
                    }
                    // post "x saved"
                    MainActivity.getSnackbarHandler().showSnackBar(text, taskresult.getTown().getId());

                    long curVer = SP.getDef().getLong("DETAIL_VERSION", 0);
                    long writtenVer = taskresult.getTown().getVersion();
                    // Example: curVer 0 or 3 with written version 4 both store version 4 and mark
                    // it as last. curVer 2 with written version 4 leaves the preferences and the
                    // page as they are.
                    if (curVer == 0 || curVer == writtenVer - 1) { // no version shown yet, or the one just before the saved one: advance to the saved version

                        SP.getDef().edit().putLong("DETAIL_ID", taskresult.getTown().getId()).
                                putLong("DETAIL_VERSION", taskresult.getTown().getVersion()).
                                putInt("DETAIL_TYPE", DetailTypeEnum.TOWN).
                                putBoolean("DETAIL_ISLASTVERSION", true).apply();

                        if (SP.getDef().getInt("DETAIL_EDIT_STATE", EditState.NOT_EDITING) == EditState.NOT_EDITING.convert()) { // not editing

                            // The overridden version is cleared before reload, so the page shows
                            // the stored latest version.
                            mInput.getPage().setOverriddenVersion(Optional.absent());
                            mInput.getPage().reload();
                        }
                    }

                    // Example: the page showed nothing (id 0) and the saved town has id -5, so map
                    // ordering is reloaded around that town.
                    if (mInput.getPage().displayedId() == 0 && taskresult.getTown().getId() < 0) {
                        // newly-created point
                        EventBus.getDefault().post(new EventReloadMapOrdering(Optional.of(taskresult.getTown().getId()), Optional.of(DetailTypeEnum.TOWN), Optional.absent()));
                    }

                }
                // Posted after every successful save, even when no page is set.
                EventBus.getDefault().post(new EventReloadFeed());
            }
        }

    }

    @NonNull
    @Override
    protected SaveTownTaskResult doInBackground(Void... inputs) {
        final SaveTownTaskInput input = mInput;

        try {
            // Mileage is recomputed only when the coordinates changed; otherwise the town's
            // existing mileages are written unchanged.
            if (input.coordsChanged()) {
                // The calculator is for SELECTED_TRAIL, defaulting to
                // Constants.DEFAULT_SELECTOR_ID. When none is available, the mileage step is
                // skipped.
                Optional<MileageCalculator> mc = MileageCalculator.getInstance(SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID));
                if (mc.isPresent()) {
                    // Both the "late6" and "lone6" integer tags must be present to build the
                    // point; otherwise no mileage is computed.
                    Optional<Integer> late6 = TagUtils.getIntByKey(input.getTown().getTags(), "late6");
                    Optional<Integer> lone6 = TagUtils.getIntByKey(input.getTown().getTags(), "lone6");
                    if (late6.isPresent() && lone6.isPresent()) {
                        // Only the main track is considered, and only the first result is used
                        // below.
                        List<MileageCalculator.MileageCalculatorResult> m = mc.get().computeMileage(new LatLngE6(late6.get(), lone6.get()), MileageCalculator.IncludeTracks.MAIN_TRACK_ONLY);
                        if (m != null && m.get(0) != null) {
                            // Removes every earlier mileage for the same selector id, so after the
                            // add each selector has a single entry from this save.
                            if (input.getTown().getMileagesSize() > 0) { // remove previous mileage for the same selector

                                for (Iterator<Mileage> iterator = input.getTown().getMileagesIterator(); iterator.hasNext(); ) {
                                    final Mileage mi = iterator.next();
                                    if (mi.getSelector_id() == m.get(0).getMileage().getSelector_id()) {

                                        iterator.remove();
                                    }
                                }
                            }
                            // Mutates the input town itself, so the mileage change is part of the
                            // relation written below.
                            input.getTown().addToMileages(m.get(0).getMileage());
                        }
                    }
                }
            }

            final ArrayList<ContentProviderOperation> oplist = new ArrayList<>();
            final RelationWrapper relationWrapper = new RelationWrapper(input.getTown());
            // write only fills oplist; the database changes when the batch is applied.
            final Relation writtenTown = relationWrapper.write(oplist, WriteParams.USER_META_ONLY);
            // A false return from the batch falls through to the failure result below.
            if (Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD)) {
                return new SaveTownTaskResult(writtenTown, writtenTown.getId(), writtenTown.getVersion(), true);
            }
        } catch (OperationApplicationException | RemoteException | ClassNotFoundException e) {

            // Caught exceptions are only printed, then the failure result below is returned.
            e.printStackTrace();
        }
        // Failure carries a null town with the input town's id and version, matching the selector
        // task's failure shape.
        return new SaveTownTaskResult(null, input.getTown().getId(), input.getTown().getVersion(), false);
    }
}
