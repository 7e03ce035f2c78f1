/*
 * Binds shipping location rows to cards that show a name, a distance and a photo. The photo is
 * loaded from a resources file named by the photo id and data version, or from a bundled drawable
 * when the photo id is 0. The card's tag holds the row position, not an id. On click, the listener
 * reads id and address from the cursor at that position and posts EventShippingIdClicked.
 */
package com.taldatra.app.fragments.resupply.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.adapters.BaseRecyclerCursorAdapter;
import com.taldatra.app.filesystem.Mounts;
import com.taldatra.app.fragments.SimpleRecyclerViewFragment;
import com.taldatra.app.util.Events.EventShippingIdClicked;
import com.taldatra.app.util.format.Strings;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class ShippingAdapter extends BaseRecyclerCursorAdapter {

	public static class ShippingCardViewHolder extends RecyclerView.ViewHolder {

		private final CardView mCardView;
		private final TextView mTitleView1;
		private final TextView mTitleView2;
		private final ImageView mThumbnailView;

		public ShippingCardViewHolder(View v) {

			super(v);

			mCardView = (CardView) v.findViewById(R.id.card_view);
			mTitleView1 = (TextView) v.findViewById(R.id.card_title1);
			mTitleView2 = (TextView) v.findViewById(R.id.card_title2);
			mThumbnailView = (ImageView) v.findViewById(R.id.card_image);

		}

		CardView getCardView() { return mCardView; }
		TextView getTitleView1() { return mTitleView1; }
		TextView getTitleView2() { return mTitleView2; }
		ImageView getThumbnailView() { return mThumbnailView; }

	}

	public ShippingAdapter(Activity activityContext, SimpleRecyclerViewFragment<Cursor> simpleRecyclerViewFragment) {
		super(activityContext, simpleRecyclerViewFragment);
	}

	@Override
	public ShippingCardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		final CardView vg = (CardView) LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.card_shipping, viewGroup, false);
		return new ShippingCardViewHolder(vg);
	}

	@Override
	public int getItemCount() {
		return mCursor == null || mCursor.isClosed() ? 0 : mCursor.getCount();
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	public long getItemId(int position) {
		
		long id = -1;

		if(	mCursor != null		&&
			!mCursor.isClosed()	&&
			position >= 0		&&
			position < getItemCount() ) {

            synchronized (mCursor) {
                mCursor.moveToPosition(position);
				// Returns the row's id column, or -1 when the cursor is null or closed or the
				// position is out of range.
				id = mCursor.getInt(mCursor.getColumnIndexOrThrow("id"));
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
			final TextView textName = ((ShippingCardViewHolder) viewHolder).getTitleView1();
			textName.setText(mCursor.getString(mCursor.getColumnIndexOrThrow("name")));

			final TextView textMileage = ((ShippingCardViewHolder) viewHolder).getTitleView2();
			final int mainMileage = mCursor.getInt(mCursor.getColumnIndexOrThrow("mainmileagee5"));
			// The column stores the distance times 100000, so 1234567 becomes 12.34567 before
			// prettyDistance formats it.
			textMileage.setText(Strings.prettyDistance(mainMileage * 0.00001));

			final long photoId = mCursor.getLong(mCursor.getColumnIndexOrThrow("photo_id"));
			final long photoDataVersion = mCursor.getLong(mCursor.getColumnIndexOrThrow("photo_data_version"));
			// A photo id of 0 means the row has no photo, and the bundled default image is shown.
			if(photoId != 0) {
				final String root = Mounts.getRoot();
				final File path = new File(root, "/resources/");
				// For example, photo 42 with data version 3 resolves to the file 42.3.hb under the
				// resources folder of the mount root.
				final File filename = new File(path, photoId + "." + photoDataVersion + ".hb");

				Log.e("e", "Picasso: " + filename);

				final ImageView thumbnail = ((ShippingCardViewHolder) viewHolder).getThumbnailView();
				// Loads with a placeholder color. It resizes to 100 by 50 density-independent
				// units converted to pixels (density 2.0 gives 200 by 100), center-crops to fill,
				// and never upscales a smaller image.
				Picasso.with(thumbnail.getContext()).
						load(filename).
						placeholder(R.color.jefferson_overlay).
						resize((int) (100 * MainActivity.sDensity), (int) (50 * MainActivity.sDensity)).
						centerCrop().
						onlyScaleDown().
						into(thumbnail);
			} else {
				final ImageView thumbnail = ((ShippingCardViewHolder) viewHolder).getThumbnailView();
				Picasso.with(thumbnail.getContext()).
						load(R.drawable.jefferson_photo).
						resize((int) (100 * MainActivity.sDensity), (int) (50 * MainActivity.sDensity)).
						centerCrop().
						onlyScaleDown().
						into(thumbnail);
			}

			final CardView cardView = ((ShippingCardViewHolder) viewHolder).getCardView();
			// Stores the position rather than the id. The cursor may be replaced or closed between
			// bind and click, so the listener checks the position against the current cursor
			// again.
			cardView.setTag(pos);
			cardView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					final Integer pos = (Integer) arg0.getTag();

					if( pos != null							&&
						mCursor != null						&&
						!mCursor.isClosed()					&&
						pos >= 0							&&
						pos < mCursor.getCount() ) {

						mCursor.moveToPosition(pos);
						final long id = mCursor.getLong(mCursor.getColumnIndexOrThrow("id"));
						final String address = mCursor.getString(mCursor.getColumnIndexOrThrow("address"));

						// Wraps the id in Optional.of, so the event always carries a present id
						// together with the row's address.
						EventBus.getDefault().post(new EventShippingIdClicked(Optional.of(id), address));

					}

				}
			});

		}

	}

}
