/*
 * Builds the suggestion source for fragment 3. The query is turned into a content URI whose
 * rawquery parameter holds SQL over feed_tbl_view. The SQL matches displayname or recordname as a
 * substring and aliases them to col1 and col2.
 */
package com.taldatra.app.adapters.search;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.util.format.Strings;

public class FeedSuggestionsAdapter2 extends AbstractSuggestionsAdapter2
{
	public FeedSuggestionsAdapter2(final Activity context)
	{
		super(context);
	}

	@Override
	public int getFragmentNumber() { return 3; }

	@Override
	protected Uri getSuggestionsUri(final String query)
	{
		String sanitizedQuery = Strings.sanitizeSearchQuery(query);
		// sqlEscapeString wraps the pattern in single quotes and doubles any inner quote. After
		// trimming, a query of " bob " becomes the literal '%bob%'.
		String pattern = DatabaseUtils.sqlEscapeString("%" + sanitizedQuery.trim() + "%");
		String sql =
				"SELECT displayname col1, recordname col2 " +
				"FROM feed_tbl_view " +
				"WHERE displayname LIKE " + pattern +
				" OR recordname LIKE " + pattern;

		Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", sql).build();
		return uri;
	}
}
