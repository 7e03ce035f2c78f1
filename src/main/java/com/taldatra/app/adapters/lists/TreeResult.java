/*
 * Holds a cursor together with a search result count; only this package can build one, and the
 * getters expose both values.
 */
package com.taldatra.app.adapters.lists;

import android.database.Cursor;

public class TreeResult {

    private Cursor mCursor;
    private int mNumSearchResults;

    TreeResult(Cursor cur, int numSearchResults) {
        mCursor = cur;
        mNumSearchResults = numSearchResults;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    public int getNumSearchResults() {
        return mNumSearchResults;
    }
}
