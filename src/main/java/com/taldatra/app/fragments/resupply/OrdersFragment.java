/*
 * Lists rows from OrdersLoader through OrdersAdapter in a linear recycler list under a toolbar
 * with a back arrow and a refresh action. The refresh action and a daily check in
 * onActivityCreated both start InventoryDownloaderService with type 0. The letsgo and plus buttons
 * store a random RESUPPLY_ORDER_ID and reset RESUPPLY_ORDER_ACTIVE_PAGE to 0 in the default
 * preferences, then post an EventShowFragment with number 19. ResupplyCartFragment restarts its
 * loader when that id key changes, and both fragments restart on EventReloadCart. The buy client,
 * payment token and checkout accessors keep no state here; they forward to the MyApplication
 * singleton, so every user of it sees the same values.
 */
package com.taldatra.app.fragments.resupply;

import android.app.Activity;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.adapters.BaseRecyclerCursorAdapter;
import com.taldatra.app.fragments.SimpleRecyclerViewFragment;
import com.taldatra.app.fragments.dialogs.ResupplyInfoDialog;
import com.taldatra.app.fragments.resupply.adapters.OrdersAdapter;
import com.taldatra.app.fragments.resupply.loaders.OrdersLoader;
import com.taldatra.app.services.shopping.InventoryDownloaderService;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Events.EventReloadCart;
import com.taldatra.app.util.Events.EventShowFragment;
import com.taldatra.app.util.SP;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.PaymentToken;

import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrdersFragment extends SimpleRecyclerViewFragment<Cursor> {

	private boolean isFetching = false;

	@Override
	public int titleResourceId() {
		return R.string.title_fragment_orders;
	}

	@Override
	public int layoutResourceId() {
		return R.layout.orders;
	}

	@Override
	public int menuResourceId() {
		return R.menu.resupply;
	}

	@Override
	public int fragmentLevel() {
		return 1;
	}

	@Override
	public int fragmentNumber() {
		return 7;
	}

	/**
	 * Returns early when either the view or the toolbar_legacy view is missing, leaving the
	 * toolbar untouched; it is called from onActivityCreated, after onCreateView has built the
	 * view.
	 */
	@Override
	public void prepareActionBar() {
		if (getView() == null) {
			return;
		}
		Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar_legacy);
		if (toolbar == null) {
			return;
		}
		// Clearing first keeps a repeated call from adding the menu items a second time.
		toolbar.getMenu().clear();
		toolbar.inflateMenu(menuResourceId());
		toolbar.setTitle(titleResourceId());
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The navigation arrow acts like the system back key for the hosting activity.
				getActivity().onBackPressed();
			}
		});
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Only the refresh item is consumed; any other id returns false and is reported as
				// unhandled.
				boolean retValue = false;
				int action = item.getItemId();

				if (action == R.id.action_refresh_inventory) {
					retValue = true;
					// This is the same request with type 0 as the daily check. It is started on
					// the application context, so it does not depend on this fragment's activity.
					Intent intentService = new Intent(MyApplication.getInstance(), InventoryDownloaderService.class);
					intentService.putExtra("type", 0);
					MyApplication.getInstance().startService(intentService);
				}
				return retValue;
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater,container, savedInstanceState);

		View letsGoButton = root.findViewById(R.id.letsgo);
		letsGoButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				// Each key is written through its own editor and apply. ResupplyCartFragment
				// restarts its loader whenever RESUPPLY_ORDER_ID changes.
				SP.getDef().edit().putLong("RESUPPLY_ORDER_ID", new Random().nextLong()).apply();
				SP.getDef().edit().putInt("RESUPPLY_ORDER_ACTIVE_PAGE", 0).apply();
				// Posted after both values are written; apply updates the in-memory preferences at
				// once, so readers of the preferences see the new id.
				EventBus.getDefault().post(new EventShowFragment(EventShowFragment.Type.REGULAR,
						19,
						Optional.absent(),
						Optional.absent(),
						null,
						Optional.absent()));
			}
		});

		View plusFabButton = root.findViewById(R.id.plusFab);
		plusFabButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				// Same effect as the letsgo button, but both values go through one editor and are
				// applied together.
				SP.getDef().edit().putLong("RESUPPLY_ORDER_ID", new Random().nextLong()).putInt("RESUPPLY_ORDER_ACTIVE_PAGE", 0).apply();
				EventBus.getDefault().post(new EventShowFragment(EventShowFragment.Type.REGULAR,
						19,
						Optional.absent(),
						Optional.absent(),
						null,
						Optional.absent()));
			}
		});

		// The view with id footer is the trigger for the info dialog.
		View info_icon = root.findViewById(R.id.footer);
		info_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ResupplyInfoDialog.showDialog(getActivity());

			}
		});

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		prepareActionBar();
		super.onActivityCreated(savedInstanceState);
		// A missing timestamp reads as 0, so on a first run the difference is the whole current
		// epoch time and the download starts. For example, a time stored 90,000,000 ms ago passes
		// the check, while one stored 80,000,000 ms ago does not.
		long downloaded = SP.getDef().getLong("LAST_SUCCESSFULL_INVENTORY_DOWNLOAD", 0);
		// refresh the inventory when the last successful download is a day old or older
		if (System.currentTimeMillis() - downloaded >= 86400000L) {
			Intent intentService = new Intent(MyApplication.getInstance(), InventoryDownloaderService.class);
			intentService.putExtra("type", 0);
			MyApplication.getInstance().startService(intentService);
		}
	}

	/**
	 * Every filter argument is ignored and the answer is false for every row.
	 */
	@Override
	public boolean keepRow(Cursor c, String searchquery, int colName,
						   int colDescription, int colDisplayname, int colRecordname,
						   int colK, int colV, int colDataset_type, Set<Integer> tagCollection,
						   int colEventType, Map<Long,Boolean> collapseMap, int colParent) {
		return false;
	}

	@Override
	public boolean loggedInUsersOnly() {
		return false;
	}

    /**
     * Static, so code holding no fragment instance can still reach the application's buy client.
     */
    public static BuyClient getBuyClient() {
        return MyApplication.getInstance().getBuyClient();
    }

    /**
     * Payment token and checkout live on the MyApplication singleton, not in this fragment.
     */
    public void setPaymentToken(PaymentToken paymentToken) {
        MyApplication.getInstance().setPaymentToken(paymentToken);
    }

    public Checkout getCheckout() {
        return MyApplication.getInstance().getCheckout();
    }

    public void setCheckout(Checkout checkout) {
        MyApplication.getInstance().setCheckout(checkout);
    }

	@Override
	public void onResume() {
		super.onResume();
		if (!isFetching) {
			isFetching = true;
		}
	}

    /**
     * OrdersAdapter receives this fragment as well as the activity.
     */
    @Override
    public BaseRecyclerCursorAdapter createAdapter() {
        return new OrdersAdapter(getActivity(), this);
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager(Activity act) {
        return new LinearLayoutManager(act);
    }

    /**
     * The id and args are ignored; each call builds a new OrdersLoader.
     */
    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new OrdersLoader();
	}

    /**
     * Nothing is saved here, and resumeState below is empty as well.
     */
    @Override
    protected void saveState() {
    }

    /**
     * These three strings use the ORDERS_ prefix, where the cart and collection fragments use
     * CART_ and COLLECTIONS_, so each list's values stay apart.
     */
    @Override
    public String getListViewPosIdString(){
        return "ORDERS_LISTVIEW_POS_ID";
    }

    @Override
    public String getListViewPosTopString(){
        return "ORDERS_LISTVIEW_POS_TOP";
    }

    @Override
    public String getListViewStackFromEnd(){
        return "ORDERS_LISTVIEW_STACK_FROM_END";
    }

    @Override
	protected void resumeState() {
	}

	@Override
	public String searchQuery() {
		return null;
	}

	@Override
	public int getLoaderId() {
		return Constants.LOADER_ORDERS;
	}

	/**
	 * Runs on the main thread because it restarts the loader. Being non-sticky, it receives only
	 * events posted while this fragment is registered.
	 */
	@Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
	public void onEvent(EventReloadCart ev) {
		restartLoader();
	}

}
