/*
 * Single test used as a manual entry point. It starts the servers, optionally after a synced-trail
 * setup, and finds the launcher activity through the package manager instead of naming it. If that
 * activity finishes and starts another, it follows that one hop. It then lays the window out at
 * 1080×1920, prints the visible text and renders the window into target/start-screen.png.
 */
package com.taldatra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start (README): starts the stand-in servers, launches the app's launcher activity under
 * Robolectric, prints the text its screen shows and saves a PNG of it under target/.
 * Run with {@code mvn -q test -Dtest=StartApp}; with {@code -Dintro.seen=true} it starts as after
 * the intro (trail 100 selected and synced), and the launcher routes on to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Boolean.getBoolean reads a system property. If the property is absent or is anything
		// other than "true", the test takes the fresh-start branch.
		if (Boolean.getBoolean("intro.seen")) {
			// a later start: the intro was seen and the trail synced, so the launcher routes on
			// (the sync starts the stand-in servers itself)
			AppTest.syncSeededTrail();
		} else {
			StubServers.startAndPointAppAtThem();
		}

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0);
		// The first matching activity is used; with no launcher entry, found.get(0) throws.
		Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);

		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launcher).setup();
		// Idling runs the work onCreate and onResume posted, including any finish() and
		// startActivity the launcher does.
		shadowOf(Looper.getMainLooper()).idle();
		Activity shown = controller.get();
		// the launcher may route on to another screen: show that one
		Intent next = shadowOf(shown).getNextStartedActivity();
		// Only one hop is followed. A launcher that finishes without starting anything stays as
		// the shown screen.
		if (shown.isFinishing() && next != null) {
			shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
		}

		System.out.println("Screen: " + shown.getClass().getName());
		View root = shown.getWindow().getDecorView();
		// The exact 1080×1920 measure stands in for a real display. printText uses the same bounds
		// to decide what is on screen.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		printText(root);
		// Drawing into this bitmap produces real pixels only because the class runs with
		// GraphicsMode NATIVE.
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory. If target/ does not exist,
		// FileOutputStream throws.
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void printText(View v) {
		// only what is on the screen: not hidden, and not scrolled off it (other intro pages)
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// A view counts as off screen when its left edge is at or past 1080, its right edge is at
		// or before 0, or the same holds vertically. Returning early also skips every descendant
		// of a hidden or off-screen group.
		if (v.getVisibility() != View.VISIBLE || at[0] >= 1080 || at[0] + v.getWidth() <= 0
				|| at[1] >= 1920 || at[1] + v.getHeight() <= 0) {
			return;
		}
		// Empty TextViews are skipped, so only rows with text are printed.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printText(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
