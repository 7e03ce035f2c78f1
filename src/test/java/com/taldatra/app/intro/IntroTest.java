/*
 * Drives the app's intro flow under Robolectric, with StubServers answering the sync where a test
 * needs trails. Most tests build an activity, act on its buttons, spinners or dialogs, then check
 * which screen it started next and the values left in SP.getDef() preferences. Several also read
 * the point count or the database path through the master content provider. Asynchronous work is
 * awaited with waitUntil or idleFor before each assertion, so every check follows the work it
 * depends on. Purchases recorded through BillingService are cleared after each test, so the paid
 * trail starts unbought in the next one.
 */
package com.taldatra.app.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.google.common.base.Optional;
import com.taldatra.app.AppTest;
import com.taldatra.app.R;
import com.taldatra.app.StubServers;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.filesystem.Mounts;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.InitialSyncState;
import com.taldatra.app.util.Events.EventShowFragment;
import com.taldatra.app.util.SP;
import com.taldatra.hamp.type.Selector;
import com.taldatra.hamp.type.Tag;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The intro flow from the launcher: routing, storage-gone recovery, the trail picker with its
 * purchase gate, confirming a trail and the disclaimer.
 */
public class IntroTest extends AppTest {

	/**
	 * Id of the trail that needs a purchase; the picker tests expect it at index 1 of the trail
	 * pager, and the settings test waits for SELECTED_TRAIL to take this value once PAID_TRAIL_SKU
	 * is bought.
	 */
	private static final long PAID_TRAIL_ID = 200;
	/**
	 * Product id recorded as bought in the settings test, so the inventory reports the paid trail
	 * as purchased.
	 */
	private static final String PAID_TRAIL_SKU = "trail_cinder_cone_loop";

	/**
	 * Runs after each test, so a purchase recorded by one test cannot unlock the paid trail in
	 * another.
	 */
	@After
	public void forgetPurchases() {
		BillingService.clearPurchasesForTest();
	}

	/**
	 * With INTRO_SEEN set, the launcher goes to MainActivity. Adding STORAGE_ROOT_REMOVED while
	 * the flag is still set sends it to recovery instead, so the removed-storage check wins over
	 * the seen flag.
	 */
	@Test
	public void launcherRoutesToMainOnceTheIntroWasSeenAndToRecoveryWhenTheStorageRootIsGone() throws Exception {
		SP.getDef().edit().putBoolean("INTRO_SEEN", true).commit();
		assertEquals(MainActivity.class.getName(), routedFrom(IntroActivity.class));

		SP.getDef().edit().putString("STORAGE_ROOT_REMOVED", "/mnt/gone").commit();
		assertEquals(RootMountNotAccessibleActivity.class.getName(), routedFrom(IntroActivity.class));
	}

	/**
	 * Right moves from page 0 to page 1. Left on an early page skips to PICK_TRAIL_POSITION, where
	 * left turns into Back (to page 4 here) and right reads Select.
	 */
	@Test
	public void introPagesLeadToThePickerWhichRefusesThePaidTrailAndConfirmsTheFreeOneThenToAccountAndDisclaimer() throws Exception {
		StubServers.startAndPointAppAtThem();
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		ViewPager pager = intro.findViewById(R.id.pager);
		Button left = intro.findViewById(R.id.btnLeft);
		Button right = intro.findViewById(R.id.btnRight);
		assertFalse(intro.isFinishing());
		assertEquals(0, pager.getCurrentItem());

		right.performClick();
		assertEquals(1, pager.getCurrentItem());
		left.performClick(); // Skip
		assertEquals(IntroActivity.PICK_TRAIL_POSITION, pager.getCurrentItem());
		assertEquals("Select", right.getText().toString());
		left.performClick(); // Back
		assertEquals(4, pager.getCurrentItem());
		right.performClick();
		assertEquals(IntroActivity.PICK_TRAIL_POSITION, pager.getCurrentItem());

		// the first sync brings the trails down: the paid one is refused, the free one confirmed
		ViewPager trails = intro.findViewById(R.id.trail_view_pager);
		// The picker pager fills from the first sync. The inventory must exist before Select so
		// the purchase check has something to read, so both are awaited, with a limit of 30000.
		waitUntil("both trails and the billing inventory", () -> trails.getAdapter().getCount() == 2
				&& intro.getIabHandler().getInventory() != null, 30000);
		// Index 1 holds the paid trail, as the assertion on the selected selector's id shows.
		trails.setCurrentItem(1);
		assertEquals(PAID_TRAIL_ID, intro.mTrailPagerSelectedSelector.getId());
		right.performClick(); // Select
		idleFor(100);
		// A refusal means no confirm dialog, an alert shown instead, and SELECTED_TRAIL still
		// unset.
		assertNull("the unpaid stand-in refuses the paid trail", confirmDialog(intro));
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(SP.getDef().contains("SELECTED_TRAIL"));

		trails.setCurrentItem(0);
		right.performClick();
		idleFor(100);
		ConfirmSelectedTrailDialog confirm = confirmDialog(intro);
		assertNotNull("a free trail goes straight to the confirm dialog", confirm);
		AlertDialog dialog = (AlertDialog) confirm.getDialog();
		assertEquals("Granite Ridge Trail", ((TextView) dialog.findViewById(R.id.selector_name)).getText().toString());
		((Spinner) dialog.findViewById(R.id.spinnerAllow3G)).setSelection(1); // WiFi only
		idleFor(50);
		assertFalse(SP.getDef().getBoolean("DOWNLOAD_OVER_3G", true));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming saves the trail id and its start and end town ids, resets INITIAL_SYNC_STATE
		// to NOT_STARTED, and moves the pager to the account page at index 6.
		waitUntil("the account page", () -> pager.getCurrentItem() == 6, 10000);
		assertEquals(TRAIL_ID, SP.getDef().getLong("SELECTED_TRAIL", -1));
		assertEquals(1000, SP.getDef().getLong("SELECTED_START_TOWN_ID", -1));
		assertEquals(2000, SP.getDef().getLong("SELECTED_END_TOWN_ID", -1));
		assertEquals(InitialSyncState.NOT_STARTED.convert(), SP.getDef().getInt("INITIAL_SYNC_STATE", -1));

		// On the account page the right button skips it, finishes the intro and starts
		// DisclaimerActivity.
		right.performClick(); // Skip the account
		assertTrue(intro.isFinishing());
		assertEquals(DisclaimerActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Checks that the ETA dialog for a trail not yet downloadable is rebuilt from the saved
	 * instance state alone.
	 */
	@Test
	public void aComingSoonTrailsDialogComesBackWhenTheProcessWasKilled() throws Exception {
		StubServers.startAndPointAppAtThem();
		ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
		// a trail that cannot be downloaded yet, picked: the dialog tells when it comes
		Selector comingSoon = new Selector().setId(300).setVersion(1).setShortname("BRT").setLongname("Basalt Rim Trail")
				.setTags(new HashSet<>(Collections.singleton(new Tag().setK("eta").setV("spring").setDeleted(0))));
		// The eta tag marks the trail as coming later, so this click opens the ETA dialog rather
		// than the confirm dialog.
		intro.get().getIabHandler().handleTrailClick(comingSoon);
		idleFor(100);
		// the system kills the process in the background, then brings the screen back from its state
		Bundle saved = new Bundle();
		intro.pause().stop().saveInstanceState(saved).destroy();
		// Clearing the dialog class's static mActivity and mSelector by reflection imitates a
		// fresh process, where statics start empty. Without it, the restored dialog could read the
		// old values, and the test would not show that the state bundle is enough.
		for (String field : new String[] {"mActivity", "mSelector"}) {
			Field f = ShowTrailETAInfoDialog.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		}
		IntroActivity back = Robolectric.buildActivity(IntroActivity.class).setup(saved).get();
		idleFor(100);
		// The fragment manager recreates the dialog under its tag, and its header must show the
		// trail's long name taken from the restored state.
		DialogFragment eta = (DialogFragment) back.getFragmentManager().findFragmentByTag("show_trail_eta_info_dialog");
		assertEquals("Basalt Rim Trail", ((TextView) eta.getDialog().findViewById(R.id.header)).getText().toString());
	}

	/**
	 * Choosing a storage in the confirm dialog writes STORAGE_ROOT at once, yet the database moves
	 * there only after Download is confirmed.
	 */
	@Test
	public void theStorageChosenWhenConfirmingATrailHoldsItsDatabase() throws Exception {
		StubServers.startAndPointAppAtThem();
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		intro.findViewById(R.id.btnRight).performClick();
		intro.findViewById(R.id.btnLeft).performClick(); // Skip to the trail picker
		ViewPager trails = intro.findViewById(R.id.trail_view_pager);
		waitUntil("the trails", () -> trails.getAdapter().getCount() == 2 && intro.getIabHandler().getInventory() != null, 30000);
		intro.findViewById(R.id.btnRight).performClick(); // Select the free trail
		idleFor(100);
		AlertDialog dialog = (AlertDialog) confirmDialog(intro).getDialog();
		Spinner storage = dialog.findViewById(R.id.storageDirSpinner);
		// The last spinner entry is internal storage, whose path is the app's files dir.
		storage.setSelection(storage.getCount() - 1); // Internal storage
		idleFor(50);
		String internal = MyApplication.getInstance().getFilesDir().getAbsolutePath();
		assertEquals(internal, SP.getDef().getString("STORAGE_ROOT", null));
		// Before confirming, the open database still lives outside the chosen storage.
		assertFalse(provider().getDatabase().getPath().startsWith(internal));

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Download
		waitUntil("the trail switched", () -> ((ViewPager) intro.findViewById(R.id.pager)).getCurrentItem() == 6, 10000);
		assertTrue(provider().getDatabase().getPath().startsWith(internal));
	}

	/**
	 * From settings (fragment 8 posted on the event bus), picking the trail already in use returns
	 * without a confirm dialog and keeps its 12 points. The paid trail is refused until bought;
	 * once it is bought, confirming it switches trails and resyncs.
	 */
	@Test
	public void trailsFromSettingsKeepTheCurrentTrailAndSwitchToThePaidOneOncePurchased() throws Exception {
		syncSeededTrail();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		EventBus.getDefault().post(new EventShowFragment(EventShowFragment.Type.REGULAR, 8,
				Optional.<Long>absent(), Optional.<Long>absent(), null, Optional.<Integer>absent()));
		idleFor(100);
		clickText(main.getWindow().getDecorView(), "Trails");
		ViewPager trails = trailPicker(main);
		waitUntil("the billing inventory", () -> main.getIabHandler().getInventory() != null, 10000);

		// the trail already walked: back to settings, nothing reset
		clickText(trails, "Granite Ridge Trail");
		idleFor(100);
		assertNull(confirmDialog(main));
		assertFalse(main.getActiveFragment() instanceof MainFragmentTrailPicker);
		assertEquals(12, points());

		clickText(main.getWindow().getDecorView(), "Trails");
		// The same pager instance comes back, so the index set next applies to the pager on
		// screen.
		assertEquals(trails, trailPicker(main));
		trails.setCurrentItem(1);
		clickText(trails, "Cinder Cone Loop");
		idleFor(100);
		assertNull("the unpaid stand-in refuses the paid trail", confirmDialog(main));

		// Recording the purchase is not enough by itself: the inventory must report it for the
		// selected selector before the second tap reaches the confirm dialog.
		BillingService.recordPurchaseForTest(main, PAID_TRAIL_SKU);
		waitUntil("the purchase in the inventory", () -> main.getIabHandler().isTrailPurchased(main.mTrailPagerSelectedSelector), 10000);
		clickText(trails, "Cinder Cone Loop");
		idleFor(100);
		((AlertDialog) confirmDialog(main).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the trail's settings are taken and the database starts again with the new trail
		waitUntil("the switched trail synced", () -> SP.getDef().getLong("SELECTED_TRAIL", -1) == PAID_TRAIL_ID
				&& SP.getDef().getInt("INITIAL_SYNC_STATE", -1) == InitialSyncState.COMPLETE.convert(), 30000);
		// The database starts over for the new trail. It has no points, the long name and circular
		// flag come from the paid trail, and no start town is stored.
		assertEquals(0, points());
		assertEquals("Cinder Cone Loop", SP.getDef().getString("SELECTED_SELECTOR_LONGNAME", null));
		assertTrue(SP.getDef().getBoolean("IS_MAINLINE_CIRCULAR", false));
		assertFalse(SP.getDef().contains("SELECTED_START_TOWN_ID"));
		assertFalse(main.getActiveFragment() instanceof MainFragmentTrailPicker);
	}

	/**
	 * Disagree finishes without starting anything and leaves INTRO_SEEN false. Agree sets the flag
	 * and starts MainActivity.
	 */
	@Test
	public void disclaimerAcceptOpensMainAndDeclineLeavesTheIntroUnseen() throws Exception {
		Activity declined = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
		clickText(declined, "Disagree");
		assertTrue(declined.isFinishing());
		assertNull(shadowOf(declined).getNextStartedActivity());
		assertFalse(SP.getDef().getBoolean("INTRO_SEEN", false));

		Activity accepted = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
		clickText(accepted, "Agree");
		assertTrue(accepted.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(accepted).getNextStartedActivity().getComponent().getClassName());
		assertTrue(SP.getDef().getBoolean("INTRO_SEEN", false));
	}

	/**
	 * Seeds a trail onto the files dir as the chosen storage. It then fakes that storage's loss by
	 * pointing STORAGE_ROOT at the default mount, recording the old path in STORAGE_ROOT_REMOVED
	 * and emptying the database.
	 */
	@Test
	public void storageGoneScreenRebuildsTheDataOnTheDefaultMount() throws Exception {
		// the trail was synced onto another storage than the default one, kept when it was confirmed
		File card = MyApplication.getInstance().getFilesDir().getAbsoluteFile();
		SP.getDef().edit().putString("STORAGE_ROOT", card.getPath()).commit();
		provider().resetDatabase();
		syncSeededTrail();
		assertEquals(card.getPath(), SP.getDef().getString("STORAGE_ROOT", null));
		// that storage is gone at the next start: the app runs on the default mount, empty
		String defaultMount = Mounts.getDefaultMount(MyApplication.getInstance()).path;
		SP.getDef().edit().putString("STORAGE_ROOT", defaultMount).putString("STORAGE_ROOT_REMOVED", card.getPath()).commit();
		provider().resetDatabase();
		assertEquals(0, points());

		assertEquals(RootMountNotAccessibleActivity.class.getName(), routedFrom(IntroActivity.class));
		Activity gone = Robolectric.buildActivity(RootMountNotAccessibleActivity.class).setup().get();
		// The recovery screen shows the lost path in tv2.
		assertEquals(card.getPath(), ((TextView) gone.findViewById(R.id.tv2)).getText().toString());
		// Download again drops STORAGE_ROOT_REMOVED, keeps the default mount and starts
		// MainActivity, and a new sync brings back all 12 points.
		clickText(gone, "Download again");
		assertFalse(SP.getDef().contains("STORAGE_ROOT_REMOVED"));
		assertEquals(defaultMount, SP.getDef().getString("STORAGE_ROOT", null));
		assertEquals(MainActivity.class.getName(), shadowOf(gone).getNextStartedActivity().getComponent().getClassName());
		waitUntil("the trail downloaded again", () -> points() == 12, 30000);
	}

	/**
	 * Reaches the provider object living in this process through its authority, so tests can read
	 * its database path or reset it.
	 */
	private static MasterProvider provider() {
		return (MasterProvider) MyApplication.getInstance().getContentResolver()
				.acquireContentProviderClient(Constants.AUTHORITY_MASTER).getLocalContentProvider();
	}

	/** The picker's trail pager once MainActivity shows it with both trails. */
	private static ViewPager trailPicker(MainActivity main) throws Exception {
		// Waits until the active fragment is the picker and its pager holds both trails, since the
		// pager view and its adapter appear only after the fragment swap and the sync.
		waitUntil("the trail picker", () -> main.getActiveFragment() instanceof MainFragmentTrailPicker
				&& main.findViewById(R.id.trail_view_pager) != null
				&& ((ViewPager) main.findViewById(R.id.trail_view_pager)).getAdapter().getCount() == 2, 30000);
		return main.findViewById(R.id.trail_view_pager);
	}

	/** Starts the activity and returns the class of the screen it routed to. */
	private static String routedFrom(Class<? extends Activity> cls) {
		// Only create is run: the routing activity must finish and start the next screen during
		// onCreate, or the null next intent fails on getComponent.
		Activity a = Robolectric.buildActivity(cls).create().get();
		assertTrue(a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		return next.getComponent().getClassName();
	}

	private static ConfirmSelectedTrailDialog confirmDialog(Activity a) {
		DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag("confirm_selected_trail_dialog");
		// Returns the dialog only while it is showing, so a fragment left after dismissal counts
		// as no dialog; null means the confirm step was not reached.
		return f != null && f.getDialog() != null && f.getDialog().isShowing() ? (ConfirmSelectedTrailDialog) f : null;
	}

	private static int points() {
		// Counts every row of the points table; try-with-resources closes the cursor.
		try (Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.Points.CONTENT_URI,
				null, null, null, null)) {
			return c.getCount();
		}
	}

	/**
	 * Searches the whole window, dialogs excluded, starting from its decor view.
	 */
	private static void clickText(Activity a, String text) {
		clickText(a.getWindow().getDecorView(), text);
	}

	/** Taps the view showing the text, or the nearest one holding it that takes taps. */
	private static void clickText(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches substrings and ignores case, so the loop keeps only an exact
		// match.
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (text.equals(((TextView) v).getText().toString())) {
				// Climbs to the nearest ancestor with a click listener, since a label inside a
				// clickable row has none of its own.
				while (!v.hasOnClickListeners()) {
					v = (View) v.getParent();
				}
				v.performClick();
				return;
			}
		}
		// No exact match fails the test, naming the text that was sought.
		throw new AssertionError("no " + text);
	}
}
