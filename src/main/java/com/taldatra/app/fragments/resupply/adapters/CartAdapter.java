/*
 * Binds cart rows from a cursor into cards that show a thumbnail, the product title, "price ×
 * quantity", and minus and plus buttons. Each bind moves the shared cursor while holding its lock,
 * builds a ProductVariant from that row, and wires clicks to EventBus posts. The card posts
 * EventProductClicked with the productId stored in its tag. The buttons post EventAddVariantToCart
 * with -1 or +1 for the variant stored in their tags. Images reuse CollectionListAdapter's file
 * cache: a cached file is shown with Glide, and otherwise Picasso downloads the URL and saves it,
 * but only while the sync network is connected.
 */
package com.taldatra.app.fragments.resupply.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.taldatra.app.R;
import com.taldatra.app.adapters.BaseRecyclerCursorAdapter;
import com.taldatra.app.fragments.SimpleRecyclerViewFragment;
import com.taldatra.app.services.sync.NetworkUtils;
import com.taldatra.app.util.Events.EventAddVariantToCart;
import com.taldatra.app.util.Events.EventProductClicked;
import com.shopify.buy.model.ProductVariant;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * Cart recycler view layout
 */
public class CartAdapter extends BaseRecyclerCursorAdapter {

    public CartAdapter(Activity activityContext,
                               SimpleRecyclerViewFragment<Cursor> simpleRecyclerViewFragment) {
        super(activityContext, simpleRecyclerViewFragment);
    }

    @Override
    public CartCardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View cardView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_cart, viewGroup, false);

        return new CartCardViewHolder(cardView);
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one card layout, so every position reports type 0.
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Returned when the cursor is null or closed, or when the position is out of range.
        long ret = -1;

        // Return the productId of the row at position
        if (mCursor != null && !mCursor.isClosed() && position >= 0 && position < getItemCount()) {
            // moveToPosition changes the cursor's shared position. Holding the cursor's lock
            // through the read stops other code that also locks on it from moving the cursor in
            // between.
            synchronized (mCursor) {
                mCursor.moveToPosition(position);
                ret = mCursor.getLong(mCursor.getColumnIndexOrThrow("productId"));
            }
        }

        return ret;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        // If the cursor is closed or the position is out of range, the holder is left untouched
        // and keeps whatever an earlier bind put into it.
        if (mCursor != null && !mCursor.isClosed() && pos >= 0 && pos < getItemCount()) {
            synchronized (mCursor) {
                mCursor.moveToPosition(pos);

                final ProductVariant productVariant = new ProductVariant();
                // Built once from the current row and stored on both buttons, so each click sends
                // this row's variant rather than whatever row the cursor is on later.
                productVariant.setFromCursor(mCursor);

                // Set product image
                final ImageView imageView = ((CartCardViewHolder) viewHolder).getThumbnailView();
                // A recycled card would otherwise keep the previous product's picture, both while
                // the new one loads and when the URL is null. Tagging the view with its holder
                // right after this means a download started by an earlier bind, whose target no
                // longer matches the tag, will not paint over this row.
                imageView.setImageDrawable(null);
                // Marks the view as having no download in flight for this binding
                imageView.setTag(R.id.card_image, viewHolder);
                final String url = mCursor.getString(mCursor.getColumnIndexOrThrow("imageUrl"));
                if (url != null) {
                    // Uses the same hashed cache path as the collection cards, so an image
                    // downloaded on either screen is reused by the other.
                    final File file = CollectionListAdapter.getFile(url);

                    // First, try to load from file if it exists
                    if (file.exists()) {
                        Glide.with(imageView.getContext())
                                .load(file)
                                .into(imageView);
                    } else {
                        // If it doesn't, try grabbing it from the web and storing it locally for later
                        // Only when the sync network is connected; otherwise leave the image empty
                        if (NetworkUtils.isSyncNetworkConnectedThrottled()) {
                            // The target from getTarget writes the bitmap to the cached file on a
                            // background thread. It then shows the image only if the view's tag
                            // still points to that target.
                            Picasso.with(imageView.getContext())
                                    .load(url)
                                    .into(CollectionListAdapter.getTarget(url, imageView));
                        }
                    }
                }

                // Set product title
                final String title = mCursor.getString(mCursor.getColumnIndexOrThrow("productTitle"));
                TextView textView = ((CartCardViewHolder) viewHolder).getTitleView();
                textView.setText(title);

                // Set price and quantity
                final String price = mCursor.getString(mCursor.getColumnIndexOrThrow("price"));
                final int qty = mCursor.getInt(mCursor.getColumnIndexOrThrow("quantity"));

                textView = ((CartCardViewHolder) viewHolder).getPriceQtyView();
                // Example: price "4.50" and quantity 3 give "$4.50 × 3". The price string is shown
                // exactly as stored, with no formatting.
                textView.setText("$" + price + " \u00D7 " + String.valueOf(qty));

                View cardView = ((CartCardViewHolder) viewHolder).getCardView();
                // The id is stored as a Long on the card, so the click handler reads the id of the
                // row that was bound, not the cursor's position at click time.
                cardView.setTag(mCursor.getLong(mCursor.getColumnIndexOrThrow("productId")));
                cardView
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The unboxing cast works only because the tag was set to a Long
                                // just above.
                                long productId = (long) v.getTag();
                                EventBus.getDefault().post(new EventProductClicked(productId));
                            }
                        });

                // The listener reads the variant from the tag, so one handler shape serves any row
                // without holding onto the cursor.
                AppCompatImageButton button = ((CartCardViewHolder) viewHolder).getButtonMinus();
                button.setTag(productVariant);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProductVariant pv = (ProductVariant) v.getTag();
                        // Asks for the quantity to change by -1. The plus button below posts +1.
                        EventBus.getDefault().post(new EventAddVariantToCart(pv, -1, false));
                    }
                });

                button = ((CartCardViewHolder) viewHolder).getButtonPlus();
                button.setTag(productVariant);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProductVariant pv = (ProductVariant) v.getTag();
                        EventBus.getDefault().post(new EventAddVariantToCart(pv, 1, false));
                    }
                });
            }
        }
    }

    /**
     * Card holder for cart cards
     */
    public static class CartCardViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once when a card is inflated and reused on every later bind of that holder.
         */
        private final View mCardView;
        private final TextView mTitleView;
        private final TextView mPriceQtyView;
        private final ImageView mThumbnailView;
        private final AppCompatImageButton mButtonMinus;
        private final AppCompatImageButton mButtonPlus;

        public CartCardViewHolder(View v) {
            super(v);
            mCardView = v.findViewById(R.id.card_view);
            mTitleView = ((TextView) v.findViewById(R.id.text_title));
            mPriceQtyView = (TextView) v.findViewById(R.id.text_price);
            mThumbnailView = (ImageView) v.findViewById(R.id.image);
            mButtonMinus = (AppCompatImageButton) v.findViewById(R.id.minus);
            mButtonPlus = (AppCompatImageButton) v.findViewById(R.id.plus);
        }

        View getCardView() { return mCardView; }

        TextView getTitleView() {
            return mTitleView;
        }

        TextView getPriceQtyView() { return mPriceQtyView; }

        ImageView getThumbnailView() {
            return mThumbnailView;
        }

        AppCompatImageButton getButtonMinus() { return mButtonMinus; }

        AppCompatImageButton getButtonPlus() { return mButtonPlus; }
    }

}
