/*
 * Checks the trail wiki's edit flow end to end. Each test syncs the seeded trail, builds
 * MainActivity, signs in with signInAsSeededUser and opens the wiki by posting EventShowFragment.
 * Editing is switched on from the toolbar and saved by pressing back. The result is read straight
 * from MasterProvider's database through query, which returns the first row of a SQL statement as
 * space-joined text. One test adds an app link and follows it to the map; the other saves an
 * untouched wiki and checks that no version is written.
 */
package com.taldatra.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ContentProviderClient;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.spans.AppLinkSpan;
import com.taldatra.app.AppTest;
import com.taldatra.app.R;
import com.taldatra.app.activity.FragmentSwitchingActivity;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.autocomplete.Item;
import com.taldatra.app.autocomplete.LinkTokenView;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.taldatra.app.util.Events.EventShowFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** The trail wiki's rich text editor with app links. */
public class WikiEditorTest extends AppTest {

	@Test
	public void anAppLinkAddedInTheWikiIsSavedAsHtmlAndItsClickOpensThePoint() throws Exception {
		syncSeededTrail();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		signInAsSeededUser(activity);
		WikiFragment wiki = openWiki(activity);
		RTEditText editor = (RTEditText) wiki.getView().findViewById(R.id.edit_text);

		// edit: mark "Cedar Spring" and link it to the point through the app link picker
		((Toolbar) wiki.getView().findViewById(R.id.merged_toolbar)).getMenu().performIdentifierAction(R.id.action_edit, 0);
		settle();
		String text = editor.getText().toString();
		// The selection covers exactly the seeded name, so the link wraps only those characters.
		int start = text.indexOf("Cedar Spring");
		editor.requestFocus();
		editor.setSelection(start, start + "Cedar Spring".length());
		// findButton matches a Button whose text equals the label exactly.
		findButton(wiki.getView(), "App link").performClick();
		settle();
		// The picker is found by its tag; the point is added to its search view as a token, then
		// confirmed.
		DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog_pickpoint");
		((LinkTokenView) picker.getDialog().findViewById(R.id.searchView)).addObject(
				new Item(3004, "Cedar Spring", null, null, FilterableOfferTypeEnum.POINTS));
		((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		// back saves: the wiki's new version holds the link as HTML
		activity.onBackPressed();
		String link = "<a href=\"applink://" + FilterableOfferTypeEnum.POINTS.convert() + "/3004\">Cedar Spring</a>";
		waitUntil("the saved wiki", () -> wikiHtml().contains(link), 10000);
		// The newest row of selector 100 must be version 2 with dirty set to 1, one version above
		// the seeded 1.
		assertEquals("2 1", query("SELECT version, dirty FROM selectors WHERE id = 100 ORDER BY version DESC LIMIT 1"));

		// the reloaded wiki shows it as a link; clicking it (Robolectric lays out no text to tap
		// on, so the click is the span's, as a link movement method makes it) opens the point
		waitUntil("the reloaded wiki", () -> editor.getText().getSpans(0, editor.length(), AppLinkSpan.class).length == 1, 10000);
		// After saving, the editor is out of edit mode and no longer focusable in touch mode.
		assertTrue(wiki.getEditState() == com.taldatra.app.util.Enums.EditState.NOT_EDITING && !editor.isFocusableInTouchMode());
		// The span's onClick is called directly, with the editor as the widget.
		editor.getText().getSpans(0, editor.length(), AppLinkSpan.class)[0].onClick(editor);
		settle();
		assertTrue(activity.getActiveFragment() instanceof GoogleMapFragment);
		GoogleMapFragment map = (GoogleMapFragment) activity.getActiveFragment();
		// The map has to select point 3004, the one the link named.
		assertEquals(3004L, (long) map.getApi().getSelectedId().get());
		waitUntil("the point's page", () -> "Cedar Spring".equals(((TextView) map.getApi().getSelectedPage().getView()
				.findViewById(R.id.poiTitle)).getText().toString()), 10000);
	}

	@Test
	public void savingTheWikiUnchangedWritesNoNewVersionAndKeepsItsHeadingSize() throws Exception {
		syncSeededTrail();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		signInAsSeededUser(main);
		// the seeded wiki is in the editor's own form, its heading a font size: nothing to save
		editAndSaveUnchanged(main);
		// Waits a full second so that a save, had one run, would have written before the check.
		idleFor(1000);
		// The highest version stays at the seeded 1.
		assertEquals("1", query("SELECT MAX(version) FROM selectors WHERE id = 100"));
		assertTrue(wikiHtml().contains("font-size:1.50em"));
	}

	/** Shows the wiki from the drawer, once its text is loaded. */
	private static WikiFragment openWiki(MainActivity activity) throws Exception {
		// CASE_WIKI is the activity's switch case for the wiki screen.
		EventBus.getDefault().post(new EventShowFragment(EventShowFragment.Type.REGULAR, FragmentSwitchingActivity.CASE_WIKI,
				Optional.absent(), Optional.absent(), null, Optional.absent()));
		settle();
		WikiFragment wiki = (WikiFragment) activity.getActiveFragment();
		RTEditText editor = (RTEditText) wiki.getView().findViewById(R.id.edit_text);
		// The wiki counts as loaded once the editor's text holds the seeded point name.
		waitUntil("the wiki", () -> editor.getText().toString().contains("Cedar Spring"), 10000);
		return wiki;
	}

	/** Opens the wiki, then edit and back (which saves) with nothing changed. */
	private static void editAndSaveUnchanged(MainActivity activity) throws Exception {
		WikiFragment wiki = openWiki(activity);
		((Toolbar) wiki.getView().findViewById(R.id.merged_toolbar)).getMenu().performIdentifierAction(R.id.action_edit, 0);
		settle();
		activity.onBackPressed();
	}

	/** The newest wiki text of the trail in the database. */
	private static String wikiHtml() {
		// Newest by version among all wiki resources; the data may be a blob, which query turns
		// into a String.
		return query("SELECT data FROM resources WHERE mime = 'taldatra/selector_wiki' ORDER BY version DESC LIMIT 1");
	}

	/** The first row the query finds, its columns joined by spaces; empty when there is none. */
	private static String query(String sql) {
		// try-with-resources closes the client and the cursor; the query runs on the provider's
		// database directly rather than through content URIs.
		try (ContentProviderClient client = MyApplication.getInstance().getContentResolver()
				.acquireContentProviderClient(Constants.AUTHORITY_MASTER);
				Cursor c = ((MasterProvider) client.getLocalContentProvider()).getDatabase().rawQuery(sql, null)) {
			StringBuilder row = new StringBuilder();
			// moveToFirst sits in the loop condition, so with no row the loop never runs and the
			// empty string is returned; blob columns are decoded with the default charset, and all
			// other columns are read with getString.
			for (int i = 0; c.moveToFirst() && i < c.getColumnCount(); i++) {
				row.append(i == 0 ? "" : " ").append(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? new String(c.getBlob(i)) : c.getString(i));
			}
			return row.toString();
		}
	}

	/**
	 * Idles, then advances the main looper by 2 s so that delayed posts run, then idles again.
	 */
	private static void settle() throws Exception {
		idleFor(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		idleFor(100);
	}

	/**
	 * Returns the first Button in allViews order whose text equals the label, or null when none
	 * does.
	 */
	private static View findButton(View v, String label) {
		for (View c : allViews(v)) {
			if (c instanceof android.widget.Button && label.contentEquals(((TextView) c).getText())) {
				return c;
			}
		}
		return null;
	}
}
