/*
 * Lists rows from CollectionsLoader through CollectionListAdapter in a linear recycler list,
 * keeping every row. The loader is restarted when an EventReloadCollections is posted, or when the
 * preference listener sees the RESUPPLY_COLLECTION_ID key change. Title and menu resource ids are
 * 0, and no state is saved or restored here.
 */
package com.taldatra.app.fragments.resupply;

import android.app.Activity;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldatra.app.R;
import com.taldatra.app.fragments.SimpleRecyclerViewFragment;
import com.taldatra.app.fragments.resupply.adapters.CollectionListAdapter;
import com.taldatra.app.fragments.resupply.loaders.CollectionsLoader;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Events.EventReloadCollections;

import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ResupplyCollectionsFragment extends SimpleRecyclerViewFragment<Cursor> {

	@Override
	public int titleResourceId() {
		return 0;
	}

	@Override
	public int layoutResourceId() {
		return R.layout.resupply_collections;
	}

	@Override
	public int menuResourceId() {
		return 0;
	}

	@Override
	public int fragmentLevel() {
		return 1;
	}

	@Override
	public int fragmentNumber() {
		return 987;
	}

	/**
	 * Adds nothing to the base view creation; the preference listener is set in onViewCreated
	 * instead.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater,container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Set after super.onViewCreated returns, replacing whatever the base class field held.
		// Only RESUPPLY_COLLECTION_ID triggers a restart, and every other key is ignored.
		mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, @NonNull String key) {

				if (key.equals("RESUPPLY_COLLECTION_ID")) {
					restartLoader();
				}
			}
		};
	}

	@Override
	protected void saveState() {

	}

	@Override
	protected void resumeState() {

	}

	@Override
	public boolean loggedInUsersOnly() {
		return false;
	}

    @Override
    public RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter() {
		return new CollectionListAdapter(getActivity(), this);
    }

	@Override
	public RecyclerView.LayoutManager createLayoutManager(Activity act) {
		return new LinearLayoutManager(act);
	}

	/**
	 * Every filter argument is ignored and every row is kept.
	 */
	@Override
	public boolean keepRow(Cursor c, String searchquery, int colName,
						   int colDescription, int colDisplayname, int colRecordname,
						   int colK, int colV, int colDataset_type, Set<Integer> tagCollection,
						   int colEventType, Map<Long,Boolean> collapseMap, int colParent) {

		return true;
	}

	@Override
	public String searchQuery() {
		return null;
	}

	@Override
	public int getLoaderId() {
		return Constants.LOADER_RESUPPLY_COLLECTIONS;
	}

	/**
	 * The id and args are ignored; each call returns a new CollectionsLoader.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CollectionsLoader();
	}

    /**
     * The COLLECTIONS_ prefix keeps these three strings apart from the ORDERS_ and CART_ strings
     * of the other fragments.
     */
    @Override
    public String getListViewPosIdString(){
        return "COLLECTIONS_LISTVIEW_POS_ID";
    }

    @Override
    public String getListViewPosTopString(){
        return "COLLECTIONS_LISTVIEW_POS_TOP";
    }

    @Override
    public String getListViewStackFromEnd(){
        return "COLLECTIONS_LISTVIEW_STACK_FROM_END";
    }

	/**
	 * Non-sticky main-thread subscriber, so the restart runs on the UI thread and only for events
	 * posted while this fragment is registered.
	 */
	@Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
	public void onEvent(EventReloadCollections ev) {
		restartLoader();
	}

}
