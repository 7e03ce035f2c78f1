/*
 * Shared base for Robolectric tests that run the real application. Its static helpers drive the
 * main looper, wait on background executors, open screens from the drawer, sign in and prepare a
 * synced trail. The @After hook drains all background work and then clears EventBus's default
 * instance, so each test starts on an empty bus. waitUntil and idleFor pump the main looper while
 * sleeping in real time, because sync and sign-in run on real threads that post back to it.
 * syncSeededTrail and signInAsSeededUser both need the StubServers HAMP server running;
 * syncSeededTrail starts it itself.
 */
package com.taldatra.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapContents;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.auth.AccountDetails;
import com.taldatra.app.auth.RegisterWithHAMPTask;
import com.taldatra.app.fragments.ProgressBarFragmentIf;
import com.taldatra.app.intro.ConfirmSelectedTrailDialog;
import com.taldatra.app.intro.IntroActivity;
import com.taldatra.app.services.sync.SyncAsyncTask;
import com.taldatra.app.util.Enums.InitialSyncState;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadGroup;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.type.Response;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the tests that run the app under Robolectric: the real MyApplication starts for each
 * test, and this class holds what the tests share (waiting for background work, a synced trail).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** The seeded free trail of the HAMP stand-in (and of the app's resources). */
	public static final long TRAIL_ID = 100;

	/**
	 * MyApplication installs the default EventBus once per process start; Robolectric starts the
	 * application again for each test in the same JVM, so the installed bus is forgotten after each.
	 */
	@After
	public void letBackgroundWorkEndAndForgetDefaultEventBus() throws Exception {
		// background work left running would reach the next test's bus, preferences and providers
		Field running = SyncAsyncTask.class.getDeclaredField("sRunning");
		// sRunning is a private static field, so it is read through reflection with get(null).
		running.setAccessible(true);
		// Idle means three things: the sync flag is clear, the AsyncTask pool has nothing running
		// or queued, and every ThreadGroup executor is idle. After 30 s the wait fails with an
		// AssertionError. The bus is cleared only after this wait, once nothing left over can
		// still post to it.
		waitUntil("the background work to end", () -> !((AtomicBoolean) running.get(null)).get()
				&& idle((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR) && threadGroupsIdle(), 30000);
		Field f = EventBus.class.getDeclaredField("defaultInstance");
		f.setAccessible(true);
		// With the static default set to null, the next EventBus.getDefault() or default-bus
		// install starts from a fresh bus.
		f.set(null, null);
	}

	/**
	 * Returns false at the first busy executor; true only when every ThreadGroup executor passes
	 * idle().
	 */
	private static boolean threadGroupsIdle() {
		for (ThreadGroup group : ThreadGroup.values()) {
			if (!idle((ThreadPoolExecutor) group.getExecutor())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Both checks are needed. An empty queue alone would miss a task already running, and no
	 * active thread alone would miss work still waiting in the queue.
	 */
	private static boolean idle(ThreadPoolExecutor executor) {
		return executor.getActiveCount() == 0 && executor.getQueue().isEmpty();
	}

	/** Runs the main looper's due work for about the given time, letting background threads finish. */
	public static void idleFor(long millis) throws InterruptedException {
		// The deadline is wall-clock time. The do-while runs at least once, even for zero or
		// negative millis. For example, idleFor(50) makes about three 20 ms rounds.
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		// One more idle runs whatever a background thread posted during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; fails after the timeout. */
	public static void waitUntil(String what, Callable<Boolean> condition, long timeoutMillis) throws Exception {
		// The condition is checked before any idling, so one that already holds returns at once.
		// Each retry pumps for about 50 ms, so the timeout can be exceeded by up to one round.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			idleFor(50);
		}
	}

	/** Lets time pass on the main looper, a frame each 16 ms (the drawer and scrollers move in computeScroll). */
	public static void advance(Activity activity, long ms) throws InterruptedException {
		// Time moves in 16 ms frames: advance(activity, 600) runs 38 frames, with t = 0, 16, …,
		// 592.
		for (long t = 0; t < ms; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			// No frames are drawn here, so computeScroll is called on every view by hand to step
			// the animations.
			for (View v : allViews(activity.getWindow().getDecorView())) {
				v.computeScroll();
			}
			// Every tenth frame (t a multiple of 160) sleeps 5 ms of real time, so background
			// threads can progress while looper time jumps ahead.
			if (t % 160 == 0) {
				Thread.sleep(5);
			}
		}
	}

	/** Swipes the main screen's drawer open and taps the entry of the given screen number; returns the screen shown. */
	public static Fragment pick(MainActivity main, int screen) throws Exception {
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
		// Gives the drawer 600 ms of frames to finish opening before its list is clicked.
		advance(main, 600);
		ListView list = main.findViewById(R.id.drawer_lv);
		// Row screen + 1 is clicked because row 0 is the drawer header. The same index is passed
		// as both position and id.
		list.performItemClick(list.getAdapter().getView(screen + 1, null, list), screen + 1, screen + 1);
		advance(main, 1000);
		// getActiveFragment's result is cast to a framework Fragment.
		return (Fragment) main.getActiveFragment();
	}

	/** The view and all its descendants, depth first, each before its children. */
	public static List<View> allViews(View v) {
		// Pre-order recursion. The loop condition checks instanceof, so a plain View returns only
		// itself.
		List<View> ret = new ArrayList<>();
		ret.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ret.addAll(allViews(((ViewGroup) v).getChildAt(i)));
		}
		return ret;
	}

	/** What the map shows: the maps stand-in keeps its markers, polylines and circles in memory. */
	public static MapContents mapContents(GoogleMap map) throws Exception {
		// Reads the private contents field by reflection. This works only with the GoogleMap class
		// on the test classpath, which has that field.
		Field contents = GoogleMap.class.getDeclaredField("contents");
		contents.setAccessible(true);
		return (MapContents) contents.get(map);
	}

	/** Grants the fine location permission and turns the GPS provider on; returns the manager to feed fixes to. */
	public static LocationManager gpsOn() {
		MyApplication app = MyApplication.getInstance();
		// Permission is granted on the application's shadow, so every activity started afterwards
		// sees it.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// This only enables the provider; the caller must still push location fixes into the
		// returned manager.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return lm;
	}

	/**
	 * Signs in as the seeded user 501 (Ridge Runner) the way account creation does, with the sign-in
	 * token the HAMP stand-in knows.
	 */
	public static void signInAsSeededUser(final Activity activity) throws Exception {
		// The task reports to a ProgressBarFragmentIf whose callbacks do nothing. The result is
		// observed only through Utils.isUserLoggedIn below.
		new RegisterWithHAMPTask(new ProgressBarFragmentIf() {
			@Override
			public Activity getActivity() {
				return activity;
			}

			@Override
			public void hideProgressDialog() {
			}

			@Override
			public void success() {
			}
		}, new AccountDetails("seed-google-token-501", "ridge@example.org", "Ridge Runner", null, "female")).execute();
		// Polls for up to 10 s while the task's background work and its main-looper callbacks run.
		waitUntil("the sign-in", Utils::isUserLoggedIn, 10000);
	}

	/**
	 * Starts the stand-in servers, confirms the seeded trail in the intro's trail picker dialog,
	 * which writes the trail's settings and starts the first sync, and lets that sync end.
	 */
	public static void syncSeededTrail() throws Exception {
		// The servers start and the host settings are written first, so the first sync reaches
		// them.
		StubServers.startAndPointAppAtThem();
		// a first start has no main screen, whose handler would sync again after the switch: an
		// earlier test's is gone, and is handed back after the switch as before
		Handler earlierMain = MainActivity.sUiHandler;
		// Clearing the static handler keeps an earlier test's main screen from starting a second
		// sync when the trail switches.
		MainActivity.sUiHandler = null;
		// setup() takes the intro through create, start and resume, so its IabHandler and fragment
		// manager are ready.
		ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
		// Only the selector with TRAIL_ID opens the dialog. If none matches, no dialog is shown
		// and the tag lookup below finds nothing.
		for (Response r : StubServers.hamp.getSelectors(null, 0)) {
			if (r.getSelector().getId() == TRAIL_ID) {
				ConfirmSelectedTrailDialog.showDialog(intro.get().getIabHandler(), r.getSelector());
			}
		}
		// Idling commits the dialog fragment's transaction, so findFragmentByTag can see it.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ((DialogFragment) intro.get().getFragmentManager().findFragmentByTag("confirm_selected_trail_dialog"))
				.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The default of -1 stands for no state written yet. The first sync gets up to 60 s.
		waitUntil("the first sync", () -> SP.getDef().getInt("INITIAL_SYNC_STATE", -1)
				== InitialSyncState.COMPLETE.convert(), 60000);
		// The intro is torn down only after the sync has completed.
		intro.pause().stop().destroy();
		// The handler is put back only after the sync, so it cannot start another sync during the
		// switch.
		MainActivity.sUiHandler = earlierMain;
		// commit() writes synchronously, so an activity started next already sees INTRO_SEEN.
		SP.getDef().edit().putBoolean("INTRO_SEEN", true).commit();
		// Robolectric runs no started service: the location restart of the switch is left out, and
		// each test starts location as it needs
		shadowOf(MyApplication.getInstance()).clearStartedServices();
	}
}
