package com.taldatra.app.adapters.search;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.loaders.MapSuggestionsLoader;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.Enums.SortEnum;
import com.taldatra.app.util.Events.EventSearchResultClicked;
import com.taldatra.app.util.Keyboard;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TextUtils;
import com.taldatra.app.util.format.Strings;
import com.taldatra.app.util.pictures.ProfilePictures;
import com.taldatra.app.widgets.links.SpanStringConverter;
import com.taldatra.hamp.type.Datatype;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Base adapter for the map search dropdown; every row is inflated from search_dropdown_item_map
 * and clicking one posts a sticky EventSearchResultClicked tagged with the subclass's fragment
 * number.
 */
public abstract class AbstractSuggestionsAdapterMap extends ResourceCursorAdapter
{
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "AbsSuggstAdptrMap";

	private static final boolean DBG = MyApplication.getInstance().debug();

	/**
	 * Upper bound on suggestion rows requested from MapSuggestionsLoader for one query.
	 */
	private static final int NRESULTS = 50;

	final Activity mActivityContext;
	private boolean mClosed = false;

	AbstractSuggestionsAdapterMap(final Activity context) {
		// Starts with no cursor and flags 0, so no content observer is registered; rows only
		// change when a filter result arrives through changeCursor.
		super(context, R.layout.search_dropdown_item_map, null, 0);
		mActivityContext = context;
	}

	/**
	 * Always return false.
	 */
	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public @Nullable Cursor runQueryOnBackgroundThread(CharSequence constraint)
	{
		if (DBG) Log.d(LOG_TAG, "runQueryOnBackgroundThread("+constraint+")");

		// A null constraint is treated as an empty query, which getSuggestions answers with no
		// cursor.
		String query = (constraint == null) ? "" : constraint.toString();
		try {
			final Cursor cursor = getSuggestions(query);
			if (cursor != null) {
				// Calling getCount here runs the query on this background thread, so the UI thread
				// does not pay for it when the cursor is first read.
				cursor.getCount();
				return cursor;
			}
		} catch (RuntimeException e) {
			Log.w(LOG_TAG, "Search suggestions query threw an exception.", e);
		}
		// Null means no suggestions, both for an empty query and after a runtime exception.
		return null;
	}

	private Cursor getSuggestions(final String query)
	{
		Cursor cursor = null;
		// The length check adds nothing beyond the non-empty check, so any single character
		// already triggers a search.
		if (!TextUtils.isEmpty(query) && query.length() >= 1) {
			// Mileage marker points are excluded and results come nearest first, capped at
			// NRESULTS.
			MapSuggestionsLoader loader = new MapSuggestionsLoader(null,	"ks NOT LIKE '%mileage_marker%'", query, SortEnum.BY_DISTANCE, NRESULTS, 0);
			cursor = loader.loadInBackground();
		}
		return cursor;
	}

	public void close()
	{
		if (DBG) Log.d(LOG_TAG, "close()");
		// The cursor is released before mClosed is set; once the flag is set, changeCursor closes
		// any later cursor instead of showing it.
		changeCursor(null);
		mClosed = true;
	}

	@Override
	public void notifyDataSetChanged()
	{
		if (DBG) Log.d(LOG_TAG, "notifyDataSetChanged");
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated()
	{
		if (DBG) Log.d(LOG_TAG, "notifyDataSetInvalidated");
		super.notifyDataSetInvalidated();
	}

	/**
	 * Cache columns.
	 */
	@Override
	public void changeCursor(Cursor cursor)
	{
		if (DBG) Log.d(LOG_TAG, "changeCursor("+cursor+")");
		// After close(), a filter result that arrives late is closed here so its cursor does not
		// leak.
		if (mClosed) {
			Log.w(LOG_TAG, "Tried to change cursor after adapter was closed.");
			if (cursor != null) cursor.close();
		} else {
			try {
				super.changeCursor(cursor);
			} catch (Exception e) {
				Log.e(LOG_TAG, "error changing cursor and caching columns", e);
			}
		}
	}

	@Override
	public void bindView(View view, Context context, final Cursor cursor)
	{
		ChildViewCache viewcache = getChildCache(view, cursor);
		// A fresh cache is built on every bind, reading every column of the current row; a missing
		// column throws from getColumnIndexOrThrow.
		view.setTag(viewcache);; // Cache the children
		CharSequence text1 = viewcache.getText1();
		CharSequence text2 = viewcache.getText2();

		// A description of a single space counts as empty, so the row falls back to one line.
		if (!TextUtils.isEmpty(text2) && !" ".equals(text2)) {
			// two lines visible
			viewcache.mTextView1.setVisibility(View.GONE);
			viewcache.mTextView2a.setVisibility(View.VISIBLE);
			viewcache.mTextView2b.setVisibility(View.VISIBLE);
			setViewText(viewcache.mTextView2a, text1);
			setViewText(viewcache.mTextView2b, text2);
		} else {
			// one line visible
			viewcache.mTextView1.setVisibility(View.VISIBLE);
			viewcache.mTextView2a.setVisibility(View.GONE);
			viewcache.mTextView2b.setVisibility(View.GONE);
			setViewText(viewcache.mTextView1, text1);
		}

		if (viewcache.mIvIcon1 != null) {
			setViewDrawable(viewcache.mIvIcon1, getIcon1drawable(cursor), View.INVISIBLE);
		}

		// The listener captures the cache built for this bind, so a click reports the row that is
		// currently shown, even in a recycled view.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSearchResult(viewcache);
				Keyboard.close(mActivityContext);
			}
		});
	}

	/**
	 * Sets the drawable for this view.. as long as it's not null. Pass either
	 * an scaled or direct Drawable object.
	 */
	private void setViewDrawable(final ImageView v, final Drawable drawable, final int nullVisibility)
	{
		v.setImageDrawable(drawable);
		// Only show the icon if the drawable is non-null.
		if (drawable == null) {
			v.setVisibility(nullVisibility);
		} else {
			v.setVisibility(View.VISIBLE);
			/*
			 * The drawable we get back from the database may be a
			 * StateListDrawable which does not support animation, so we
			 * cannot call .setVisible(). We need the drawable to get to
			 * its current state so we can set the filter level, but we
			 * do not want to animate the drawable. We therefore reset the
			 * state (false) and reset it back again to the current state
			 * (true) but turn off animations.
			 */
			drawable.setVisible(false, false);
			// setVisible(true, false) must follow setVisible(false, false) so the drawable is left
			// visible.
			drawable.setVisible(true, false);
		}
	}

	@Override
	public CharSequence convertToString(Cursor cursor)
	{
		// Returning null means choosing a suggestion never writes text back into the search field.
		return null;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v;
		try {
			v = super.getView(position, convertView, parent);
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Search suggestions cursor threw exception.", e);
			// Get a new view and set its text to the error message.
			v = newView(mActivityContext, super.getCursor(), parent);
			if (v != null) {
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				tv.setText(e.toString());
			}
		}
		return v;
	}

	// highlight the query string found inside the suggestions label
	private void setViewText(TextView v, CharSequence text)
	{
		if (android.text.TextUtils.isEmpty(text)) {
			v.setVisibility(View.GONE);
		} else {
			v.setVisibility(View.VISIBLE);

			// Get the 'query' string from shared preferences
			CharSequence query = SP.getDef().getString("MAP_SEARCH_QUERY", "");
			String dbResultLC = text.toString().toLowerCase(Locale.US);
			String queryLC = query.toString().toLowerCase(Locale.US);
			// The match is case-insensitive under Locale.US; an empty stored query matches at 0
			// and gives an empty span.
			int i = dbResultLC.indexOf(queryLC);
			if (i >= 0) {
				// default: don't truncate anything, highlight the query string.
				int start = i, end = i + queryLC.length();

				// Find where the word containing the end of the query term ends.
				int endOfWord = start + queryLC.length();
				// Scanning starts at end + 1, so a space directly after the match is skipped;
				// endOfWord then stops one character before the next whitespace.
				for (int k = end + 1; k < text.length(); k++) {
					if (Character.isWhitespace(text.charAt(k))) {
						endOfWord = k - 1;
						break;
					}
				}


				Paint p = new Paint();
				p.setTextSize(v.getTextSize());
				p.setTypeface(v.getTypeface());

				// Is the width of the text larger than the width of the screen?
				float widthPixelsToEnd = p.measureText(text + "...", 0, endOfWord+3);

				// The available width is taken as the full screen width in pixels, screenWidthDp
				// times density, not the TextView's own width.
				int sTextViewWidthPixels = (int)(MainActivity.sConfiguration.screenWidthDp * MainActivity.sDensity);

				// If so, then progressively start leaving out words at the beginning
				if (widthPixelsToEnd > sTextViewWidthPixels) {
					// Leading words are dropped one at a time, at each whitespace before the
					// match, until the trimmed text fits.
					for (int k = 0; k < start; k++) {
						if (Character.isWhitespace(text.charAt(k))) {
							// Is the query term still visible?
							String txt = "..." + text.subSequence(k+1, endOfWord) + "...";
							widthPixelsToEnd = p.measureText(txt, 0, txt.length());
							if (widthPixelsToEnd < sTextViewWidthPixels) {
								// The query string is still visible. Highlight it.
								i = txt.toLowerCase(Locale.US).indexOf(queryLC);
								if (i >= 0) {
									start = i;
									end = start + queryLC.length();
									// The trimmed text keeps everything after the dropped words;
									// only the measured copy ended at endOfWord.
									text = "..." + text.subSequence(k + 1, text.length());
								}
								// The search stops at the first cut that fits, even if the query
								// is not found in it, in which case the original offsets are kept.
								break;
							}
						}
					}
				}
				SpannableString str = new SpannableString(text);
				str.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				str.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				v.setText(str);
			} else {
				// Give up and don't highlight anything
				v.setText(text);
			}
		}
	}

	/** for overridden activities to have this method **/
	protected @Nullable Drawable getIcon1drawable(final Cursor cursor)
	{
		// Icons depend on the dataset type: profile picture for USER, attribute icon for POINT,
		// fixed drawables for RELATION and TRACK, none otherwise.
		Datatype dt = Datatype.findByValue(cursor.getInt(cursor.getColumnIndexOrThrow("datasetType")));
		Drawable icon;

		if (dt == Datatype.USER) {
			final long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
			icon = new BitmapDrawable(mActivityContext.getResources(), ProfilePictures.getInstance().getCircleCenterCrop(id, ProfilePictures.Size.THUMB));
		} else if (dt == Datatype.POINT) {
			String ks = cursor.getString(cursor.getColumnIndexOrThrow("ks"));
			String vs = cursor.getString(cursor.getColumnIndexOrThrow("vs"));
			icon = Attributes.getInstance().getSingleIconDrawableSmall(ks, vs);
		} else if (dt == Datatype.RELATION) {
			icon = ContextCompat.getDrawable(mActivityContext, R.drawable.ic_store_grey600_24dp);
		} else if (dt == Datatype.TRACK) {
			icon = ContextCompat.getDrawable(mActivityContext, R.drawable.ic_trending_up_grey600_24dp);
		} else {
			icon = null;
		}
		return icon;
	}

	/** Used to cache frequently-requested data from the cursor, to cut down on lag */
	public ChildViewCache getChildCache(View view, Cursor cursor) {
		return new ChildViewCache(view, cursor);
	}

	protected static class ChildViewCache
	{
		public final TextView mTextView1;
		public final TextView mTextView2a;
		public final TextView mTextView2b;
		public final ImageView mIvIcon1;
		public final int mCursorPosition;

		public final int    mLate6;
		public final int    mLone6;

		public final Datatype mDatatype;
		public final long   mId;
		public final long   mVersion;
		public final String mName;
		public final String mDescription;
		public final CharSequence	mMiles;
		public final String mKs;
		public final String mVs;

		/**
		 * Corners of the result's bounding box, south-west and north-east.
		 */
		public final int    swlate6;
		public final int    swlone6;
		public final int    nelate6;
		public final int    nelone6;

		public ChildViewCache(View v, Cursor cursor)
		{
			mTextView1 = (TextView) v.findViewById(R.id.text1);
			mTextView2a = (TextView) v.findViewById(R.id.text2a);
			mTextView2b = (TextView) v.findViewById(R.id.text2b);
			mIvIcon1  = (ImageView) v.findViewById(android.R.id.icon1);
			mCursorPosition = cursor.getPosition();

			mLate6 = cursor.getInt(cursor.getColumnIndexOrThrow("late6"));
			mLone6 = cursor.getInt(cursor.getColumnIndexOrThrow("lone6"));

			mDatatype = Datatype.findByValue(cursor.getInt(cursor.getColumnIndexOrThrow("datasetType")));
			mId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
			mVersion = cursor.getLong(cursor.getColumnIndexOrThrow("version"));
			mName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
			mDescription = Strings.cleanUpHalfmileTitle(SpanStringConverter.stringToSpannedOrRtf(description));
			// Miles are never filled in here and are always empty.
			mMiles = "";
			mKs = cursor.getString(cursor.getColumnIndexOrThrow("ks"));
			mVs = cursor.getString(cursor.getColumnIndexOrThrow("vs"));

			swlate6 = cursor.getInt(cursor.getColumnIndexOrThrow("swlate6"));
			swlone6 = cursor.getInt(cursor.getColumnIndexOrThrow("swlone6"));
			nelate6 = cursor.getInt(cursor.getColumnIndexOrThrow("nelate6"));
			nelone6 = cursor.getInt(cursor.getColumnIndexOrThrow("nelone6"));
		}

		public String getText1() {
			return mName;
		}
		public String getText2() {
			return mDescription;
		}
	}

	private void onClickSearchResult(final ChildViewCache cache)
	{
		// The event is sticky, so a subscriber that registers later still receives the last
		// clicked result.
		EventBus.getDefault().postSticky(new EventSearchResultClicked(getFragmentNumber(), cache.mId, cache.mDatatype));
	}

	/** Positions of the Fragment on the viewpager */
	public abstract int getFragmentNumber();

}
