/*
 * The active step lives only in shared preferences. Every move goes through showPage, which writes
 * the page number, and the preference listener then moves the pager, so swipes, step events and
 * outside writes all take the same path. Step choices arrive as EventBus events on the main
 * thread; each onEvent overload either updates mOrder or stores an id for a later step, and may
 * then move on. A change of RESUPPLY_ORDER_ID rebuilds mOrder from its unsubmittedOrders row
 * through openOrder.
 */
package com.taldatra.app.fragments.resupply;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.fragments.BaseFragment;
import com.taldatra.app.fragments.resupply.adapters.ResupplyOrderFragmentPagerAdapter;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Events.EventAddVariantToCart;
import com.taldatra.app.util.Events.EventCollectionClicked;
import com.taldatra.app.util.Events.EventEtaDatePicked;
import com.taldatra.app.util.Events.EventProductClicked;
import com.taldatra.app.util.Events.EventShippingIdClicked;
import com.taldatra.app.util.Events.EventShippingLoaded;
import com.taldatra.app.util.SP;
import com.shopify.buy.model.Address;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Screen 19, the resupply order wizard: a pager over the order steps of
 * ResupplyOrderFragmentPagerAdapter. The step shown is RESUPPLY_ORDER_ACTIVE_PAGE, which the back
 * key (DrawerActivity), the orders list and a swipe all write; picking something in a step moves on
 * to the next one. What the steps pick is recorded in the ResupplyOrder of RESUPPLY_ORDER_ID.
 */
public class ResupplyOrderFragment extends BaseFragment {

    /**
     * Page 0 is the first step and the default whenever no page has been stored; these constants
     * name the pages that events move on to.
     */
    private static final int PAGE_SHIPPING = 1;
    private static final int PAGE_COLLECTIONS = 2;
    private static final int PAGE_PRODUCTS = 3;
    private static final int PAGE_PRODUCT_DETAILS = 4;

    private ViewPager mPager;
    /**
     * Replaced by every openOrder call; the event handlers write into whichever instance is
     * current.
     */
    private ResupplyOrder mOrder;

    @Override
    public int layoutResourceId() {
        return R.layout.resupply_order;
    }

    @Override
    public int menuResourceId() {
        return 0;
    }

    @Override
    public int titleResourceId() {
        return R.string.title_fragment_orders;
    }

    @Override
    public int fragmentLevel() {
        // One above the orders list (7), so that back returns there.
        return 2;
    }

    @Override
    public int fragmentNumber() {
        return 19;
    }

    @Override
    public boolean loggedInUsersOnly() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        mPager = (ViewPager) root.findViewById(R.id.resupply_pager);
        // The steps are children of this screen, which stays in place (hidden) between orders.
        mPager.setAdapter(new ResupplyOrderFragmentPagerAdapter(getChildFragmentManager()));
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A swipe is recorded, so that back steps down from the page the user is on.
                showPage(position);
            }
        });

        // Reacts to the two keys that drive this screen: a page write scrolls the pager with
        // animation, and an order id write reopens the order from the database.
        mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, @NonNull String key) {
                if (key.equals("RESUPPLY_ORDER_ACTIVE_PAGE")) {
                    mPager.setCurrentItem(SP.getDef().getInt("RESUPPLY_ORDER_ACTIVE_PAGE", 0), true);
                } else if (key.equals("RESUPPLY_ORDER_ID")) {
                    openOrder();
                }
            }
        };
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // openOrder runs before this fragment registers for events, so no onEvent can reach a null
        // mOrder.
        openOrder();
        // Jumps without animation to the stored step, so a recreated screen starts where the user
        // left it.
        mPager.setCurrentItem(SP.getDef().getInt("RESUPPLY_ORDER_ACTIVE_PAGE", 0), false);
        super.onActivityCreated(savedInstanceState);
        // The guard prevents a second registration, which EventBus rejects with an exception, if
        // this callback runs again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Shown again for another order: the orders list may have written the same page number,
        // which tells no listener.
        if (!hidden && mPager != null) {
            mPager.setCurrentItem(SP.getDef().getInt("RESUPPLY_ORDER_ACTIVE_PAGE", 0), false);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered only here and not when hidden, so a hidden wizard still receives step
        // events.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    private void showPage(int page) {
        // apply updates the in-memory value at once and writes to disk later; the pager moves
        // through the preference listener, never directly from here.
        SP.getDef().edit().putInt("RESUPPLY_ORDER_ACTIVE_PAGE", page).apply();
    }

    /**
     * Starts recording into the order of RESUPPLY_ORDER_ID, taking over what was saved of it. Each
     * ResupplyOrder setter saves all its fields, so an order being edited must hold its saved
     * shipping before its saved ETA comes back from the ETA step, or that save would clear it.
     */
    private void openOrder() {
        // A fresh order each time, so nothing from the previous order carries over when no row is
        // found.
        mOrder = new ResupplyOrder();
        // With no stored id, 0 is queried; a missing row leaves the new order empty.
        final long orderId = SP.getDef().getLong("RESUPPLY_ORDER_ID", 0);
        MasterProvider mp = (MasterProvider) MyApplication.getInstance().getContentResolver()
                .acquireContentProviderClient(Constants.AUTHORITY_MASTER).getLocalContentProvider();
        SQLiteDatabase db = mp.getDatabase();
        // try-with-resources closes the cursor even if reading a column throws. Column positions
        // follow the SELECT list: 0 is eta, 1 is shippingId, and 2 to 6 are the address parts.
        try (Cursor c = db.rawQuery("SELECT eta, shippingId, shippingAddress1, shippingAddress2, shippingCity, "
                + "shippingState, shippingZip FROM unsubmittedOrders WHERE orderId=?", new String[]{String.valueOf(orderId)})) {
            if (c.moveToFirst()) {
                final Address address = new Address();
                address.setAddress1(c.getString(2));
                address.setAddress2(c.getString(3));
                address.setCity(c.getString(4));
                address.setProvinceCode(c.getString(5));
                address.setZip(c.getString(6));
                mOrder.setAddress(address);
                mOrder.setShippingId(c.getLong(1));
                mOrder.setETA(c.getLong(0));
            }
        }
    }

    /**
     * Reads "address1, city, state zip", the form the shipping step writes; other text is kept
     * whole as the first address line.
     */
    private static Address toAddress(String text) {
        final Address address = new Address();
        // Null text gives no parts and falls through to the else branch, leaving address1 null.
        final String[] parts = text == null ? new String[0] : text.split(", ");
        // Exactly three parts are needed: "Line, Town, ST 123" splits into "Line", "Town" and "ST
        // 123", while "Line, Town" has two parts and is kept whole as address1.
        if (parts.length == 3) {
            address.setAddress1(parts[0]);
            address.setCity(parts[1]);
            final String stateZip = parts[2].trim();
            // The last space separates state from zip: "ST 123" gives state "ST" and zip "123",
            // and "New ST 123" keeps "New ST" as the state. With no space, the whole text becomes
            // the state and the zip is empty.
            final int space = stateZip.lastIndexOf(' ');
            address.setProvinceCode(space < 0 ? stateZip : stateZip.substring(0, space));
            address.setZip(space < 0 ? "" : stateZip.substring(space + 1));
        } else {
            address.setAddress1(text);
        }
        return address;
    }

    /**
     * The ETA step posts both a picked date and the saved date of an order being edited; only the
     * first date an order gets moves on to shipping.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventEtaDatePicked ev) {
        // Read before the setter, so an order that already had an ETA stays on its page when the
        // date changes.
        final boolean hadDate = mOrder.isSetETA();
        mOrder.setETA(ev.getEta());
        if (!hadDate && mOrder.isSetETA()) {
            showPage(PAGE_SHIPPING);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventShippingLoaded ev) {
        // A loaded shipping with no id keeps the order's current shipping id; the address is
        // replaced either way.
        if (ev.getShipping().getShippingId().isPresent()) {
            mOrder.setShippingId(ev.getShipping().getShippingId().get());
        }
        mOrder.setAddress(ev.getShipping().getAddress());
    }

    /**
     * A resupply point picked from the list moves on to the shop; an address typed by hand (no id)
     * is recorded on every keystroke and stays on the step.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventShippingIdClicked ev) {
        // With no id, 0 is recorded as the shipping id.
        mOrder.setShippingId(ev.getShippingId().or(0L));
        mOrder.setAddress(toAddress(ev.getAddress()));
        if (ev.getShippingId().isPresent()) {
            showPage(PAGE_COLLECTIONS);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventCollectionClicked ev) {
        SP.getDef().edit().putLong("RESUPPLY_COLLECTION_ID", ev.getCollectionId()).apply();
        showPage(PAGE_PRODUCTS);
    }

    /** Posted by the product list and by the cart. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventProductClicked ev) {
        // The product details page listens for this key and forces its loader to reload, so a new
        // pick shows without rebuilding that page.
        SP.getDef().edit().putLong("RESUPPLY_PRODUCT_ID", ev.getProductId()).apply();
        showPage(PAGE_PRODUCT_DETAILS);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventAddVariantToCart ev) {
        // Adding a variant leaves the page where it is; the third argument passes on whether the
        // event asked for a confirmation crouton.
        mOrder.addVariant(ev.getVariant(), ev.getQuantity(), ev.showConfirmCrouton());
    }
}
