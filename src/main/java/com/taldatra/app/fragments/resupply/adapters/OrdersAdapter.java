/*
 * Binds rows of an order cursor to order cards that show an ETA date, the shipping city, state and
 * zip, an item count and a dollar total, and lets the user act on an order through a popup menu. A
 * tap and a long press on a card both open the same popup. The card's tag carries the row's order
 * id, so the menu handler knows which order to act on. Delete runs two SQL deletes on a background
 * thread and then restarts the fragment's loader. Edit and checkout store the order id and a
 * starting page in shared preferences, then post an event that shows pager position 19. Each
 * cursor read runs in a block synchronized on the cursor, together with the moveToPosition before
 * it.
 */
package com.taldatra.app.fragments.resupply.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.adapters.BaseRecyclerCursorAdapter;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.fragments.SimpleRecyclerViewFragment;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.EventType;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventShowFragment;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.Utils;
import com.shopify.buy.utils.CurrencyFormatter;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class OrdersAdapter extends BaseRecyclerCursorAdapter {
	
	/**
	 * Holds the popup that is on screen. While it is non-null, further card clicks do nothing; the
	 * popup's dismiss listener clears it.
	 */
	private PopupMenu mPopupMenu = null;

	/**
	 * Looks up the card's child views once, when the holder is created, so binding does not search
	 * the view tree again.
	 */
	public static class OrderCardViewHolder extends RecyclerView.ViewHolder {

		private final CardView mCardView;
		private final TextView mEtaView;
		private final TextView mShippingAddressView1;
		private final TextView mShippingAddressView2;
		private final TextView mTotalPriceView1;
		private final TextView mTotalPriceView2;

		public OrderCardViewHolder(View v) {

			super(v);

			mCardView = (CardView) v.findViewById(R.id.card_view);
			mEtaView = (TextView) v.findViewById(R.id.text_eta);
			mShippingAddressView1 = (TextView) v.findViewById(R.id.text_shipping1);
			mShippingAddressView2 = (TextView) v.findViewById(R.id.text_shipping2);
			mTotalPriceView1 = (TextView) v.findViewById(R.id.text_totalPrice1);
			mTotalPriceView2 = (TextView) v.findViewById(R.id.text_totalPrice2);

		}

		CardView getCardView() { return mCardView; }
		TextView getEtaView() { return mEtaView; }
		TextView getShippingAddressView1() { return mShippingAddressView1; }
		TextView getShippingAddressView2() { return mShippingAddressView2; }
		TextView getTotalPriceView1() { return mTotalPriceView1; }
		TextView getTotalPriceView2() { return mTotalPriceView2; }

	}

	public OrdersAdapter(Activity activityContext, SimpleRecyclerViewFragment<Cursor> simpleRecyclerViewFragment) {
		super(activityContext, simpleRecyclerViewFragment);
		// Keeps the activity as the context that cardClicked uses to build popup menus.
		mActivityContext = activityContext;
	}

	@Override
	public OrderCardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		// Inflates with attachToRoot false because RecyclerView attaches the view itself. The cast
		// requires the root of card_order to be a CardView.
		final CardView vg = (CardView) LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.card_order, viewGroup, false);
		return new OrderCardViewHolder(vg);
	}

	@Override
	public int getItemCount() {
		// Reports zero while the cursor is null or closed, so the list shows as empty instead of
		// reading a closed cursor.
		return mCursor == null || mCursor.isClosed() ? 0 : mCursor.getCount();
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	/**
	 * Returns the row's orderId, or -1 when the cursor is null or closed or the position is out of
	 * range. The move and the read share one lock, so no other synchronized reader can move the
	 * cursor between them.
	 */
	public long getItemId(int position) {

		long id = -1;

		if(	mCursor != null		&&
			!mCursor.isClosed()	&&
			position >= 0		&&
			position < getItemCount() ) {

			synchronized (mCursor) {
				mCursor.moveToPosition(position);
				id = mCursor.getInt(mCursor.getColumnIndexOrThrow("orderId"));
			}

		}

		return id;

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int pos) {

		// Skips binding when the cursor is unusable or the position is stale.
		if( mCursor == null		||
			mCursor.isClosed()	||
			pos < 0				||
			pos >= getItemCount() ) return;

		synchronized (mCursor) {

			mCursor.moveToPosition(pos);

			String name1;
			final String name2;
			final int qty;
			final double price;

            // Treats eta as epoch milliseconds and formats it in the default time zone as an
            // abbreviated month, a two-digit day and a four-digit year.
            final SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
			final TextView textEta = ((OrderCardViewHolder) viewHolder).getEtaView();
			textEta.setText(sdf.format(new Date(mCursor.getLong(mCursor.getColumnIndexOrThrow("eta")))));

			final TextView textShipping1 = ((OrderCardViewHolder) viewHolder).getShippingAddressView1();
			name1 = mCursor.getString(mCursor.getColumnIndexOrThrow("shippingCity"));
			textShipping1.setText(name1 == null ? "" : name1);
			final TextView textShipping2 = ((OrderCardViewHolder) viewHolder).getShippingAddressView2();
			name1 = mCursor.getString(mCursor.getColumnIndexOrThrow("shippingState"));
			name2 = mCursor.getString(mCursor.getColumnIndexOrThrow("shippingZip"));
			// A null state blanks the whole second line, zip included; otherwise the line is state
			// and zip joined by a space.
			textShipping2.setText(name1 == null ? "" : name1 + " " + name2);

			qty = mCursor.getInt(mCursor.getColumnIndexOrThrow("totalQty"));
			final TextView textTotalPrice1 = ((OrderCardViewHolder) viewHolder).getTotalPriceView1();
			// Adds the plural suffix for every count except 1: 1 gives "1 item", while 0 and 3
			// give "0 items" and "3 items".
			textTotalPrice1.setText(String.valueOf(qty) + " item" + (qty == 1 ? "" : "s"));

			price = mCursor.getDouble(mCursor.getColumnIndexOrThrow("totalPrice"));
			// The currency is always USD; the device locale decides separators and where the
			// symbol goes.
			final NumberFormat formatter = CurrencyFormatter.getFormatter(Locale.getDefault(),"USD");
			final TextView textTotalPrice2 = ((OrderCardViewHolder) viewHolder).getTotalPriceView2();
			textTotalPrice2.setText(formatter.format(price));

			final View cardView = ((OrderCardViewHolder) viewHolder).getCardView();
			// cardClicked unboxes this tag as a Long, so it must stay a long value.
			cardView.setTag(mCursor.getLong(mCursor.getColumnIndexOrThrow("orderId")));
			cardView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					cardClicked(arg0);
				}
			});

			// Makes a long press act like a tap. Returning true consumes the event, so no click
			// follows it.
			cardView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					cardClicked(arg0);
					return true;
				}
			});

		}

	}

	private void cardClicked(final View v) {

		final long id = (Long) v.getTag();

		// Allows only one popup at a time; the dismiss listener resets the field so the next click
		// can open a new one.
		if(mPopupMenu == null) {

			mPopupMenu = new PopupMenu(mActivityContext, v);
			mPopupMenu.inflate(R.menu.popup_order);
			enableDisableMenuItems(mPopupMenu, null);
			Utils.setPopupIconsEnabled(mPopupMenu);
			mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					// Captures the id of the card that opened this popup, so the menu acts on that
					// order.
					return doOnMenuItemClicked(id, arg0);
				}
			});

			mPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
				@Override
				public void onDismiss(PopupMenu arg0) {
					mPopupMenu = null;
				}
			});

			mPopupMenu.show();

		}

	}

	private void enableDisableMenuItems(PopupMenu p, EventType e) {

	}

	/**
	 * Handles the chosen menu item and returns true for every item, which marks the click as
	 * handled.
	 */
	private boolean doOnMenuItemClicked(final long id, MenuItem item) {

		if(item.getItemId() == R.id.action_delete_order) {

			// Runs off the UI thread because it writes to SQLite directly. It removes the order
			// row, then its cart line items, both keyed by orderId. If either statement throws,
			// the later steps are skipped, including the reload and the confirmation message.
			new Thread(new Runnable() {
				@Override
				public void run() {

					try {

						String DELETE = "DELETE FROM unsubmittedOrders WHERE orderId=?";
						MasterProvider db = (MasterProvider) MyApplication.getInstance().getContentResolver()
								.acquireContentProviderClient(Constants.AUTHORITY_MASTER)
								.getLocalContentProvider();
						SQLiteStatement stmt = db.getDatabase().compileStatement(DELETE);
						stmt.bindLong(1, id);
						stmt.executeUpdateDelete();

						DELETE = "DELETE FROM cartLineItems WHERE orderId=?";
						db = (MasterProvider) MyApplication.getInstance().getContentResolver()
								.acquireContentProviderClient(Constants.AUTHORITY_MASTER)
								.getLocalContentProvider();
						stmt = db.getDatabase().compileStatement(DELETE);
						stmt.bindLong(1, id);
						stmt.executeUpdateDelete();

						// Re-queries so the list no longer shows the deleted order.
						mSimpleRecyclerViewFragment.restartLoader();

						EventBus.getDefault().post(new EventCrouton("Order deleted", Style.CONFIRM));

					} catch(Exception e) {}

				}
			}).start();

		} else if(item.getItemId() == R.id.action_edit_order) {

			// For edit, stores page 0 and this order's id, then asks for the resupply screen at
			// pager position 19.
			SP.getDef().edit().putInt("RESUPPLY_ORDER_ACTIVE_PAGE", 0).
							   putLong("RESUPPLY_ORDER_ID", id).
							   apply();

			// 19: view pager position of the resupply screen
			EventBus.getDefault().post(	new EventShowFragment(
					EventShowFragment.Type.REGULAR,
					19,
					Optional.absent(),
					Optional.absent(),
					null,
					Optional.absent()
			));

		} else if(item.getItemId() == R.id.action_checkout) {

			// Checkout follows the same steps as edit but stores page 5 instead of 0.
			SP.getDef().edit().	putInt("RESUPPLY_ORDER_ACTIVE_PAGE", 5).
								putLong("RESUPPLY_ORDER_ID", id).
								apply();

			// 19: view pager position of the resupply screen
			EventBus.getDefault().post(	new EventShowFragment(
					EventShowFragment.Type.REGULAR,
					19,
					Optional.absent(),
					Optional.absent(),
					null,
					Optional.absent()
			));

		}

		return true;

	}

}
