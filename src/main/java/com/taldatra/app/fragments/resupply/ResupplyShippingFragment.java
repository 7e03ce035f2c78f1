/*
 * Lets the user type a shipping address and shows a list of shipping entries, both backed by
 * cursor loaders that share this fragment's onCreateLoader. The list loader runs under
 * getLoaderId(), and a second loader for the saved address is started in onActivityCreated. When
 * the saved address arrives, its first row becomes a Shipping carrying the stored id and is posted
 * as EventShippingLoaded. Every edit to any of the four input fields rebuilds a one-line address
 * and posts it as EventShippingIdClicked with no id. The fields are bound in onViewCreated, before
 * any text change can reach saveAddress.
 */
package com.taldatra.app.fragments.resupply;

import android.app.Activity;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.fragments.SimpleRecyclerViewFragment;
import com.taldatra.app.fragments.resupply.adapters.ShippingAdapter;
import com.taldatra.app.fragments.resupply.loaders.Shipping;
import com.taldatra.app.fragments.resupply.loaders.ShippingAddressLoader;
import com.taldatra.app.fragments.resupply.loaders.ShippingListLoader;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Events.EventShippingIdClicked;
import com.taldatra.app.util.Events.EventShippingLoaded;
import com.taldatra.app.util.SP;
import com.shopify.buy.model.Address;

import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class ResupplyShippingFragment extends SimpleRecyclerViewFragment<Cursor> {

    /**
     * Bound in onViewCreated and read together by saveAddress on every edit.
     */
    private EditText mInputAddress1;
    private EditText mInputCity;
    private EditText mInputState;
    private EditText mInputZip;

    public ResupplyShippingFragment() {
    }

    @Override
    public int titleResourceId() {
        return 0;
    }

    @Override
    public int layoutResourceId() {
        return R.layout.resupply_shipping;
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
        return 0;
    }

    @Override
    public boolean loggedInUsersOnly() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.mInputAddress1 = (EditText) view.findViewById(R.id.input_address1);
        this.mInputCity = (EditText) view.findViewById(R.id.input_city);
        this.mInputState = (EditText) view.findViewById(R.id.input_state);
        this.mInputZip = (EditText) view.findViewById(R.id.input_zip);

        // One watcher is shared by all four fields, and only afterTextChanged acts. Each change in
        // any field, including text set by code, posts a freshly built address.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                saveAddress();
            }
        };

        this.mInputAddress1.addTextChangedListener(textWatcher);
        this.mInputCity.addTextChangedListener(textWatcher);
        this.mInputState.addTextChangedListener(textWatcher);
        this.mInputZip.addTextChangedListener(textWatcher);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // Loader for the saved shipping address
        this.getLoaderManager().initLoader(Constants.LOADER_RESUPPLY_SHIPPING_ADDRESS, null, this);
    }


    private void saveAddress() {
        // Example: fields "1 Main St", "Springfield", "IL" and "62701" give "1 Main St,
        // Springfield, IL 62701". Empty fields still keep their separators, so four empty fields
        // give ", ,  ".
        final String displayName = mInputAddress1.getText() + ", " +
                mInputCity.getText() + ", " +
                mInputState.getText() + " " +
                mInputZip.getText();

        // The id is absent here, while a loaded address carries its stored shippingId. Subscribers
        // receive only the joined display string, not the separate fields.
        EventBus.getDefault().post(new EventShippingIdClicked(Optional.<Long>absent(), displayName));
    }

    @Override
    public RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter() {
        return new ShippingAdapter(getActivity(), this);
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager(Activity activity) {
        return new LinearLayoutManager(activity);
    }

    @Override
    protected void saveState() {
        // Do not save state here
    }

    @Override
    protected void resumeState() {
        // Do not resume any list positions or anything here
    }

    @Override
    public String searchQuery() {
        // Read from the default shared preferences, defaulting to an empty string. keepRow below
        // still keeps every row regardless of this query.
        return SP.getDef().getString("SHIPPING_SEARCH_QUERY", "");
    }

    @Override
    public boolean keepRow(Cursor cursor, String searchquery, int colName, int colDescription, int colDisplayname, int colRecordname, int colK, int colV, int colDataset_type, Set<Integer> tagCollection, int colEventType, Map<Long, Boolean> collapseMap, int colParent) {
        return true;
    }

    @Override
    public int getLoaderId() {
        return Constants.LOADER_RESUPPLY_SHIPPING;
    }

    @Override
    public String getListViewPosIdString() {
        return "SHIPPING_LISTVIEW_POS_ID";
    }

    @Override
    public String getListViewPosTopString() {
        return "SHIPPING_LISTVIEW_POS_TOP";
    }

    @Override
    public String getListViewStackFromEnd() {
        return "SHIPPING_LISTVIEW_STACK_FROM_END";
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The two loaders are told apart only by id: the list id gets ShippingListLoader and any
        // other id gets ShippingAddressLoader.
        return (id == getLoaderId()) ? new ShippingListLoader() : new ShippingAddressLoader(getActivity());
    }

    @Override
    public void onLoadFinishedAfterDrawerClose(Loader<Cursor> loader, Cursor c) {
        super.onLoadFinishedAfterDrawerClose(loader, c);

        // super runs for both loaders, and only the saved-address loader gets extra handling here.
        if(loader.getId() == Constants.LOADER_RESUPPLY_SHIPPING_ADDRESS) {
            if(c != null) {
                try {
                    if (!c.isClosed()) {
                        // Only the first row is used, and an empty cursor posts nothing.
                        if(c.moveToFirst()) {
                            // getColumnIndexOrThrow throws if a column is missing. The catch below
                            // then logs the error, and no event is posted.
                            final long shippingId = c.getLong(c.getColumnIndexOrThrow("shippingId"));

                            final Address address = new Address();
                            address.setAddress1(c.getString(c.getColumnIndexOrThrow("shippingAddress1")));
                            address.setAddress2(c.getString(c.getColumnIndexOrThrow("shippingAddress2")));
                            address.setCity(c.getString(c.getColumnIndexOrThrow("shippingCity")));
                            // The state text is stored as the address's province code.
                            address.setProvinceCode(c.getString(c.getColumnIndexOrThrow("shippingState")));
                            address.setZip(c.getString(c.getColumnIndexOrThrow("shippingZip")));

                            // Optional.of marks this as a stored entry, unlike the absent id that
                            // saveAddress posts.
                            final Shipping shipping = new Shipping(Optional.of(shippingId), address);

                            EventBus.getDefault().post(new EventShippingLoaded(shipping));
                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading the row is logged and swallowed, so the fragment
                    // keeps running without a loaded address.
                    Log.e("RESUPLY E", e.toString());
                }
            }
        }
    }
}
