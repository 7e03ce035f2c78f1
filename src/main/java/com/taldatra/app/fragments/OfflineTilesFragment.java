/*
 * Lists offline map regions in a RecyclerView, fed with a Cursor from OfflineMapRegionsLoader
 * through the SimpleRecyclerViewFragment base. Each loaded cursor goes to an
 * ExpandableOfflineTilesAdapter, with the scroll position saved before the swap and restored after
 * it. The loader restarts when the "SELECTED_TRAIL" preference changes, after a purchase
 * completes, and every 60 seconds while the fragment is resumed. The toolbar's cancel-all item
 * posts an EventBus event, and a purchase event marks the matching downloads rows as purchased
 * before the list reloads.
 */
package com.taldatra.app.fragments;

import android.app.Activity;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.adapters.offlinemaps.ExpandableOfflineTilesAdapter;
import com.taldatra.app.animation.MyFlipInTopXAnimator;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.fragments.dialogs.OfflineMapsInfoDialog;
import com.taldatra.app.intro.IabActivity;
import com.taldatra.app.loaders.OfflineMapRegionsLoader;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Events.EventCancelAllMapDownloads;
import com.taldatra.app.util.Events.EventPurchaseComplete;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class OfflineTilesFragment extends SimpleRecyclerViewFragment<Cursor> {

    // Periodically reload so the space used by offline maps stays current
    private final static int SPACE_USED_REFRESH_INTERVAL_SECONDS = 60;

    /**
     * Re-posts itself after every reload, so the single posting made in onResume keeps a 60-second
     * reload chain going until onPause removes it.
     */
    private final Runnable refreshSpaceUsed = new Runnable() {
        @Override
        public void run() {
            OfflineTilesFragment.this.restartLoader();
            // The delay is 60 * 1000 = 60000 ms.
            MainActivity.sUiHandler.postDelayed(OfflineTilesFragment.this.refreshSpaceUsed,
                    SPACE_USED_REFRESH_INTERVAL_SECONDS * 1000);
        }
    };

    @Override
    public void setListPositionToMatchNewCursor(Cursor data) {
        // Saved before the adapter's cursor changes so resumeScrollState can put the list back
        // afterwards.
        saveScrollState();

        // The adapter is created lazily on the first delivered load.
        if (getListAdapter() == null) {
            setListAdapter(createAdapter());
        }
        // A null or closed cursor empties the adapter instead of being read.
        if (data == null || data.isClosed()) {
            Log.e("e", "Offline Tiles showing empty list");
            ((ExpandableOfflineTilesAdapter)getListAdapter()).setCursor(null);
        } else {
            ((ExpandableOfflineTilesAdapter) getListAdapter()).setCursor(data);

            // The first time the list is shown, clearing the item animator keeps the initial rows
            // from flipping in.
            if (!mListShown) {
                // First open after loading, do not animate
                getRecyclerView().setItemAnimator(null);
                setListShown(true, true, true);
            }
            // The scroll position is restored only when real data was set.
            resumeScrollState();
        }
    }

    @Override
    protected RecyclerView.ItemAnimator getItemAnimator() {
        // With change animations off, rows updated in place after a reload are redrawn without the
        // change animation; the instanceof check guards the cast.
        RecyclerView.ItemAnimator ret = new MyFlipInTopXAnimator(new DecelerateInterpolator(1.0f));
        if (ret instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) ret).setSupportsChangeAnimations(false);
        }
        return ret;
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager(Activity hostActivity) {
        return new LinearLayoutManager(hostActivity);
    }

    @Override
    public int getLoaderId() {
        return Constants.LOADER_SYNC;
    }

    @Override
    public int titleResourceId() {
        return R.string.title_fragment_offline_tiles;
    }

    @Override
    public String getListViewPosIdString() {
        // Keys under which the base class keeps this list's position, top offset and
        // stack-from-end setting.
        return "SYNC_LISTVIEW_POS_ID";
    }

    @Override
    public String getListViewPosTopString() {
        return "SYNC_LISTVIEW_POS_TOP";
    }

    @Override
    public String getListViewStackFromEnd() {
        return "SYNC_LISTVIEW_STACK_FROM_END";
    }

    @Override
    public int layoutResourceId() {
        return R.layout.offline_tiles;
    }

    @Override
    public int menuResourceId() {
        return R.menu.offline_tiles;
    }

    @Override
    public int fragmentLevel() {
        return 1;
    }

    @Override
    public int fragmentNumber() {
        return 5;
    }

    @Override
    public boolean loggedInUsersOnly() {
        return false;
    }

    @Override
    public RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter() {
        // Starts with an empty list; rows arrive later through setCursor.
        return new ExpandableOfflineTilesAdapter(getActivity(), new ArrayList<>(), this);
    }

    @Override
    public void prepareActionBar() {
        if (getView() != null) {
            Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar_legacy);
            if (toolbar != null) {
                // Clearing first keeps repeated calls from stacking duplicate menu items.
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
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Unhandled items return false so other handlers can still process them.
                        boolean event_handled = false;

                        switch (item.getItemId()) {
                            case R.id.action_cancel_all_downloads:
                                // Subscribers to this event do the actual cancelling; this
                                // fragment only announces it.
                                EventBus.getDefault().post(new EventCancelAllMapDownloads());
                                event_handled = true;
                                break;
                        }

                        return event_handled;
                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        ((IabActivity) getActivity()).initializeIab();

        // The footer view serves as the info button that opens the offline-maps dialog.
        View info_icon = view.findViewById(R.id.footer);
        info_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OfflineMapsInfoDialog.showDialog(getActivity());
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only the SELECTED_TRAIL key triggers a reload; all other preference changes are
                // ignored.
                if (key.equals("SELECTED_TRAIL")) {
                    restartLoader();
                }
            }
        };

        prepareActionBar();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first periodic reload comes 60 seconds after resuming, not immediately.
        MainActivity.sUiHandler.postDelayed(refreshSpaceUsed,
                SPACE_USED_REFRESH_INTERVAL_SECONDS * 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing every pending post of the runnable stops the reload chain while the fragment is
        // paused.
        MainActivity.sUiHandler.removeCallbacks(refreshSpaceUsed);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Built on the application context, so the loader holds no reference to the activity.
        return new OfflineMapRegionsLoader(MyApplication.getInstance());
    }

    @Override
    public String searchQuery() {
        // With no search query and keepRow always true, every cursor row is shown.
        return null;
    }

    @Override
    public boolean keepRow(Cursor cursor, String searchquery, int colName, int colDescription,
                           int colDisplayname, int colRecordname, int colK,
                           int colV, int colDataset_type, Set<Integer> tagCollection,
                           int colEventType, Map<Long, Boolean> collapseMap, int colParent) {
        return true;
    }

    @Subscribe(sticky = false)
    public void onEvent(EventPurchaseComplete ev) {
        // Manually set the offline map to be purchased
        SQLiteDatabase db = null;
        // getLocalContentProvider yields the provider object only when it runs in this process;
        // its database is then written directly.
        final MasterProvider masterProvider = (MasterProvider) MyApplication.getInstance()
                    .getContentResolver()
                    .acquireContentProviderClient(Constants.AUTHORITY_MASTER)
                    .getLocalContentProvider();
        db = masterProvider.getDatabase();

        // A non-exclusive transaction lets other connections keep reading while the update runs.
        db.beginTransactionNonExclusive();
        try {
            String sql = "UPDATE downloads SET is_purchased=1 WHERE sku=?";
            // The sku is bound as a parameter, and every downloads row carrying that sku is marked
            // purchased.
            db.execSQL(sql, new Object[]{ev.getSku()});

            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            // If execSQL threw, setTransactionSuccessful was skipped, so ending the transaction
            // rolls the update back.
            db.endTransaction();
        }

        ((IabActivity) getActivity()).getIabHandler().setSkuJustPurchased(ev.getSku());
        // Reloads so the adapter shows the new purchased state.
        restartLoader();
    }

}
