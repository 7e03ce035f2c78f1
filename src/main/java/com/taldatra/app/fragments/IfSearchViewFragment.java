/*
 * Contract for fragments with a search view: hint resource, suggestions adapter for a SearchView,
 * and the suggestion path and selection strings.
 */
package com.taldatra.app.fragments;

import android.support.annotation.StringRes;
import android.widget.SearchView;

import com.taldatra.app.adapters.search.AbstractSuggestionsAdapter;

public interface IfSearchViewFragment {
    @StringRes
    int searchHint();
    AbstractSuggestionsAdapter suggestionsAdapter(SearchView searchView);
    String suggestPath();
    String suggestSelection();
}
