/*
 * Walks the intro to its create-account page and signs in through a preset Google account. It then
 * waits for the account created on the HAMP server to land in preferences and in the local Users
 * table. The flow is: select the trail, confirm it, press the sign-in button, hand back the
 * sign-in activity's result, and wait for the intro to finish and start DisclaimerActivity.
 */
package com.taldatra.app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.taldatra.app.AppTest;
import com.taldatra.app.R;
import com.taldatra.app.StubServers;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.intro.CreateAccountFragment;
import com.taldatra.app.intro.DisclaimerActivity;
import com.taldatra.app.intro.IntroActivity;
import com.taldatra.app.util.SP;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Google sign-in, then an account created on HAMP, from the intro's last page. */
public class CreateAccountTest extends AppTest {

	@After
	public void signOut() {
		// Clears the static test account, so later tests do not start signed in.
		GoogleSignInApi.setTestAccount(null);
	}

	@Test
	public void googleSignInCreatesAnAccountOnHamp() throws Exception {
		StubServers.startAndPointAppAtThem();
		// The trail is selected straight in preferences; no sync is needed for account creation.
		SP.getDef().edit().putLong("SELECTED_TRAIL", TRAIL_ID).commit();
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		// the trail picker's confirmation leads to the create-account page
		((ViewPager) intro.findViewById(R.id.pager)).setCurrentItem(IntroActivity.PICK_TRAIL_POSITION, false);
		intro.trailSelectionConfirmed();
		idleFor(200);
		Fragment page = intro.getFragmentManager().getFragments().stream()
				.filter(f -> f instanceof CreateAccountFragment).findFirst().get();
		ViewGroup holder = (ViewGroup) page.getView().findViewById(R.id.sign_in_button_holder);

		GoogleSignInApi.setTestAccount(new GoogleSignInAccount("google-id-token-ridge-walker", "hiker@example.org", "Ridge Walker", null));
		// The holder's first child is taken as the sign-in button.
		holder.getChildAt(0).performClick();
		signInScreenAnswers(intro);
		// on success the intro moves on to the disclaimer
		waitUntil("the account", intro::isFinishing, 15000);
		// The token must be non-empty and its expiry must lie after the current time.
		assertTrue(SP.getDef().getString("authenticationToken", "").length() > 0);
		assertTrue(SP.getDef().getLong("tokenExpiration", 0) > System.currentTimeMillis());
		assertEquals("Ridge Walker", SP.getDef().getString("displayname", null));
		try (Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.Users.CONTENT_URI,
				null, "id=" + SP.getDef().getLong("id", -1L), null, null)) {
			assertTrue("the user is in the local database", c.moveToFirst());
		}
		Intent next;
		// Started intents without a component (implicit ones) are skipped until the first explicit
		// one.
		do {
			next = shadowOf(intro).getNextStartedActivity();
		} while (next != null && next.getComponent() == null);
		assertEquals(DisclaimerActivity.class.getName(), next.getComponent().getClassName());
	}

	/** The sign-in screen of Play services ends: its result goes back to the page that asked. */
	private static void signInScreenAnswers(IntroActivity intro) throws Exception {
		// Idling lets the sign-in button's click start the sign-in activity for a result.
		idleFor(100);
		ShadowActivity.IntentForResult asked = shadowOf(intro).getNextStartedActivityForResult();
		assertEquals(GoogleSignInApi.ACTION_SIGN_IN, asked.intent.getAction());
		// An empty RESULT_OK intent is enough here: the account comes from setTestAccount above.
		shadowOf(intro).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
	}
}
