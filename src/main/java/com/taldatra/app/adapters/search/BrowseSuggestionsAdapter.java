/*
 * Supplies search suggestions for a SearchView from the map data and turns a tapped suggestion
 * into EventBus events. getSuggestions runs MapSuggestionsLoader directly for a non-empty query,
 * sorted by distance and capped at maxResults. getChildCache wraps each row in a ChildViewCache
 * that copies the needed columns at the cursor's current position. onClickSearchResult later reads
 * only that cache, choosing events by mIntentFragment and the row's Datatype. getIcon1drawable
 * picks the row icon from the same Datatype column.
 */
package com.taldatra.app.adapters.search;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.SearchView;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.loaders.MapSuggestionsLoader;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.SortEnum;
import com.taldatra.app.util.Events.EventDetailReload;
import com.taldatra.app.util.Events.EventScrollList;
import com.taldatra.app.util.Events.EventShowFragment;
import com.taldatra.app.util.Events.EventShowOnMap;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.pictures.ProfilePictures;
import com.taldatra.app.widgets.links.SpanStringConverter;
import com.taldatra.hamp.type.Datatype;

import org.greenrobot.eventbus.EventBus;

public class BrowseSuggestionsAdapter extends AbstractSuggestionsAdapter
{
	/**
	 * Zero selects the show-on-map branch of onClickSearchResult; any other value selects the
	 * detail and fragment branch.
	 */
	private final int mIntentFragment;

	public BrowseSuggestionsAdapter(final Activity context, SearchView searchView, final int intentFragment)
	{
		super(context, searchView, R.layout.search_dropdown_item_map);
		mIntentFragment = intentFragment;
	}

	@Override
	protected @Nullable Drawable getIcon1drawable(final Cursor cursor)
	{
		// Only USER, POINT, RELATION and TRACK get an icon; any other Datatype, or no match, falls
		// through to a null icon.
		Datatype dt = Datatype.findByValue(cursor.getInt(cursor.getColumnIndexOrThrow("datasetType")));
		Drawable icon;

		if (dt == Datatype.USER) {
			long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
			// mContext comes from the superclass; the user's thumbnail is wrapped as a drawable.
			icon = new BitmapDrawable(mContext.getResources(), ProfilePictures.getInstance().getCircleCenterCrop(id, ProfilePictures.Size.THUMB));
		} else if (dt == Datatype.POINT) {
			String ks = cursor.getString(cursor.getColumnIndexOrThrow("ks"));
			String vs = cursor.getString(cursor.getColumnIndexOrThrow("vs"));
			// Point icons depend on the row's ks and vs pair rather than on a fixed resource.
			icon = Attributes.getInstance().getSingleIconDrawableSmall(ks, vs);
		} else if (dt == Datatype.RELATION) {
			icon = ContextCompat.getDrawable(mContext, R.drawable.ic_store_grey600_24dp);
		} else if (dt == Datatype.TRACK) {
			icon = ContextCompat.getDrawable(mContext, R.drawable.ic_trending_up_grey600_24dp);
		} else {
			icon = null;
		}
		return icon;
	}

	@Override
	public Cursor getSuggestions(final String query, final int maxResults)
	{
		Cursor cursor = null;
		// android.text.TextUtils.isEmpty is true for both null and "", so no query runs and null
		// is returned.
		if (!TextUtils.isEmpty(query)) {
			// The selection string leaves out rows whose ks contains mileage_marker, and
			// maxResults limits the row count.
			MapSuggestionsLoader loader = new MapSuggestionsLoader(null,
					"ks NOT LIKE '%mileage_marker%'", query, SortEnum.BY_DISTANCE, maxResults, 0);
			// loadInBackground is called directly, not through a LoaderManager, so the query runs
			// on whatever thread calls getSuggestions.
			cursor = loader.loadInBackground();
		}
		return cursor;
	}

	@Override /* Fired when the user clicks a search result. */
	public void onClickSearchResult(final AbstractSuggestionsAdapter.ChildViewCache absCache) {
		// The cast holds because getChildCache below always builds this subclass; the fields read
		// here are the subclass's own, which hide the base class fields of the same names.
		ChildViewCache cache = (ChildViewCache) absCache;
		if (mIntentFragment == 0) {
			// Sticky posts stay on the bus, so a subscriber that registers after the tap still
			// receives the event.
			if (cache.mDatatype == Datatype.POINT) {
				EventBus.getDefault().postSticky(new EventShowOnMap(EventShowOnMap.Type.REGULAR, cache.mLate6, cache.mLone6, cache.mId, Optional.of(cache.mVersion), DetailTypeEnum.POINT));
			} else if (cache.mDatatype == Datatype.RELATION) {
				EventBus.getDefault().postSticky(new EventShowOnMap(EventShowOnMap.Type.REGULAR, cache.mLate6, cache.mLone6, cache.mId, Optional.of(cache.mVersion), DetailTypeEnum.TOWN));
			} else if (cache.mDatatype == Datatype.TRACK) {
				// Tracks pass the four swlate6, swlone6, nelate6 and nelone6 columns instead of
				// the single late6 and lone6 pair used for points and relations.
				EventBus.getDefault().postSticky(new EventShowOnMap(EventShowOnMap.Type.REGULAR, cache.swlate6, cache.swlone6, cache.nelate6, cache.nelone6, cache.mId, Optional.of(cache.mVersion), DetailTypeEnum.TRACK));
			} else if (cache.mDatatype == Datatype.USER) {} // not yet implemented
		} else { // Fragment 1+
			if (cache.mDatatype == Datatype.USER) {
				// The event is posted first and the active user id is written to preferences
				// afterwards.
				EventBus.getDefault().post(new EventShowFragment(EventShowFragment.Type.REGULAR, 12, Optional.of(cache.mId), Optional.of(cache.mVersion), null, Optional.absent()));
				SP.getDef().edit().putLong("DETAIL_USER_ACTIVE_ID", cache.mId).apply();
			} else if (cache.mDatatype == Datatype.POINT) {
				// The detail view is reloaded entirely from the cached row, so no further cursor
				// access is needed after the tap; mMiles is always empty here.
				EventBus.getDefault().post(new EventDetailReload(DetailTypeEnum.POINT, EventDetailReload.Type.REGULAR, cache.mName, cache.mDescription, Optional.of(cache.mLate6), Optional.of(cache.mLone6), cache.mMiles, cache.mKs, cache.mVs, null, cache.mId, Optional.absent(), Optional.of(true), true, true));
				// Datatypes other than USER and POINT do nothing in this branch.
				EventBus.getDefault().postSticky(new EventScrollList(1, cache.mId, Optional.of(cache.mVersion), EventScrollList.ScrollType.SCROLL_TO_UNKNOWN));
			}
		}
	}

	/** Used to cache frequently-requested data from the cursor, to cut down on lag */
	@Override public ChildViewCache getChildCache(View view, Cursor cursor) {
		return new ChildViewCache(view, cursor);
	}

	/**
	 * Re-reads every column itself rather than using the base class fields.
	 */
	protected static class ChildViewCache extends AbstractSuggestionsAdapter.ChildViewCache
	{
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

		public final int    swlate6;
		public final int    swlone6;
		public final int    nelate6;
		public final int    nelone6;

		/**
		 * Each lookup uses getColumnIndexOrThrow, so a cursor missing any of these columns makes
		 * construction throw IllegalArgumentException.
		 */
		public ChildViewCache(View v, Cursor cursor)
		{
			super(v, cursor);

			mLate6 = cursor.getInt(cursor.getColumnIndexOrThrow("late6"));
			mLone6 = cursor.getInt(cursor.getColumnIndexOrThrow("lone6"));

			mDatatype = Datatype.findByValue(cursor.getInt(cursor.getColumnIndexOrThrow("datasetType")));
			mId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
			mVersion = cursor.getLong(cursor.getColumnIndexOrThrow("version"));
			mName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
			// toString drops any spans produced from the stored description, leaving plain text
			// for display and for EventDetailReload.
			mDescription = SpanStringConverter.stringToSpanned(description).toString();
			mMiles = "";
			mKs = cursor.getString(cursor.getColumnIndexOrThrow("ks"));
			mVs = cursor.getString(cursor.getColumnIndexOrThrow("vs"));

			swlate6 = cursor.getInt(cursor.getColumnIndexOrThrow("swlate6"));
			swlone6 = cursor.getInt(cursor.getColumnIndexOrThrow("swlone6"));
			nelate6 = cursor.getInt(cursor.getColumnIndexOrThrow("nelate6"));
			nelone6 = cursor.getInt(cursor.getColumnIndexOrThrow("nelone6"));
		}

		@Override public String getText1() {
			return mName;
		}

		@Override public String getText2() {
			return mDescription;
		}
	}
}
