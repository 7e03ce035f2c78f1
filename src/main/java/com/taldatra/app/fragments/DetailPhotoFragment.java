/*
 * Shows one object's photos full screen, in a pager, starting at a chosen photo. Loader 19 reads
 * the object through this fragment's callbacks and records its id and version. When either
 * changes, or no photo loader exists, it restarts loader 6 through mPhotoLoaderCallbacks. Loader 6
 * feeds the pager's cursor. The photo on screen is mirrored to DETAIL_MP on every page change and
 * again on exit, so other screens open at the same photo. A save of this object elsewhere reloads
 * the object and so the photos.
 */
package com.taldatra.app.fragments;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.FragmentSwitchingActivity;
import com.taldatra.app.activity.backstack.ScreenTransition;
import com.taldatra.app.adapters.PhotoPagerCursorAdapter;
import com.taldatra.app.fragments.dialogs.PhotoMetadataDialog;
import com.taldatra.app.loaders.FullPhotoLoader;
import com.taldatra.app.loaders.Resourcesable;
import com.taldatra.app.loaders.ResourcesableLoader;
import com.taldatra.app.util.Events.EventSaveResourcesableSucceeded;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.Utils;
import com.taldatra.app.widgets.CustomViewPager;
import com.taldatra.hamp.type.Resource;
import com.taldatra.hamp.type.Tag;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Full-screen photos of the object under DETAIL_ID / DETAIL_TYPE (fragment 13), paged and
 * zoomable, starting at the photo under DETAIL_MP. Loader 19 reads the object at its latest
 * version (its id, version and the photos' tags); loader 6 then reads that version's photos for
 * the pager. The toolbar rotates and deletes the shown photo through MainActivity; its details
 * open in PhotoMetadataDialog.
 */
public class DetailPhotoFragment extends DelayedEventFragment<Resourcesable> {

    private static final int LOADER_RESOURCESABLE = 19;
    private static final int LOADER_PHOTOS = 6;

    /** Read by TouchableRelativeLayout, which leaves the screen on an upward fling at scale 1. */
    public CustomViewPager mCustomViewPager;

    private PhotoPagerCursorAdapter mAdapter;
    private Resourcesable mResourcesable = null;
    /**
     * These hold the id and version loader 6 was created for, and stay 0 until the object loads.
     * Comparing them with each new object tells whether loader 6 must be rebuilt.
     */
    private long mTargetId = 0;
    private long mTargetVersion = 0;

    @Override
    public int titleResourceId() {
        return R.string.title_fragment_detail_photo;
    }

    @Override
    public int layoutResourceId() {
        return R.layout.detail_photo;
    }

    @Override
    public int menuResourceId() {
        return R.menu.detail_photo;
    }

    /**
     * One level above the map, so that the photo's metadata editor (level 2) stacks on top of it
     * and comes back here.
     */
    @Override
    public int fragmentLevel() {
        return 1;
    }

    @Override
    public int fragmentNumber() {
        return 13;
    }

    @Override
    public boolean loggedInUsersOnly() {
        return false;
    }

    @Override
    public int backgroundColor() {
        return R.color.Black;
    }

    @Override
    protected void saveState() {
    }

    @Override
    protected void resumeState() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        mCustomViewPager = (CustomViewPager) getView().findViewById(R.id.photo_view_pager);
        // The adapter starts with no cursor; loader 6 supplies one later.
        mAdapter = new PhotoPagerCursorAdapter(mCustomViewPager, null, true, null);
        mCustomViewPager.setAdapter(mAdapter);
        mCustomViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Kept so that the map's photo pager, the metadata editor and a later visit
                // show this photo.
                SP.getDef().edit().putLong("DETAIL_MP", mAdapter.getResourceIdForPagerPosition(position)).apply();
            }
        });

        getView().findViewById(R.id.photo_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the object has loaded do nothing, since the dialog reads the photo's
                // tags from it.
                if (mResourcesable != null) {
                    PhotoMetadataDialog.showDialog(getActivity(), DetailPhotoFragment.this, Utils.isUserLoggedIn());
                }
            }
        });

        prepareActionBar();
        // Results from this loader are handed on later through onLoadFinishedAfterDrawerClose, so
        // the views set up above are ready by then.
        getLoaderManager().initLoader(LOADER_RESOURCESABLE, null, this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // The photo loader goes with the view. On the next view, loader 6 is missing, and that
        // alone makes the object's result restart it even when the id and version are unchanged.
        getLoaderManager().destroyLoader(LOADER_PHOTOS);
        if (mAdapter != null) {
            mAdapter.setCursor(null);
        }
        super.onDestroyView();
    }

    @Override
    public Loader<Resourcesable> onCreateLoader(int id, Bundle args) {
        // Only loader 19 uses this fragment as its callbacks; loader 6 is created in
        // mPhotoLoaderCallbacks.
        return new ResourcesableLoader(getActivity());
    }

    @Override
    protected void onLoadFinishedAfterDrawerClose(Loader<Resourcesable> loader, Resourcesable resourcesable) {
        // A missing object leaves the pager empty.
        if (resourcesable == null || resourcesable.getWrappedObject() == null) {
            mResourcesable = null;
            mAdapter.setCursor(null);
            return;
        }
        mResourcesable = resourcesable;
        // For example, the same id with the version going from 4 to 5 counts as changed.
        final boolean changed = resourcesable.getId() != mTargetId || resourcesable.getVersion() != mTargetVersion;
        mTargetId = resourcesable.getId();
        mTargetVersion = resourcesable.getVersion();
        // The photo loader is bound to one version, so a new version needs a new loader.
        if (changed || getLoaderManager().getLoader(LOADER_PHOTOS) == null) {
            // restartLoader builds a new FullPhotoLoader that reads the target id and version just
            // stored.
            getLoaderManager().restartLoader(LOADER_PHOTOS, null, mPhotoLoaderCallbacks);
        }
    }

    @Override
    public void onLoaderReset(Loader<Resourcesable> loader) {
        // The pager keeps its cursor, but the details button and the tag list stop working until
        // the object loads again.
        mResourcesable = null;
    }

    private final LoaderManager.LoaderCallbacks<Cursor> mPhotoLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The id and version are read once, at creation, so a later change needs restartLoader
            // rather than a reload of this loader.
            return new FullPhotoLoader(getActivity(), mTargetId, mTargetVersion);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if (mAdapter == null) {
                return;
            }
            mAdapter.setCursor(cursor);
            // Opens at the photo chosen before, or at the first one when it is gone.
            final Optional<Integer> pos = mAdapter.getPagerPositionForResourceId(SP.getDef().getLong("DETAIL_MP", 0L));
            // Passing false jumps straight to the page, without a scroll animation.
            mCustomViewPager.setCurrentItem(pos.isPresent() ? pos.get() : 0, false);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (mAdapter != null) {
                mAdapter.setCursor(null);
            }
        }
    };

    /** Id of the point, town or track whose photos are shown. */
    public long getTargetId() {
        // Before the object has loaded, the id comes from the preference the caller set.
        return mResourcesable != null ? mTargetId : SP.getDef().getLong("DETAIL_ID", 0L);
    }

    /** Id of the photo on screen. */
    public long getResourceId() {
        if (mAdapter != null && mAdapter.getCount() > 0) {
            // With an empty pager, the stored photo id is returned instead.
            return mAdapter.getResourceIdForPagerPosition(mCustomViewPager.getCurrentItem());
        }
        return SP.getDef().getLong("DETAIL_MP", 0L);
    }

    /**
     * The tags of the photo on screen, at the shown version; empty before the object has loaded.
     */
    public List<Tag> getActiveResourceTagList() {
        final List<Tag> tags = new ArrayList<>();
        if (mResourcesable != null) {
            final long resourceId = getResourceId();
            for (Resource res : mResourcesable.getResources()) {
                // Only resources whose id matches the shown photo add their tags. Photos without
                // tags add nothing.
                if (res.getId() == resourceId && res.getTags() != null) {
                    tags.addAll(res.getTags());
                }
            }
        }
        return tags;
    }

    /**
     * Rotating, deleting or editing a photo writes a new version of its object; reading the
     * object again brings the pager to that version.
     */
    public void resetVersionToLatest() {
        if (getActivity() != null) {
            // restartLoader is used because initLoader would keep the existing loader and its old
            // result. Nothing is done once the fragment has left its activity.
            getLoaderManager().restartLoader(LOADER_RESOURCESABLE, null, this);
        }
    }

    /**
     * Leaves for the screen underneath (the map), which shows the same photo in its pager.
     */
    public void exit() {
        // The shown photo is saved before leaving, so the map's pager opens at it.
        SP.getDef().edit().putLong("DETAIL_MP", getResourceId()).apply();
        ((FragmentSwitchingActivity) getActivity()).showFragment(
                ScreenTransition.builder().type(ScreenTransition.Type.BACK).build());
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventSaveResourcesableSucceeded ev) {
        // Saves of other objects are ignored.
        if (ev.getObject_id() == getTargetId()) {
            resetVersionToLatest();
        }
    }
}
