/*
 * Screen for composing a selector from presets in a PresetView, open only to logged-in users.
 * onActivityCreated finds the view, loads the selector presets and fills a static array of
 * photo-metadata preset tags. It then registers two runnables: one paints the window background
 * white when the fragment is entered, and the other clears the preset rows and drops the
 * background when the user leaves.
 */
package com.taldatra.app.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.taldatra.app.R;
import com.taldatra.app.asynctasks.SaveResourcesableTask;
import com.taldatra.app.loaders.Resourcesable;
import com.taldatra.app.util.PreSetTag;
import com.taldatra.app.widgets.preset.PresetView;

public class NewSelectorFragment extends PersistentFragment {
    /**
     * Static, so one array is shared by every instance of this class and is replaced each time
     * onActivityCreated runs.
     */
    protected static PreSetTag[] mPreSetTags;

    private PresetView mPresetView;

    private Resourcesable mResourcesable = null;
    private SaveResourcesableTask mSaveResourcesableTask = null;

    @Override protected void saveState() {
    }

    @Override protected void resumeState() {
    }

    @Override
    public int titleResourceId() {
        return R.string.title_fragment_new_selector;
    }

    @Override
    public int layoutResourceId() {
        return R.layout.new_selector;
    }

    @Override
    public int menuResourceId() {
        return R.menu.new_selector;
    }

    @Override
    public int fragmentLevel() {
        return 2;
    }

    @Override
    public int fragmentNumber() {
        return 18;
    }

    @Override
    public boolean loggedInUsersOnly() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The layout view already exists here because onActivityCreated runs after onCreateView.
        mPresetView = (PresetView) getView().findViewById(R.id.presetView);
        mPresetView.loadSelectorPresets();
        mPresetView.setRowLayoutResource(R.layout.smart_edit_row_program_metadata);

        mPreSetTags = PreSetTag.loadPreSetTagsPhotoMeta();
        addRunAfterFragmentEnteredAlways(new Runnable() {
            @Override
            public void run() {
                getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.White)));
            }
        });
        addRunAfterUserExitAlways(new Runnable() {
            @Override
            public void run() {
                // Rows are cleared before the background is removed, so the next entry starts from
                // an empty preset view.
                reset();
                getActivity().getWindow().setBackgroundDrawable(null);
            }
        });
        // The base class runs only after the view and both runnables are set up.
        super.onActivityCreated(savedInstanceState);
    }

    private void reset() {
        mPresetView.clear();
    }


    public void save() {

    }
}
