/*
 * Shows resupply products in a two-column grid fed by a cursor loader, relying on the base
 * recycler-view fragment for the list plumbing. A shared-preferences listener built in
 * onCreateView reacts when the selected collection changes: it hides the list and forces the
 * existing products loader to run again. An EventReloadProducts event, delivered on the main
 * thread, restarts the loader instead. Every cursor row is kept, and no list state is saved or
 * restored here.
 */
package com.taldatra.app.fragments.resupply;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldatra.app.R;
import com.taldatra.app.fragments.SimpleRecyclerViewFragment;
import com.taldatra.app.fragments.resupply.adapters.ProductListAdapter;
import com.taldatra.app.fragments.resupply.loaders.ProductsLoader;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Events.EventReloadProducts;

import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ResupplyProductListFragment extends SimpleRecyclerViewFragment<Cursor> {

    public ResupplyProductListFragment() {
    }

    @Override
    public int titleResourceId() {
        return 0;
    }

    @Override
    public int layoutResourceId() {
        return R.layout.resupply_product_list;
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
        return 0;
    }
    @Override
    public boolean loggedInUsersOnly() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Stored in the inherited mSPListener field; changes to any key other than
        // RESUPPLY_COLLECTION_ID are ignored.
        this.mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, @NonNull String key) {
                if (key.equals("RESUPPLY_COLLECTION_ID")) {
                    // Hides the list first, so products of the previously selected collection are
                    // not left on screen while the new cursor loads.
                    ResupplyProductListFragment.this.setListShown(false, false, false);

                    // Reload the products for the newly selected collection
                    LoaderManager lm = ResupplyProductListFragment.this.getLoaderManager();
                    if (lm != null) {
                        // forceLoad reruns the loader already registered under getLoaderId(); if
                        // no loader exists yet, nothing is reloaded and the list stays hidden.
                        final Loader loader = lm.getLoader(getLoaderId());
                        if (loader != null) {
                            loader.forceLoad();
                        }
                    }
                }
            }
        };

        return view;
    }

    @Override
    protected void saveState() {}

    @Override
    protected void resumeState() {}

    @Override
    public String searchQuery() {
        return null;
    }

    /**
     * Returns true for every row and ignores the search arguments, so the grid shows exactly what
     * ProductsLoader returns.
     */
    @Override
    public boolean keepRow(Cursor cursor, String searchquery, int colName, int colDescription, int colDisplayname, int colRecordname, int colK, int colV, int colDataset_type, Set<Integer> tagCollection, int colEventType, Map<Long, Boolean> collapseMap, int colParent) {
        return true;
    }

    @Override
    public RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter() {
        return new ProductListAdapter(getActivity(), this);
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager(Activity activity) {
        // Two cards per row.
        return new GridLayoutManager(activity, 2);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored, so every loader this fragment is asked to create is a
        // ProductsLoader.
        return new ProductsLoader();
    }

    @Override
    public int getLoaderId() {
        return Constants.LOADER_RESUPPLY_PRODUCTS;
    }

    /**
     * These keys name where the list position is stored. The PRODUCTS_ prefix keeps them apart
     * from the SHIPPING_ keys used by the shipping list.
     */
    @Override
    public String getListViewPosIdString() {
        return "PRODUCTS_LISTVIEW_POS_ID";
    }

    @Override
    public String getListViewPosTopString() {
        return "PRODUCTS_LISTVIEW_POS_TOP";
    }

    @Override
    public String getListViewStackFromEnd() {
        return "PRODUCTS_LISTVIEW_STACK_FROM_END";
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventReloadProducts ev) {
        this.restartLoader();
    }

}
