package com.taldatra.app.activity;

import android.content.Context;
import android.database.Cursor;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.taldatra.app.BuildConfig;
import com.taldatra.app.R;
import com.taldatra.app.Utils.MyEventBusIndex;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.filesystem.MountPoint;
import com.taldatra.app.filesystem.Mounts;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;
import com.onegravity.rteditor.fonts.FontManager;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.Customer;
import com.shopify.buy.model.PaymentToken;
import com.shopify.buy.model.Shop;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * Application subclass that sets up shared app state before any component starts and also holds
 * the current shop session objects in plain fields.
 */
public class MyApplication extends MultiDexApplication
{

	/**
	 * Assigned in attachBaseContext, so it is null only until the base context is attached.
	 */
	private static MyApplication sInstance = null;

	private Tracker mTracker;
	/**
	 * Gets the default {@link Tracker} for this {@link Application}.
	 *
	 */
	synchronized public Tracker getDefaultTracker()
	{
		// Lazily created once; the synchronized method keeps two callers from building two
		// trackers.
		if (mTracker == null)
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			// To enable debug logging use: adb shell setprop log.tag.GAv4 DEBUG
			mTracker = analytics.newTracker(R.xml.global_tracker);
			mTracker.enableAdvertisingIdCollection(true);
		}
		return mTracker;
	}

	@Override
	// for MultiDexApplication
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// Set right after the base context is attached so that code run later in this method can
		// already reach the instance.
		sInstance = this;

		// Set Contract for content provider
		Constants.AUTHORITY_MASTER = getResources().getString(R.string.authority);
		// Touches the contract singleton only after the authority string is set, since the
		// contract is built from that value.
		Log.d("e",MasterContract.getInstance().toString());

		// Install the EventBus index as the default EventBus
		EventBus.builder().addIndex(new MyEventBusIndex()).installDefaultEventBus();

		// manage STORAGE_ROOT and STORAGE_ROOT_REMOVED

		Boolean first_run = SP.getDef().getBoolean("IS_FIRST_APP_RUN", true);
		// On first run the default mount is just recorded; no writability check is done yet.
		if(first_run)
		{
			MountPoint mount = Mounts.getDefaultMount(base);
			SP.getDef().edit()
					.putString("STORAGE_ROOT",mount.path)
					.apply();
		}
		else
		{

			// True once a previously removed storage root is writable again and has been restored.
			boolean storageRemmovedProblemSolved = false;
			// if its currently removed check to see if it is now writeable - which means that the app can run without any interruption
			if(SP.getDef().contains("STORAGE_ROOT_REMOVED"))
			{
				String storage_root_removed = SP.getDef().getString("STORAGE_ROOT_REMOVED",null);
				// checking a mount requires writing to that mount
				File path = new File(storage_root_removed,"/");
				// Writes to the mount to test it, so this check has side effects on storage.
				boolean mountWriteable = Mounts.verifyMountWritable(path);
				if(mountWriteable)
				{
					SP.getDef().edit()
							.remove("STORAGE_ROOT_REMOVED")
							.putString("STORAGE_ROOT",storage_root_removed)
							.apply();
					storageRemmovedProblemSolved = true;
				}
			}

			// Runs only if no removed root was restored, so a restored root is not replaced again
			// in the same start.
			if(!storageRemmovedProblemSolved)
			{
				// first does our current saved is writeable, if not then we need to pick a new mount and remove the old
				// checking a mount requires writing to that mount
				String current_storage_root = SP.getDef().getString("STORAGE_ROOT", null);
				// A missing STORAGE_ROOT gives a null parent here, which makes the File resolve
				// against the root path.
				File path = new File(current_storage_root, "/");
				boolean mountWriteable = Mounts.verifyMountWritable(path);
				if(!mountWriteable)
				{
					// The unwritable root is kept as STORAGE_ROOT_REMOVED so it can be tried again
					// on a later start.
					MountPoint mount = Mounts.getDefaultMount(base);
					SP.getDef().edit()
							.putString("STORAGE_ROOT", mount.path)
							.putString("STORAGE_ROOT_REMOVED", current_storage_root)
							.apply();
				}
			}

		}

		// set test net flag when initializing the first time
		boolean build_flavor_is_testnet = BuildConfig.FLAVOR.equals("dev") ? true : false;
		// The flag is stored once, so it records the flavor of the first install.
		if (!SP.getDef().contains("IS_TEST_NET_APP"))
		{
			SP.getDef().edit().putBoolean("IS_TEST_NET_APP", build_flavor_is_testnet).apply();
		}
		if (build_flavor_is_testnet != SP.getDef().getBoolean("IS_TEST_NET_APP", false))
		{
			// after a fresh install or clear data it should work
			Log.e("e","Build flavor inconsistency!");
			// Stops startup when the stored flag and the current flavor differ, for example a dev
			// build over a non-dev install; clearing app data resets it.
			throw new IllegalStateException("Build flavor inconsistency!");
		}

		// Sync log for content provider service
		int ct;
		// The cursor is opened only to log the row count and is closed by try-with-resources; a
		// null cursor is skipped.
		try(Cursor query = getContentResolver().query(MasterContract.Sync.CONTENT_URI,null,null,null,null))
		{
			if (query != null)
			{
				ct = query.getCount();
				Log.e("e","ct="+ct);
			}
		}

		// Fonts are preloaded during startup, before any activity can use them.
		FontManager.preLoadFonts(this);
	}

	// MultiDexApplications are an option when you app is > 64K methods
	@Override public void onCreate()
	{
		super.onCreate();

		// Sends one analytics event on every process start.
		Tracker t = getDefaultTracker();
		// Build and send an Event.
		t.send(new HitBuilders.EventBuilder().setCategory("Info").setAction("MyApplicationOnCreate").build());

		// Must be set before any view inflates vector drawables from resources.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

	}

	public static MyApplication getInstance() { return sInstance; }

	public boolean debug()
	{
		return BuildConfig.DEBUG;
	}

	/**
	 * Shop session state is held for the life of the process, is not persisted, and is null until
	 * set.
	 */
	private  BuyClient buyClient;
	private Customer customer;
	private Shop shop;
	private PaymentToken paymentToken;
	private Checkout checkout;

	public void setBuyClient(BuyClient buyClient) {
		this.buyClient = buyClient;
	}
	public BuyClient getBuyClient()
	{
		return buyClient;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
	public Customer getCustomer()
	{
		return customer;
	}

	public void setShop(Shop shop) {
		this.shop = shop;
	}
	public Shop getShop()
	{
		return shop;
	}

	public void setPaymentToken(PaymentToken paymentToken) {
		this.paymentToken = paymentToken;
	}
	public PaymentToken getPaymentToken() {
		return paymentToken;
	}

	public void setCheckout(Checkout checkout) {
		this.checkout = checkout;
	}
	public Checkout getCheckout()
	{
		return checkout;
	}

}
