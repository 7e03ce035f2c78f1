/*
 * Drives MainActivity under Robolectric to open screens from the navigation drawer or from
 * EventBus events, works their views the way a user would, and checks the outcome in the SP
 * preferences, in the database through the point and user wrappers, in started intents and alarms,
 * and on the stub shop server. Each test calls startMain first, which syncs the seeded trail and
 * sets mMain, the field that the drawer, fragment and dialog helpers read. fromDrawer and shown
 * wait for the active fragment to be of the wanted class. views, shownText and clickText first lay
 * out the whole window at a fixed 1080 by 1920 size, then search its visible views in depth-first
 * order.
 */
package com.taldatra.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.taldatra.app.AppTest;
import com.taldatra.app.R;
import com.taldatra.app.StubServers;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.autocomplete.Item;
import com.taldatra.app.autocomplete.LinkTokenView;
import com.taldatra.app.filesystem.MountPoint;
import com.taldatra.app.filesystem.Mounts;
import com.taldatra.app.fragments.dialogs.ItemPickerDialog;
import com.taldatra.app.fragments.resupply.OrdersFragment;
import com.taldatra.app.fragments.resupply.ResupplyOrderFragment;
import com.taldatra.app.hampclientwrappers.PointWrapper;
import com.taldatra.app.hampclientwrappers.ReadType;
import com.taldatra.app.hampclientwrappers.UserWrapper;
import com.taldatra.app.intro.CreateAccountFragment;
import com.taldatra.app.services.shopping.InventoryDownloaderService;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Events.EventShowFragment;
import com.taldatra.app.util.SP;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.PrivilegeType;
import com.taldatra.hamp.type.Resource;
import com.taldatra.hamp.type.Tag;
import com.taldatra.hamp.type.User;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Screens that MainActivity's fragment switching opens, as the drawer and the app's events open
 * them: the feed (3), settings (8), the compass (9), photo detail (13) with its metadata editor
 * (17), and resupply's orders (7) and order wizard (19).
 */
public class ScreensTest extends AppTest {

	/**
	 * Set by startMain; until then it is null, and every helper that reaches the activity, its
	 * fragment manager or its active fragment would fail.
	 */
	private MainActivity mMain;

	@Test
	public void feedOpensFromTheDrawerAndListsTheTrailsEvents() throws Exception {
		startMain();
		// Drawer entry 3 is clicked as list row 4, since fromDrawer skips the header row.
		FeedFragment feed = (FeedFragment) fromDrawer(FeedFragment.class, 3);
		// what hikers added, newest first, each at its place on the trail (the mileage the stand-in
		// computed for it)
		String cards = String.format("(?s).*reported on . Cedar Spring\n.* at Trail %.2f mi\n.*created new . Obsidian Store\n.* at Trail %.2f mi .*",
				mainMileage(3004) * 1e-5, mainMileage(3007) * 1e-5);
		// The (?s) flag lets .* run across the newlines that shownText puts between views; each
		// mileage is mileagee5 scaled by 1e-5 to two places, so 123456 would read "1.23".
		waitUntil("the feed's cards", () -> shownText(feed.getView()).matches(cards), 10000);

		// scrolling a feed shorter than one window keeps the window at the first record
		feed.getEndlessRecyclerViewScrollListener().onScrolled(feed.getRecyclerView(), 0, 1);
		idleFor(100);
		// getInt's default of 0 means a missing offset key passes as well as a stored 0.
		assertEquals(0, SP.getDef().getInt(feed.getLoaderOffsetSP(), 0));
	}

	/**
	 * Takes the first mileage the point's set yields; a point with no mileage makes next() throw.
	 */
	private static int mainMileage(long pointId) throws Exception {
		return new PointWrapper().read(pointId, Optional.absent(), false, true, ReadType.USER)
				.getMileages().iterator().next().getMileagee5();
	}

	@Test
	public void compassShowsTheHeadingTheSensorGives() throws Exception {
		// the broadcaster is the process's one: a test before this one ran another app's sensors
		Field broadcaster = CompassSensorBroadcaster.class.getDeclaredField("sInstance");
		// The field is static, so both get and set take a null target; clearing it makes
		// getInstance build a new broadcaster on this test's SensorManager.
		broadcaster.setAccessible(true);
		broadcaster.set(null, null);
		SensorManager sensors = (SensorManager) MyApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
		// The sensor is added before startMain so that the compass finds it when it registers its
		// listener.
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		shadowOf(sensors).addSensor(rotation);
		startMain();
		CompassFragment compass = (CompassFragment) fromDrawer(CompassFragment.class, 9);
		assertTrue(shadowOf(sensors).hasListener(CompassSensorBroadcaster.getInstance(), rotation));
		// a quarter turn about the vertical axis: the device faces east
		float s = (float) Math.sin(Math.toRadians(-45));
		float c = (float) Math.cos(Math.toRadians(-45));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(rotation).setValues(new float[]{0, 0, s, c}).build());
		idleFor(50);
		String heading = ((TextView) compass.getView().findViewById(R.id.compass_heading)).getText().toString();
		// The heading text is passed as the failure message, so a wrong direction shows what was
		// displayed.
		assertTrue(heading, heading.endsWith(" E"));

		// turning on the same way round, ten degrees at a time, for more than three turns: every
		// heading shown stays between 0 and 359 degrees
		for (int a = 10; a <= 1200; a += 10) {
			// Half of the total angle, in radians; a runs up to 1200 degrees, so the sequence
			// passes 360 three times and then goes 120 degrees further.
			float half = (float) Math.toRadians(a / 2.0);
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(rotation).setValues(new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build());
			idleFor(5);
			heading = ((TextView) compass.getView().findViewById(R.id.compass_heading)).getText().toString();
			// The number is the text before the degree sign; text without that sign makes indexOf
			// return -1 and substring throw.
			int degrees = Integer.parseInt(heading.substring(0, heading.indexOf('\u00B0')));
			assertTrue(heading, degrees >= 0 && degrees < 360);
		}
	}

	@Test
	public void settingsShowTheWalkPickItsStartPointAndSyncNow() throws Exception {
		startMain();
		SettingsFragment settings = (SettingsFragment) fromDrawer(SettingsFragment.class, 8);
		// shownText puts one view per line, so this contains check also fixes the order of the
		// trail name, labels and towns.
		waitUntil("the trail and its walk", () -> shownText(settings.getView())
				.contains("Granite Ridge Trail\nTrails\nCreate new trail\nStart point\nPine Hollow\nEnd point\nGranite Gap"), 5000);

		((View) settings.getView().findViewById(R.id.settings_start_point).getParent()).performClick();
		idleFor(100);
		// The idle gives the dialog fragment's transaction time to commit, so its tag can be
		// found.
		ItemPickerDialog picker = (ItemPickerDialog) mMain.getFragmentManager().findFragmentByTag("dialog_pick_start_point");
		LinkTokenView towns = picker.getDialog().findViewById(R.id.searchView);
		// Adds every suggestion named Obsidian Flat; if none matches, nothing is added and the id
		// check that follows fails.
		for (int i = 0; i < towns.getAdapter().getCount(); i++) {
			if ("Obsidian Flat".equals(((Item) towns.getAdapter().getItem(i)).getName())) {
				towns.addObject((Item) towns.getAdapter().getItem(i));
			}
		}
		((android.app.AlertDialog) picker.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(50);
		// The -1 default makes a missing key fail, since the expected town id is 1500.
		assertEquals(1500, SP.getDef().getLong("SELECTED_START_TOWN_ID", -1));
		waitUntil("the new start point", () -> shownText(settings.getView()).contains("Start point\nObsidian Flat"), 5000);

		// Captured first, so that only a strictly later start time proves the tap began a sync.
		long before = SP.getDef().getLong("LAST_SYNC_TIME_STARTED", 0);
		Toolbar toolbar = settings.getView().findViewById(R.id.toolbar_legacy);
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_sync_now, 0));
		waitUntil("a sync", () -> SP.getDef().getLong("LAST_SYNC_TIME_STARTED", 0) > before, 5000);
	}

	@Test
	public void settingsRenameTheSignedInUserAndLogOut() throws Exception {
		startMain();
		SettingsFragment settings = (SettingsFragment) fromDrawer(SettingsFragment.class, 8);
		View account = settings.getView().findViewById(R.id.settings_logged_in);
		View create = settings.getView().findViewById(R.id.settings_create_account);
		// With no stored user id, the account block is hidden and the create-account link shows.
		assertEquals(View.GONE, account.getVisibility());
		assertEquals(View.VISIBLE, create.getVisibility());

		// signed in as the seeded user 501
		SP.getDef().edit().putLong("id", 501).putString("displayname", "Ann").commit();
		// The idle gives the screen time to react to the preference change.
		idleFor(50);
		assertEquals(View.VISIBLE, account.getVisibility());
		EditText name = settings.getView().findViewById(R.id.settings_displayname);
		assertEquals("Ann", name.getText().toString());
		name.setText("Ann of the Ridge");
		settings.getView().findViewById(R.id.settings_save_displayname).performClick();
		waitUntil("the new name", () -> "Ann of the Ridge".equals(SP.getDef().getString("displayname", null)), 5000);
		// Reading user 501 through the wrapper shows the new name reached the database, not only
		// SP.
		User me = new UserWrapper().read(501, Optional.<Long>absent(), true, true, ReadType.USER, true, true);
		assertEquals("Ann of the Ridge", me.getDisplayname());

		// clickText climbs from the label to the nearest ancestor that has a click listener.
		clickText(settings.getView(), "Log out");
		idleFor(50);
		// Log out leaves -1 under id; the default of 0 makes a removed key fail the check.
		assertEquals(-1, SP.getDef().getLong("id", 0));
		assertEquals(View.GONE, account.getVisibility());
		create.performClick();
		idleFor(200);
		assertTrue(mMain.getActiveFragment() instanceof CreateAccountFragment);
	}

	@Test
	public void settingsMoveTheDataToTheOtherStorageAndRestart() throws Exception {
		startMain();
		SettingsFragment settings = (SettingsFragment) fromDrawer(SettingsFragment.class, 8);
		String from = Mounts.getRoot();
		List<MountPoint> mounts = Mounts.getAllMounts(MyApplication.getInstance());
		// With mounts A and B: a root of A gives index 1 (B), and a root of B gives index 0 (A).
		int other = mounts.get(0).path.equals(from) ? mounts.size() - 1 : 0;
		String to = mounts.get(other).path;

		((Spinner) settings.getView().findViewById(R.id.storageDirSpinner)).setSelection(other);
		// A spinner dispatches its new selection during layout, so the confirm dialog only appears
		// once the window has been laid out.
		layOut(settings.getView());
		idleFor(50);
		android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The confirm message must name the target path.
		assertTrue(shadowOf(confirm).getMessage().toString().contains(to));
		// the move ends the process, for the restart to open the data where it now lives
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new ExitTrap());
		try {
			confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
			// The condition never holds, so this keeps running queued work until the app's
			// System.exit throws ExitTrap.Exited out of it.
			waitUntil("the moved data", () -> false, 10000);
		} catch (ExitTrap.Exited exited) {
			// System.exit was called
		} finally {
			// Restored in finally, so the trap does not outlive this test even when an assertion
			// fails.
			System.setSecurityManager(before);
		}
		// After the move, SP points at the new root, and master.db exists there and no longer in
		// the old one.
		assertEquals(to, SP.getDef().getString("STORAGE_ROOT", null));
		assertTrue(new File(to, "master.db").exists());
		assertFalse(new File(from, "master.db").exists());
		assertTrue(mMain.isFinishing());
		// The restart is the next alarm scheduled; its pending intent must start MainActivity.
		ShadowAlarmManager.ScheduledAlarm restart = shadowOf((AlarmManager) MyApplication.getInstance()
				.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(MainActivity.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void photoDetailShowsThePointsPhotoRotatesItAndDeletesIt() throws Exception {
		startMain();
		DetailPhotoFragment photo = showPointPhoto();
		Toolbar toolbar = photo.getView().findViewById(R.id.toolbar_legacy);

		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_rotate_clockwise, 0));
		// tags gives one k=v per line, so this contains check matches the orientation tag.
		waitUntil("the photo turned", () -> tags(photo).contains("exif:orientation=" + ExifInterface.ORIENTATION_ROTATE_270), 5000);

		// The adapter is kept before the delete so its bus registration can still be checked once
		// the screen has closed.
		Object pages = ((ViewPager) photo.getView().findViewById(R.id.photo_view_pager)).getAdapter();
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_delete_resource, 0));
		waitUntil("back on the map", () -> mMain.getActiveFragment() instanceof GoogleMapFragment, 5000);
		// the closed screen's photo pages no longer take the bus's events
		assertFalse(EventBus.getDefault().isRegistered(pages));
		Point point = new PointWrapper().read(POINT_WITH_PHOTO, Optional.<Long>absent(), true, true, ReadType.USER);
		// Passes when each resource is either a different one or, if it is the photo, has a
		// non-zero deleted value.
		for (Resource r : point.getResources()) {
			assertTrue(r.getId() != PHOTO || r.getDeleted() != 0);
		}
	}

	@Test
	public void photoMetadataIsEditedAndSavedFromThePhotoDetail() throws Exception {
		startMain();
		// signed in as a user whom HAMP lets describe photos on the trail
		Map<Long, Set<PrivilegeType>> privileges = new HashMap<>();
		// Privileges are keyed by trail id; this grants the photo-metadata right on the seeded
		// trail only.
		privileges.put(TRAIL_ID, EnumSet.of(PrivilegeType.EDIT_PHOTO_METADATA));
		SP.getDef().edit().putLong("id", 501).putString("displayname", "Ann").putPrivilegeTypeMap(privileges).commit();
		DetailPhotoFragment photo = showPointPhoto();
		photo.getView().findViewById(R.id.photo_details).performClick();
		idleFor(50);
		// The idle before this lookup lets the metadata dialog's fragment commit, so its tag can
		// be found.
		DialogFragment details = (DialogFragment) mMain.getFragmentManager().findFragmentByTag("photo_metadata_dialog");
		((android.support.v7.app.AlertDialog) details.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // EDIT
		View editor = shown(PhotoMetadataEditFragment.class).getView();
		// The add button becomes visible once the photo's tags have loaded.
		waitUntil("the photo's tags", () -> editor.findViewById(R.id.btnAddNewItem).getVisibility() == View.VISIBLE, 5000);

		editor.findViewById(R.id.btnAddNewItem).performClick();
		// the date as its picker writes it; it is kept as the time of day 0 of that date
		((EditText) editor.findViewById(R.id.et)).setText("June 01, 2024");
		// Parsed with the default locale and time zone; the saved meta:date tag must equal these
		// epoch milliseconds.
		long taken = new SimpleDateFormat("MMMM dd, yyyy").parse("June 01, 2024").getTime();
		mMain.onBackPressed(); // saves
		waitUntil("the photo detail again", () -> mMain.getActiveFragment() instanceof DetailPhotoFragment, 5000);
		// Reads the fragment on show now rather than the earlier photo reference.
		waitUntil("the saved date", () -> tags((DetailPhotoFragment) mMain.getActiveFragment()).contains("meta:date=" + taken), 5000);
	}

	@Test
	public void resupplyOrderGoesFromDateAndAddressThroughTheShopToCheckout() throws Exception {
		startMain();
		OrdersFragment orders = (OrdersFragment) fromDrawer(OrdersFragment.class, 7);
		// the inventory download MainActivity started (Robolectric runs no started service itself)
		Intent started;
		// Empties the queue of started services and runs only the inventory downloader, with flags
		// 0 and start id 1.
		while ((started = shadowOf(MyApplication.getInstance()).getNextStartedService()) != null) {
			if (InventoryDownloaderService.class.getName().equals(started.getComponent().getClassName())) {
				Robolectric.buildService(InventoryDownloaderService.class, started).create().startCommand(0, 1);
			}
		}
		orders.getView().findViewById(R.id.letsgo).performClick();
		ResupplyOrderFragment order = (ResupplyOrderFragment) shown(ResupplyOrderFragment.class);
		ViewPager steps = order.getView().findViewById(R.id.resupply_pager);
		assertEquals(0, steps.getCurrentItem());

		// the delivery date: a day two weeks ahead
		Calendar eta = Calendar.getInstance();
		// Two weeks from now, in the default time zone.
		eta.add(Calendar.DATE, 14);
		MaterialCalendarView calendar = steps.findViewById(R.id.calendarView);
		calendar.setCurrentDate(eta);
		// The calendar's day views must be measured and placed before clickDay searches them.
		layOut(calendar);
		clickDay(calendar, CalendarDay.from(eta));
		waitUntil("the shipping step", () -> steps.getCurrentItem() == 1, 5000);

		// the trail's post office is offered; shipping to an address typed in, then on to the shop
		View shipping = page(steps, 1);
		waitUntil("the post office", () -> shownText(shipping).contains("Pine Hollow Post Office"), 5000);
		((EditText) shipping.findViewById(R.id.input_address1)).setText("1 Main St");
		((EditText) shipping.findViewById(R.id.input_city)).setText("Bend");
		((EditText) shipping.findViewById(R.id.input_state)).setText("OR");
		((EditText) shipping.findViewById(R.id.input_zip)).setText("97701");
		// Moves straight to the category step; the pages that follow are reached by tapping cards.
		steps.setCurrentItem(2);
		clickCard(steps, 2, "Trail Food");
		waitUntil("the products", () -> steps.getCurrentItem() == 3, 5000);
		clickCard(steps, 3, "Instant Oatmeal");
		waitUntil("the product", () -> steps.getCurrentItem() == 4, 5000);
		waitUntil("its details", () -> shownText(page(steps, 4)).contains("Instant Oatmeal"), 5000);
		page(steps, 4).findViewById(R.id.add_to_cart_button).performClick();

		steps.setCurrentItem(5);
		waitUntil("the cart", () -> shownText(page(steps, 5)).contains("Instant Oatmeal"), 5000);
		page(steps, 5).findViewById(R.id.checkout_button).performClick();
		waitUntil("the shop's checkout page", () -> {
			// peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
			// still returns it.
			Intent next = shadowOf(mMain).peekNextStartedActivity();
			return next != null && next.getData() != null && next.getData().toString().startsWith(StubServers.shop.getBaseUrl());
		}, 10000);
		// the shop has the order: the cart, the date and the address
		String checkout;
		// The \A delimiter makes the whole response body a single token, read by one call to
		// next().
		try (java.util.Scanner page = new java.util.Scanner(new java.net.URL(
				shadowOf(mMain).getNextStartedActivity().getData().toString()).openStream(), "UTF-8").useDelimiter("\\A")) {
			checkout = page.next();
		}
		assertTrue(checkout, checkout.contains("Instant Oatmeal"));
		// Formatted with Android's DateFormat in the same pattern the ETA line uses.
		assertTrue(checkout, checkout.contains("ETA: " + android.text.format.DateFormat.format("MMMM dd, yyyy", eta.getTime())));
		assertTrue(checkout, checkout.contains("Ship to: 1 Main St, Bend, OR 97701"));

		// saved: the orders list shows it
		page(steps, 5).findViewById(R.id.save_button).performClick();
		shown(OrdersFragment.class);
		// The order list uses the short month name, unlike the checkout's full one.
		String date = new SimpleDateFormat("MMM dd, yyyy").format(eta.getTime());
		// Each order row shows the date, the city, the state and zip, the item count and the
		// total, one per line.
		waitUntil("the order listed", () -> shownText(orders.getView()).contains(date + "\nBend\nOR 97701\n1 item\n$4.50"), 5000);
	}

	/** The view of the wizard's step at the position (its pager names its steps so). */
	private View page(ViewPager steps, int position) {
		// The steps are child fragments of the wizard; asking before a step exists makes
		// findFragmentByTag return null, so getView throws.
		Fragment order = (Fragment) mMain.getActiveFragment();
		return order.getChildFragmentManager().findFragmentByTag("android:switcher:" + steps.getId() + ":" + position).getView();
	}

	/** Taps the card whose title the step's list shows, once the list has loaded. */
	private void clickCard(ViewPager steps, int position, String title) throws Exception {
		// The list loads asynchronously, so the title must be on show before clickText can find
		// it.
		waitUntil(title, () -> shownText(page(steps, position)).contains(title), 10000);
		clickText(page(steps, position), title);
	}

	/** Taps the calendar's day, as the user does. */
	private static void clickDay(MaterialCalendarView calendar, CalendarDay day) throws Exception {
		// Day views are matched by simple class name; only enabled ones count, and each one's
		// declared getDate is called by reflection.
		for (View v : views(calendar)) {
			if ("DayView".equals(v.getClass().getSimpleName()) && v.isEnabled()) {
				Method date = v.getClass().getDeclaredMethod("getDate");
				date.setAccessible(true);
				if (day.equals(date.invoke(v))) {
					v.performClick();
					return;
				}
			}
		}
		// Reached when no enabled day on show has that date.
		throw new AssertionError("no day " + day);
	}

	private static final long POINT_WITH_PHOTO = 3008;
	private static final long PHOTO = 7101;

	/** Opens the photo of the seeded point as the map's photo pager does, over the map. */
	private DetailPhotoFragment showPointPhoto() throws Exception {
		// The detail keys are committed before the event is posted, so they are in place when
		// screen 13 opens.
		SP.getDef().edit().putLong("DETAIL_ID", POINT_WITH_PHOTO).putLong("DETAIL_VERSION", 0)
				.putInt("DETAIL_TYPE", DetailTypeEnum.POINT).putLong("DETAIL_MP", PHOTO).commit();
		EventBus.getDefault().post(new EventShowFragment(EventShowFragment.Type.REGULAR, 13,
				Optional.of(PHOTO), Optional.<Long>absent(), null, Optional.of(0)));
		DetailPhotoFragment photo = (DetailPhotoFragment) shown(DetailPhotoFragment.class);
		ViewPager pager = photo.getView().findViewById(R.id.photo_view_pager);
		// One page means the point's single photo has loaded.
		waitUntil("the point's photo", () -> pager.getAdapter().getCount() == 1, 5000);
		assertEquals(PHOTO, photo.getResourceId());
		return photo;
	}

	private static String tags(DetailPhotoFragment photo) {
		// Joins the active resource's tags as one k=v per line, each ending in a newline.
		StringBuilder sb = new StringBuilder();
		for (Tag t : photo.getActiveResourceTagList()) {
			sb.append(t.getK()).append('=').append(t.getV()).append('\n');
		}
		return sb.toString();
	}

	/** Turns System.exit into an exception, so that the test survives the app's restart. */
	private static final class ExitTrap extends SecurityManager {
		/**
		 * A type of its own, so the test catches only this exit and not other SecurityExceptions.
		 */
		static final class Exited extends SecurityException {
		}

		@Override
		public void checkExit(int status) {
			// Throwing here stops System.exit before the JVM halts.
			throw new Exited();
		}

		@Override
		public void checkPermission(java.security.Permission perm) {
		}

		@Override
		public void checkPermission(java.security.Permission perm, Object context) {
		}
	}

	private void startMain() throws Exception {
		// The trail's data is synced before the activity is built, so the screens open on seeded
		// content.
		syncSeededTrail();
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The idle lets the activity's first posted work run.
		idleFor(100);
	}

	/** Picks the screen in the navigation drawer (row 0 is its header) as the user does. */
	private Fragment fromDrawer(Class<? extends Fragment> cls, int which) throws Exception {
		// The home item opens the drawer, as the toolbar's navigation button does.
		mMain.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settleDrawer();
		ListView drawer = mMain.findViewById(R.id.drawer_lv);
		// which + 1 skips the header row, and is passed as both position and id.
		drawer.performItemClick(drawer.getAdapter().getView(which + 1, null, drawer), which + 1, which + 1);
		settleDrawer();
		return shown(cls);
	}

	/** The screen on show once it is of the class and has its view. */
	private Fragment shown(Class<? extends Fragment> cls) throws Exception {
		waitUntil(cls.getSimpleName(), () -> cls.isInstance(mMain.getActiveFragment())
				&& ((Fragment) mMain.getActiveFragment()).getView() != null, 5000);
		idleFor(100);
		return (Fragment) mMain.getActiveFragment();
	}

	/** Robolectric draws no frames: each frame's scroll step of the drawer's slide is run here. */
	private void settleDrawer() {
		DrawerLayout drawer = mMain.findViewById(R.id.drawer_layout);
		// One hundred 16 ms frames give 1.6 seconds, enough for the slide to finish.
		for (int frame = 0; frame < 100; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
	}

	private static void layOut(View v) {
		// Lays out the whole window from its root, not only v, at exact sizes.
		View root = v.getRootView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
	}

	/** Taps the first view showing the text, or the nearest one holding it that takes taps. */
	private static void clickText(View root, String text) {
		for (View v : views(root)) {
			if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
				// Climbs parents until one has a click listener, so a label inside a card taps the
				// card.
				while (!v.hasOnClickListeners()) {
					v = (View) v.getParent();
				}
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no " + text);
	}

	/** The text of every visible TextView under the view, in layout order. */
	static String shownText(View root) {
		StringBuilder sb = new StringBuilder();
		for (View v : views(root)) {
			// Any TextView subclass, such as EditText or Button, adds its text as well.
			if (v instanceof TextView) {
				sb.append(((TextView) v).getText()).append('\n');
			}
		}
		return sb.toString();
	}

	/** The view and its visible descendants, laid out, in layout order. */
	private static List<View> views(View root) {
		// Layout comes first so that the visibility and children seen are current.
		layOut(root);
		List<View> found = new ArrayList<>();
		collect(root, found);
		return found;
	}

	private static void collect(View v, List<View> found) {
		// A view that is not VISIBLE is skipped together with its whole subtree.
		if (v.getVisibility() == View.VISIBLE) {
			found.add(v);
			// The loop condition checks for ViewGroup first, so a plain view adds no children.
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), found);
			}
		}
	}
}
