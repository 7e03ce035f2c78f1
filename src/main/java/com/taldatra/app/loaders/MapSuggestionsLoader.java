/*
 * Adds only a per-row test to the browse loader. The row's datatype picks which filter switch to
 * read from preferences, every switch defaults to on, and datatypes not named here always pass.
 */
package com.taldatra.app.loaders;

import android.database.Cursor;
import android.util.Pair;

import com.taldatra.app.autocomplete.Attribute;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.Enums.SortEnum;
import com.taldatra.app.util.SP;
import com.taldatra.hamp.type.Datatype;

/**
 * The search suggestions: the browse query for the typed text, keeping only what the map shows,
 * so the kinds switched off in the filter menu are left out and, with custom attribute filters
 * on, only the points that have one of their attributes.
 */
public class MapSuggestionsLoader extends BrowseLoaderNoObserver {

	public MapSuggestionsLoader(final String extra_selection, final String having, final String namefilter,
			final SortEnum sort_type, final int limit, final int offset) {
		super(extra_selection, having, namefilter, sort_type, limit, offset);
	}

	@Override
	protected boolean keepRow(final Cursor cursor) {
		final Datatype datatype = Datatype.findByValue(cursor.getInt(mColDataset_type));
		if (datatype == Datatype.RELATION) {
			return SP.getDef().getBoolean("FILTER_TOWNS_ON_OFF", true);
		} else if (datatype == Datatype.TRACK) {
			return SP.getDef().getBoolean("FILTER_TRACKS_ON_OFF", true);
		} else if (datatype == Datatype.USER) {
			return SP.getDef().getBoolean("FILTER_USERS_ON_OFF", true);
		} else if (datatype == Datatype.POINT) {
			if (!SP.getDef().getBoolean("FILTER_POINTS_ON_OFF", true)) {
				return false;
			}
			// With an empty tag collection every point passes.
			if (mTagCollection.isEmpty()) {
				return true;
			}
			// The row's key and value text yield attribute pairs. Each pair's flag chooses the
			// positive or the negative hash code, and one hit in the tag collection is enough.
			for (Pair<Attribute, Boolean> p : Attributes.getInstance().getAttributeSet(cursor.getString(mColK),
					cursor.getString(mColV))) {
				if (mTagCollection.contains(p.second ? p.first.getHashCodePositive() : p.first.getHashCodeNegative())) {
					return true;
				}
			}
			// A point whose attributes give no hit fails.
			return false;
		}
		return true;
	}
}
