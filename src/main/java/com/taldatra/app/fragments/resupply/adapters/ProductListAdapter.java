/*
 * Binds product rows to cards that show the title with the minimum price and a thumbnail taken
 * from the first entry in the row's images JSON. The thumbnail comes from a local file through
 * Glide when that file exists. Otherwise, if the throttled network check passes, Picasso downloads
 * it into a target from CollectionListAdapter; if not, it stays blank. Tapping a card posts an
 * EventProductClicked carrying the product id read from the card's tag.
 */
package com.taldatra.app.fragments.resupply.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taldatra.app.R;
import com.taldatra.app.adapters.BaseRecyclerCursorAdapter;
import com.taldatra.app.fragments.SimpleRecyclerViewFragment;
import com.taldatra.app.services.sync.NetworkUtils;
import com.taldatra.app.util.Events.EventProductClicked;
import com.taldatra.app.util.TextUtils;
import com.shopify.buy.model.Image;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ProductListAdapter extends BaseRecyclerCursorAdapter {

	/**
	 * Looks up the card's title, image and root views once per holder.
	 */
	public static class ProductCardViewHolder extends RecyclerView.ViewHolder {

		private final View mCardView;
		private final TextView mTitleView;
		private final ImageView mThumbnailView;

		public ProductCardViewHolder(View v) {

			super(v);

			mCardView = v.findViewById(R.id.card_view);
			mTitleView = (TextView) v.findViewById(R.id.card_title);
			mThumbnailView = (ImageView) v.findViewById(R.id.card_image);

		}

		View getCardView() { return mCardView; }
		TextView getTitleView() { return mTitleView; }
		ImageView getThumbnailView() { return mThumbnailView; }

	}

	public ProductListAdapter(Activity activityContext, SimpleRecyclerViewFragment<Cursor> simpleRecyclerViewFragment) {

		super(activityContext, simpleRecyclerViewFragment);

	}

	@Override
	public ProductCardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		final View vg = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.card_product, viewGroup, false);
		return new ProductCardViewHolder(vg);
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	/**
	 * Returns the row's productId as a long, or -1 when the cursor is null or closed or the
	 * position is out of range.
	 */
	public long getItemId(int position) {

		long id = -1;

		if(	mCursor != null		&&
			!mCursor.isClosed()	&&
			position >= 0		&&
			position < getItemCount() ) {

			synchronized (mCursor) {
				mCursor.moveToPosition(position);
				id = mCursor.getLong(mCursor.getColumnIndexOrThrow("productId"));
			}

		}

		return id;

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {

		if( mCursor == null		||
			mCursor.isClosed()	||
			pos < 0				||
			pos >= getItemCount() ) return;

		synchronized (mCursor) {

			mCursor.moveToPosition(pos);

			final String name;
			final String price;

			name = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
			price = mCursor.getString(mCursor.getColumnIndexOrThrow("minimumPrice"));

			final TextView textName = ((ProductCardViewHolder) viewHolder).getTitleView();
			// Shows the price as stored, with no formatting: title "Filter" and price "12.50" give
			// "Filter / $12.50".
			textName.setText(name + " / $" + price);

			final ImageView thumbnail = ((ProductCardViewHolder) viewHolder).getThumbnailView();
			// Clears the drawable first, so a recycled card does not keep showing the previous
			// product's image while loading, or when this product has no image.
			thumbnail.setImageDrawable(null);
			// Marks the view as having no download in flight for this binding
			thumbnail.setTag(R.id.card_image, viewHolder);

			final String imagesJson = mCursor.getString(mCursor.getColumnIndexOrThrow("images"));
			if(!TextUtils.isEmpty(imagesJson)) {

				final Gson gson = new Gson();
				// Parses the column as a JSON array of Image objects; only the src of the first
				// element is used.
				final List<Image> imageList = gson.fromJson(imagesJson, new TypeToken<List<Image>>(){}.getType());
				if(imageList.size() > 0) {

					final String url = imageList.get(0).getSrc();
					final File file = CollectionListAdapter.getFile(url);
					// A cached file wins; the network is used only when no file exists for this
					// url.
					if(file.exists())
						Glide.with(thumbnail.getContext()).load(file).into(thumbnail);
					else if(NetworkUtils.isSyncNetworkConnectedThrottled())
						Picasso.with(thumbnail.getContext()).load(url).into(CollectionListAdapter.getTarget(url, thumbnail));

				}

			}

			final View cardView = ((ProductCardViewHolder) viewHolder).getCardView();
			// The click listener reads this tag back as a Long to build the event.
			cardView.setTag(mCursor.getLong(mCursor.getColumnIndexOrThrow("productId")));
			cardView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					long id = (Long) arg0.getTag();
					EventBus.getDefault().post(new EventProductClicked(id));
				}
			});

		}

	}

}
