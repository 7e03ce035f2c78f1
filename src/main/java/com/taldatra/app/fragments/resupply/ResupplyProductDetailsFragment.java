/*
 * Shows one product inside the order wizard and shows it again whenever RESUPPLY_PRODUCT_ID
 * changes. The preference listener forces the loader, and the result arrives in
 * onLoadFinishedAfterDrawerClose, which fills the views. The add button posts
 * EventAddVariantToCart with a quantity of 1, which ResupplyOrderFragment adds to its order; this
 * page keeps no order state of its own.
 */
package com.taldatra.app.fragments.resupply;

import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.taldatra.app.R;
import com.taldatra.app.fragments.DelayedEventFragment;
import com.taldatra.app.fragments.resupply.adapters.CollectionListAdapter;
import com.taldatra.app.fragments.resupply.loaders.ProductDetailsLoader;
import com.taldatra.app.services.sync.NetworkUtils;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Events.EventAddVariantToCart;
import com.shopify.buy.model.Product;
import com.shopify.buy.model.ProductVariant;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * Order step 4: the product stored under RESUPPLY_PRODUCT_ID, loaded by ProductDetailsLoader with
 * id 29, with its picture, price and description; its button adds the product's first variant to
 * the cart.
 */
public class ResupplyProductDetailsFragment extends DelayedEventFragment<Product> {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Another product picked in the list or the cart reloads this page.
        mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sp, @NonNull String key) {
                if (key.equals("RESUPPLY_PRODUCT_ID")) {
                    // The loader does not exist yet if the key changes before onActivityCreated;
                    // then this change is skipped and the first load starts at initLoader.
                    Loader loader = getLoaderManager().getLoader(Constants.LOADER_RESUPPLY_PRODUCT_DETAIL);
                    if (loader != null) {
                        // forceLoad is needed because the loader is created with no arguments, so
                        // nothing in its inputs changes when another product is picked.
                        loader.forceLoad();
                    }
                }
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader that already exists under this id, so recreating the view
        // does not start a second one.
        getLoaderManager().initLoader(Constants.LOADER_RESUPPLY_PRODUCT_DETAIL, null, this);
    }

    /**
     * Nothing is saved or restored here; the shown product comes back through the loader.
     */
    @Override
    protected void saveState() {
    }

    @Override
    protected void resumeState() {
    }

    @Override
    public int layoutResourceId() {
        return R.layout.resupply_product_details;
    }

    @Override
    public int titleResourceId() {
        return 0;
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
    public Loader<Product> onCreateLoader(int id, Bundle args) {
        return new ProductDetailsLoader(getActivity());
    }

    @Override
    protected void onLoadFinishedAfterDrawerClose(Loader<Product> loader, Product product) {
        final View root = getView();
        // The load can finish after the view is gone, and then there is nothing to fill.
        if (root == null) {
            return;
        }
        final TextView title = (TextView) root.findViewById(R.id.product_title);
        final TextView price = (TextView) root.findViewById(R.id.product_price);
        final TextView description = (TextView) root.findViewById(R.id.product_description);
        final ImageView image = (ImageView) root.findViewById(R.id.product_image);
        final View addButton = root.findViewById(R.id.add_to_cart_button);

        // Cleared first, so the previous product's picture never stays under a product that has no
        // picture or whose picture has not loaded yet.
        image.setImageDrawable(null);
        // No product picked yet, or its rows are gone: only the hint shows.
        if (product == null || product.getTitle() == null) {
            title.setText("Pick a product from the list.");
            price.setText("");
            description.setText("");
            addButton.setVisibility(View.GONE);
            return;
        }

        title.setText(product.getTitle());
        // Prices are the shop's decimal text, shown as the product list shows them.
        price.setText(product.getMinimumPrice() == null ? "" : "$" + product.getMinimumPrice());
        // The body HTML is rendered as styled text rather than shown with its tags.
        description.setText(product.getBodyHtml() == null ? "" : Html.fromHtml(product.getBodyHtml()));

        if (!product.getImages().isEmpty()) {
            // The picture comes from the cache the product cards fill, else from the web.
            final String url = product.getImages().get(0).getSrc();
            final File file = CollectionListAdapter.getFile(url);
            // With no cached file and no usable network, as NetworkUtils throttles it, the image
            // stays empty.
            if (file.exists()) {
                Glide.with(image.getContext()).load(file).into(image);
            } else if (NetworkUtils.isSyncNetworkConnectedThrottled()) {
                Picasso.with(image.getContext()).load(url).into(CollectionListAdapter.getTarget(url, image));
            }
        }

        // The loader reads the product's first variant only, which is the one added.
        if (product.getVariants().isEmpty()) {
            addButton.setVisibility(View.GONE);
        } else {
            final ProductVariant variant = product.getVariants().get(0);
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every tap posts a new event for one unit; true asks for the confirmation
                    // crouton.
                    EventBus.getDefault().post(new EventAddVariantToCart(variant, 1, true));
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<Product> loader) {
    }
}
