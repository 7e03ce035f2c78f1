/*
 * Loads cart rows through CartLoader into CartAdapter and shows the first row's totalPrice
 * formatted in US dollars. On every finished load it rebuilds an in-memory Shopify Cart from all
 * rows, and an Eta and shipping Address from the first row. The checkout button turns that Cart
 * into a Checkout, attaches the address and an ETA note when available, and creates it through the
 * application's BuyClient. On success the returned web url opens in a custom tab; on failure stock
 * or network messages are posted as croutons. The loader restarts on EventReloadCart and when the
 * RESUPPLY_ORDER_ID preference changes.
 */
package com.taldatra.app.fragments.resupply;

import android.app.Activity;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.fragments.SimpleRecyclerViewFragment;
import com.taldatra.app.fragments.resupply.adapters.CartAdapter;
import com.taldatra.app.fragments.resupply.loaders.CartLoader;
import com.taldatra.app.fragments.resupply.loaders.Eta;
import com.taldatra.app.services.sync.NetworkUtils;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventReloadCart;
import com.taldatra.app.util.Events.EventShowFragment;
import com.taldatra.app.util.TextUtils;
import com.shopify.buy.customTabs.CustomTabActivityHelper;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Address;
import com.shopify.buy.model.Cart;
import com.shopify.buy.model.CartLineItem;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.ProductVariant;
import com.shopify.buy.utils.CurrencyFormatter;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ResupplyCartFragment extends SimpleRecyclerViewFragment<Cursor> {

	private AppCompatButton mCheckoutButton = null;
	private AppCompatButton mSaveButton = null;

	// cart that is being populated from the cursor
	private Cart mCart = null;
	// current eta
	private Eta mEta = null;
	/**
	 * Assigned in the same first-row block as mEta, so whenever it is non-null mEta is too.
	 * createWebCheckout also writes fixed names and a country code onto this object.
	 */
	private Address mShippingAddress = null;
	// custom tabs helper bound in onCreateView and unbound in onDestroyView
	private CustomTabActivityHelper mCustomTabActivityHelper = null;

	@Override
	public int titleResourceId() {
		return 0;
	}

	@Override
	public int layoutResourceId() {
		return R.layout.resupply_cart;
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater,container, savedInstanceState);

		// Assigns the base class's preference listener field. A change to RESUPPLY_ORDER_ID, as
		// written by the OrdersFragment buttons, restarts the cart loader, and other keys are
		// ignored.
		mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, @NonNull String key) {

				if (key.equals("RESUPPLY_ORDER_ID")) {
					restartLoader();
				}
			}
		};

		mCheckoutButton = (AppCompatButton)root.findViewById(R.id.checkout_button);
		mCheckoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mCart is null until the first load finishes, and a load with no rows leaves it
				// without line items. Either case stops here with an info crouton, before any
				// network call.
				if (mCart == null || mCart.getLineItems() == null || mCart.getLineItems().size() == 0) {
					EventBus.getDefault().post(new EventCrouton("Your cart is empty. Please add items to your cart.", Style.INFO));
					return;
				}
				createWebCheckout();
			}
		});

		mSaveButton = (AppCompatButton)root.findViewById(R.id.save_button);
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fragment number 7 is the value OrdersFragment.fragmentNumber() returns.
				EventBus.getDefault().post(new EventShowFragment(EventShowFragment.Type.REGULAR,
						7,
						Optional.absent(),
						Optional.absent(),
						null,
						Optional.absent()));
			}
		});

		// Binding here and passing the checkout host to mayLaunchUrl lets the custom tabs service
		// prepare before checkout is tapped. The helper is kept so onDestroyView can unbind it.
		CustomTabActivityHelper customTabActivityHelper = new CustomTabActivityHelper();
		customTabActivityHelper.bindCustomTabsService(getActivity());
		customTabActivityHelper.mayLaunchUrl(Uri.parse("http://checkout.shopify.com"), null, null);
		mCustomTabActivityHelper = customTabActivityHelper;

		return root;
	}

	@Override
	public void onDestroyView() {
		// getActivity() can be null once the fragment is detached, and then unbinding is skipped.
		// The field is cleared either way, so a recreated view binds a new helper.
		if (mCustomTabActivityHelper != null && getActivity() != null) {
			mCustomTabActivityHelper.unbindCustomTabsService(getActivity());
		}
		mCustomTabActivityHelper = null;
		super.onDestroyView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getRecyclerView().getContext(), DividerItemDecoration.VERTICAL);
		getRecyclerView().addItemDecoration(dividerItemDecoration);
	}


	@Override
    protected void saveState() {
    }

    @Override
    protected void resumeState() {

    }

	@Override
	public boolean loggedInUsersOnly() {
		return false;
	}

    /**
     * CartAdapter receives this fragment as well as the activity.
     */
    @Override
    public RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter() {
        return new CartAdapter(getActivity(), this);
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager(Activity act) {
        return new LinearLayoutManager(act);
    }

	/**
	 * The id and args are ignored; each call returns a new CartLoader.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CartLoader();
	}


	@Override
	public int getLoaderId() {
		return Constants.LOADER_CART;
	}

    @Override
    public String getListViewPosIdString(){
        return "CART_LISTVIEW_POS_ID";
    }

    @Override
    public String getListViewPosTopString(){
        return "CART_LISTVIEW_POS_TOP";
    }

    @Override
    public String getListViewStackFromEnd(){
        return "CART_LISTVIEW_STACK_FROM_END";
    }

	/**
	 * Every filter argument is ignored and every row is kept.
	 */
	@Override
	public boolean keepRow(Cursor c, String searchquery, int colName,
						   int colDescription, int colDisplayname, int colRecordname,
						   int colK, int colV, int colDataset_type, Set<Integer> tagCollection,
						   int colEventType, Map<Long,Boolean> collapseMap, int colParent) {

		return true;
	}

	@Override
	public String searchQuery() {
		return null;
	}



	/**
	 * Restarts on the main thread whenever EventReloadCart is posted; OrdersFragment listens for
	 * the same event.
	 */
	@Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
	public void onEvent(EventReloadCart ev) {
		restartLoader();
	}

	/**
	 * Shows the total price and rebuilds the cart, eta and shipping address from the loaded rows
	 */

	@Override
	public void onLoadFinishedAfterDrawerClose(Loader<Cursor> loader, Cursor c) {
		super.onLoadFinishedAfterDrawerClose(loader,c);
		// The price is only written when a view exists. With an open but empty cursor, moveToFirst
		// fails and the price shows as 0, for example $0.00 in a US locale.
		if (getView() != null && c != null && !c.isClosed()) {
			double productPrice = 0;
			if (c.moveToFirst()) {
				productPrice = c.getDouble(c.getColumnIndexOrThrow("totalPrice"));
			}

			NumberFormat currencyFormatter;
			// The currency is fixed to US dollars, while the symbol placement and separators
			// follow the device locale.
			currencyFormatter = CurrencyFormatter.getFormatter(Locale.getDefault(), "USD");
			TextView totalPriceTv = (TextView) getView().findViewById(R.id.title_price);
			totalPriceTv.setText(currencyFormatter.format(productPrice));
		}

		if (c != null && !c.isClosed()) {
			 // Eta and address are read only from the first row. If the cursor is empty, both
			 // fields keep their values from the previous load.
			 if (c.moveToFirst()) {
				long eta = c.getLong(c.getColumnIndexOrThrow("eta"));
				mEta = new Eta(eta);

				String line1Address = c.getString(c.getColumnIndexOrThrow("shippingAddress1"));
				String line2Address = c.getString(c.getColumnIndexOrThrow("shippingAddress2"));
				String city = c.getString(c.getColumnIndexOrThrow("shippingCity"));
				String state = c.getString(c.getColumnIndexOrThrow("shippingState"));
				String zip = c.getString(c.getColumnIndexOrThrow("shippingZip"));
				mShippingAddress = new Address();
				mShippingAddress.setAddress1(line1Address);
				mShippingAddress.setAddress2(line2Address);
				mShippingAddress.setCity(city);
				// The state column fills the province code, which createWebCheckout requires
				// before it attaches the address.
				mShippingAddress.setProvinceCode(state);
				mShippingAddress.setZip(zip);
			}

		}

		// A new Cart replaces the old one on every load, even when the cursor is null or closed,
		// so line items from a previous load do not carry over.
		mCart = new Cart();
		if (c != null && !c.isClosed() && c.moveToFirst()) {
			// do-while, because moveToFirst has already placed the cursor on the first row; each
			// row adds its variant with that row's quantity.
			do {
				ProductVariant variant = new ProductVariant();
				variant.setFromCursor(c);
				int quantity = c.getInt(c.getColumnIndexOrThrow("quantity"));
				mCart.setVariantQuantity(variant, quantity);
			} while (c.moveToNext());
		}
	}

	private void createWebCheckout() {
		// Disabled so another tap cannot start a second request; both callbacks enable it again.
		mCheckoutButton.setEnabled(false);
		Checkout checkout = new Checkout(mCart);
		if (mShippingAddress != null) {
			// The fixed first and last names and the US country code are written onto the stored
			// address object itself, so they stay until the next load replaces it.
			mShippingAddress.setFirstName("First Name");
			mShippingAddress.setLastName("Last Name");
			mShippingAddress.setCountryCode("US");

			// Sometimes, the address line1 may be empty
			if (TextUtils.isEmpty(mShippingAddress.getAddress1()) && !TextUtils.isEmpty(mShippingAddress.getAddress2())) {
				// For example, an empty line1 with line2 "Unit 4" becomes line1 "Unit 4" with an
				// empty line2, so the required-field check below can pass.
				mShippingAddress.setAddress1(mShippingAddress.getAddress2());
				mShippingAddress.setAddress2("");
			}

			// If line1, city, province code or zip is empty, the address is not attached, and the
			// checkout is created without a shipping address.
			if (!TextUtils.isEmpty(mShippingAddress.getAddress1())
					&& !TextUtils.isEmpty(mShippingAddress.getCity())
					&& !TextUtils.isEmpty(mShippingAddress.getProvinceCode())
					&& !TextUtils.isEmpty(mShippingAddress.getZip())) {
				// safe to set address details.
				checkout.setShippingAddress(mShippingAddress);
			}
			// The note is added whenever an address exists, even one not attached above. The
			// pattern gives the full month name, a two-digit day and a four-digit year.
			checkout.setNote("ETA: " + android.text.format.DateFormat.format("MMMM dd, yyyy", new Date(mEta.getEta())));
		}
		// now create checkout with this specified cart.
		MyApplication.getInstance().getBuyClient().createCheckout(checkout, new Callback<Checkout>() {
			@Override
			public void success(Checkout checkout) {
				// The button is enabled again before the returned checkout, which carries the web
				// url, goes to launchWebCheckout.
				mCheckoutButton.setEnabled(true);
			launchWebCheckout(checkout);

			}

			@Override
			public void failure(BuyClientError error) {
				mCheckoutButton.setEnabled(true);
				int size;
				int i;
				String message = "";

				// Quantity errors come back as a list read by position: entry i is paired with
				// cart line item i.
				List<Map<String, String>> list = error.getLineItemErrors("quantity");
				if (list != null) {
					size = list.size();
					for (i = 0; i < size; i++) {
						Map<String, String> errorMap = list.get(i);
						if (errorMap == null) {
							continue;
						}

						// Entries with no stock message are skipped; messages from other
						// entries are still shown.
						String productNotAvailableMessage = errorMap.get("not_enough_in_stock");
						if (productNotAvailableMessage == null) {
							continue;
						}

						CartLineItem lineItem = mCart.getLineItems().get(i);
						// Messages are joined one per line, e.g. two failing items give "TitleA:
						// message" and then "TitleB: message".
						if (!TextUtils.isEmpty(message)) {
							message = message + "\n";
						}
						message += lineItem.getVariant().getProductTitle() + ": "
								+ productNotAvailableMessage;
					}
				} else {
					// Without a quantity error list, the message is either a fixed no-network text
					// or the raw error body from the server.
					if (!NetworkUtils.isAnyNetworkAvailable()) {
						message = "No network connection available.";
					} else {
						message = error.getRetrofitErrorBody();
					}
				}
				// Nothing is posted when the message stays empty, for example when the quantity
				// errors carry no stock message.
				if (!TextUtils.isEmpty(message)) {
					EventBus.getDefault().post(new EventCrouton(message, Style.ALERT));
				}
			}
		});
	}

	/**
	 * An inner class rather than a static one, so startActivity and getResources resolve to this
	 * fragment's methods.
	 */
	private class BrowserFallback implements CustomTabActivityHelper.CustomTabFallback {
		@Override
		public void openUri(Activity activity, Uri uri) {
			Intent launchBrowserIntent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK with CLEAR_TASK opens the browser in its own new task.
			launchBrowserIntent .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			launchBrowserIntent.setData(uri);
			try {
				// Try to launch with chrome
				launchBrowserIntent.setPackage("com.android.chrome");
				startActivity(launchBrowserIntent);
			} catch(Exception e1) {
				// If launching with the fixed browser package fails for any reason, the package is
				// cleared so the system picks a handler. If that also fails, a crouton with
				// default_checkout_error is posted.
				try {
					launchBrowserIntent.setPackage(null);
					startActivity(launchBrowserIntent);
				} catch(Exception e2) {
					EventBus.getDefault().post(new EventCrouton(getResources().getString(R.string.default_checkout_error), Style.ALERT));
				}
			}
		}
	}

	private void launchWebCheckout(Checkout checkoutClient) {
		String checkoutUrl = checkoutClient.getWebUrl();

		TypedValue typedValue = new TypedValue();
		// With resolveRefs true, data holds the final color value; it tints the tab's toolbar to
		// match the app theme.
		getActivity().getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
		int customTabBarColor= typedValue.data;

		CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
				.setToolbarColor(customTabBarColor)
				.setShowTitle(false)
				.build();

		// BrowserFallback is passed to the helper as the fallback for opening the checkout url.
		CustomTabActivityHelper.openCustomTab(getActivity(), customTabsIntent, Uri.parse(checkoutUrl), new ResupplyCartFragment.BrowserFallback());

	}

}
