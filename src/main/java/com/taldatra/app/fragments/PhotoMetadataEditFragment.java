/*
 * Edits the preset tags of one photo resource, picked by the id stored under "DETAIL_MP" in the
 * default preferences. A ResourcesableLoader supplies the Resourcesable, and onLoadFinished keeps
 * it and loads the matching resource's tags into the PresetView. save() rebuilds that resource
 * from its non-preset tags plus the view's contents, validates it, rejects unchanged data and
 * bumps its version. It then swaps the resource into a copy of the Resourcesable, navigates back
 * and writes the copy on a background task. An EventPhotoMetaEditReload event restarts the loader.
 */
package com.taldatra.app.fragments;

import android.app.LoaderManager;
import android.content.Loader;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.backstack.ScreenTransition;
import com.taldatra.app.asynctasks.SaveResourcesableTask;
import com.taldatra.app.asynctasks.SaveResourcesableTaskInput;
import com.taldatra.app.fragments.dialogs.PhotoMetadataDialog;
import com.taldatra.app.loaders.Resourcesable;
import com.taldatra.app.loaders.ResourcesableLoader;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventPhotoMetaEditReload;
import com.taldatra.app.util.Keyboard;
import com.taldatra.app.util.PreSetTag;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.Validator;
import com.taldatra.app.widgets.preset.PresetView;
import com.taldatra.hamp.error.HAMPErrorCode;
import com.taldatra.hamp.error.HAMPUserException;
import com.taldatra.hamp.type.Resource;
import com.taldatra.hamp.type.Tag;

import java.util.Iterator;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PhotoMetadataEditFragment extends PersistentFragment implements LoaderManager.LoaderCallbacks<Resourcesable> {
    /**
     * Static, so one array is shared by every instance of this class; it is separate from
     * NewSelectorFragment's field of the same name. save() reads it to tell preset tags from other
     * tags.
     */
    protected static PreSetTag[] mPreSetTags;

    private PresetView mPresetView;

    /**
     * Stays null until the first load finishes; save() does nothing while it is null.
     */
    private Resourcesable mResourcesable = null;
    private SaveResourcesableTask mSaveResourcesableTask = null;


    @Override
    protected void saveState() {
    }

    @Override
    protected void resumeState() {
    }

    @Override
    public int titleResourceId() {
        return R.string.title_fragment_photo_metadata;
    }

    @Override
    public int layoutResourceId() {
        return R.layout.photo_metadata_edit;
    }

    @Override
    public int menuResourceId() {
        return R.menu.photo_metadata_edit;
    }

    @Override
    public int fragmentLevel() {
        return 2;
    }

    @Override
    public int fragmentNumber() {
        return 17;
    }

    @Override
    public boolean loggedInUsersOnly() {
        return true;
    }

    @Override
    public void prepareActionBar() {
        if (getView() != null) {
            Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar_legacy);
            if (toolbar != null) {
                toolbar.getMenu().clear();
                toolbar.inflateMenu(menuResourceId());

                toolbar.setTitle(titleResourceId());
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                });
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        mPresetView = (PresetView) getView().findViewById(R.id.presetView);
        mPresetView.loadPhotoMetaPresets();
        mPresetView.setRowLayoutResource(R.layout.smart_edit_row_program_metadata);

        mPreSetTags = PreSetTag.loadPreSetTagsPhotoMeta();

        // forceLoad starts a fresh load right away, even when initLoader reuses an existing
        // loader.
        getLoaderManager().initLoader(Constants.LOADER_DETAIL_PHOTO_METADATA, null, this).forceLoad();

        addRunAfterFragmentEnteredAlways(new Runnable() {
            @Override
            public void run() {
                getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.White)));
            }
        });
        addRunAfterUserExitAlways(new Runnable() {
            @Override
            public void run() {
                // Rows are cleared before the background is removed, so the next visit starts from
                // an empty preset view.
                reset();
                getActivity().getWindow().setBackgroundDrawable(null);
            }
        });
        prepareActionBar();
        super.onActivityCreated(savedInstanceState);
    }

    private void reset() {
        mPresetView.clear();
    }

    @Override
    public Loader<Resourcesable> onCreateLoader(int id, Bundle args) {
        return new ResourcesableLoader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onLoadFinished(Loader<Resourcesable> loader, Resourcesable resourcesable) {
        mResourcesable = resourcesable;
        // Without a stored id, the default 0 is the id matched against.
        long res_id = SP.getDef().getLong("DETAIL_MP", 0L);

        if (resourcesable != null) {
            Set<Resource> resourceList = resourcesable.getResources();

            if (resourceList != null) {
                // Every resource whose id matches loads its tags; with no match the preset view is
                // left as it was.
                for (Resource res : resourceList) {
                    if (res.getId() == res_id) {
                        mPresetView.setRowLayoutResource(R.layout.smart_edit_row_program_metadata);
                        // The edit mode is set before the rows load.
                        mPresetView.setEditMode(EditState.EDITING_OBJECT);
                        mPresetView.loadRows(res.getTags());
                    }
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Resourcesable> loader) {
    }

    public void save() {
        // Nothing happens until a load has delivered a Resourcesable with a resource set.
        if (mResourcesable != null && mResourcesable.getResources() != null) {
            long res_id = SP.getDef().getLong("DETAIL_MP", 0L);

            try {
                Resource resourceExisting = null;
                Resource resourceToSave = null;
                for (Resource res : mResourcesable.getResources()) {
                    if (res.getId() == res_id) {

                        // Two copies are made: resourceExisting stays untouched as the baseline
                        // for the no-change check, and resourceToSave is modified. The loaded data
                        // itself is never altered.
                        resourceExisting = res.deepCopy();
                        resourceToSave = res.deepCopy();
                        break;
                    }
                }

                // Null when no resource has the stored id; in that case nothing is saved and the
                // screen does not navigate.
                if (resourceToSave != null) {
                    // Drop tags covered by presets; the preset view supplies their current values
                    Iterator<Tag> tagIterator = resourceToSave.getTagsIterator();
                    while (tagIterator.hasNext()) {
                        Tag tag = tagIterator.next();
                        boolean presetable = false;
                        // A tag is dropped when its key equals the key of any preset tag. Tags
                        // with other keys survive and are saved together with the view's contents.
                        for (PreSetTag pt : mPreSetTags) {
                            if (pt.getKey().equals(tag.getK())) {
                                presetable = true;
                                break;
                            }
                        }

                        if (presetable) {
                            // Removing through the iterator is what allows deletion during
                            // iteration without a ConcurrentModificationException on standard
                            // collections.
                            tagIterator.remove();
                        }
                    }

                    for (Tag tag : mPresetView.getContents()) {
                        resourceToSave.addToTags(tag);
                    }

                    // Validation failures reach the HAMPUserException or IllegalArgumentException
                    // catch blocks below.
                    Validator.validateResource(resourceToSave);

                    if (Validator.resourcesEqual(resourceExisting, resourceToSave)) {
                        // An edit that changes nothing skips the write; the catch block below
                        // turns it into a plain return to the previous screen.
                        throw new HAMPUserException(HAMPErrorCode.PUT_WITH_NO_CHANGE);
                    }

                    // The version rises only for a real change; for example, version 3 is saved as
                    // 4.
                    resourceToSave.setVersion(resourceToSave.getVersion() + 1);

                    // The copy is edited so mResourcesable keeps the state as it was loaded.
                    Resourcesable resourcesableToSave = mResourcesable.deepCopy();
                    Iterator<Resource> it = resourcesableToSave.getResources().iterator();
                    // The do-while calls next() before any hasNext() check, so it relies on the
                    // copied set holding at least one resource, as the original did when the match
                    // was found.
                    do {
                        Resource res = it.next();
                        if (res.getId() == res_id) {
                            it.remove();
                            break;
                        }
                    } while (it.hasNext());

                    // The old entry with this id was removed first, so the set ends up with only
                    // the new version.
                    resourcesableToSave.addToResources(resourceToSave);

                    Keyboard.close(getActivity());

                    MainActivity ma = (MainActivity) getActivity();
                    ScreenTransition st = ScreenTransition.builder().type(ScreenTransition.Type.BACK).build();
                    // showFragment returns the fragment now on screen; the metadata dialog is
                    // reopened only when that fragment is a DetailPhotoFragment.
                    IfBaseFragment f = ma.showFragment(st);

                    if (f != null && f instanceof DetailPhotoFragment) {
                        PhotoMetadataDialog.showDialog((MainActivity)getActivity(),
                                (DetailPhotoFragment) f, true);
                    }

                    // Navigation happens before the write starts. The input goes through the
                    // constructor, which is why the executor receives an empty parameter array.
                    SaveResourcesableTaskInput input = new SaveResourcesableTaskInput(resourcesableToSave, res_id);
                    mSaveResourcesableTask = new SaveResourcesableTask(input);

                    // The write runs on the USERINPUT_DB_WRITER thread group, off the UI thread.
                    mSaveResourcesableTask.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.USERINPUT_DB_WRITER,
                            new SaveResourcesableTaskInput[]{});
                }
            } catch (HAMPUserException e) {
                // An unchanged edit leaves the screen exactly like a successful save, just without
                // writing anything.
                if (e.getErrorCode() == HAMPErrorCode.PUT_WITH_NO_CHANGE) {
                    Keyboard.close(getActivity());
                    MainActivity ma = (MainActivity) getActivity();
                    ScreenTransition st = ScreenTransition.builder().type(ScreenTransition.Type.BACK).build();
                    IfBaseFragment f = ma.showFragment(st);

                    if (f != null && f instanceof DetailPhotoFragment) {
                        PhotoMetadataDialog.showDialog((MainActivity)getActivity(),
                                (DetailPhotoFragment) f, true);
                    }
                } else {
                    // Any other user error is shown as an alert crouton with the exception's text.
                    EventBus.getDefault().post(new EventCrouton(e.toString(), de.keyboardsurfer.android.widget.crouton.Style.ALERT));
                }
            } catch (IllegalArgumentException e) {
                // Validation messages stay on screen for 5000 ms.
                EventBus.getDefault().post(new EventCrouton(e.getMessage(),
                        de.keyboardsurfer.android.widget.crouton.Style.ALERT, 5000));
            }
        }
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventPhotoMetaEditReload ev) {
        if (getLoaderManager() != null) {
            // restartLoader discards the current loader and loads again, so edits saved elsewhere
            // become visible.
            getLoaderManager().restartLoader(Constants.LOADER_DETAIL_PHOTO_METADATA, null, this);
        }
    }
}
