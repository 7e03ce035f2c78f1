/*
 * Builds the suggestion source for fragment 1. It returns a content URI whose rawquery parameter
 * holds SQL over the points table. The SQL keeps one row per id, drops deleted ones, and matches
 * name or description as a substring, exposed as col1 and col2.
 */
package com.taldatra.app.adapters.search;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.util.format.Strings;

public class ListSuggestionsAdapter2 extends AbstractSuggestionsAdapter2
{
	public ListSuggestionsAdapter2(final Activity context)
	{
		super(context);
	}

	@Override
	public int getFragmentNumber() { return 1; }

	@Override
	protected Uri getSuggestionsUri(final String query)
	{
		String sanitizedQuery = Strings.sanitizeSearchQuery(query);
		String pattern = DatabaseUtils.sqlEscapeString("%" + sanitizedQuery.trim() + "%");
		// GROUP BY id collapses all versions of a point into one row, and HAVING then filters
		// those grouped rows.
		String sql =
				"SELECT id, MAX(version) version, name col1, description col2 " +
				"FROM points " +
				"GROUP BY id " +
				"HAVING deleted=0 " +
				"AND (" +
				"name LIKE " + pattern +
				" OR description LIKE " + pattern + ")";

		Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", sql).build();
		return uri;
	}
}
