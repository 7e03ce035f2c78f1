package com.taldatra.app.adapters.lists;

/**
 * Wrapper for whether a row will be kept and whether it is itself a search result
 */
public class KeepRowResult {
    /**
     * Whether the row stays in the result.
     */
    public boolean mKeepRow;
    /**
     * Whether the row itself matched the search.
     */
    public boolean mIsSearchResult;

    KeepRowResult() { }
}
