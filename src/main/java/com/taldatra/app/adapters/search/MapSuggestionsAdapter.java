/*
 * Map search suggestions on fragment 0; all other behaviour comes from
 * AbstractSuggestionsAdapterMap.
 */
package com.taldatra.app.adapters.search;

import android.app.Activity;

public class MapSuggestionsAdapter extends AbstractSuggestionsAdapterMap
{

	public MapSuggestionsAdapter(final Activity context)
	{
		super(context);
	}

	@Override
	public int getFragmentNumber() { return 0; }
}
