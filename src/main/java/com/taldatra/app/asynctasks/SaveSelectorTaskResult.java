/*
 * Immutable outcome of a selector save, built by SaveSelectorTask. On success it holds the written
 * selector with its id and version. On failure it holds a null selector with the input's id and
 * version.
 */
package com.taldatra.app.asynctasks;

import com.taldatra.hamp.type.Selector;

public class SaveSelectorTaskResult {
    /**
     * Null whenever saveSucceeded is false, so check that flag before using it.
     */
    private final Selector mSelector;
    private final long mId;
    private final long mVersion;
    private final boolean mSaveSucceeded;

    public SaveSelectorTaskResult(final Selector selector, final long id,
                                  final long version, final boolean saveSucceeded) {
        mSelector = selector;
        mId = id;
        mVersion = version;
        mSaveSucceeded = saveSucceeded;
    }

    public Selector getSelector() {
        return mSelector;
    }

    public long getId() {
        return mId;
    }

    public long getVersion() {
        return mVersion;
    }

    public boolean saveSucceeded() {
        return mSaveSucceeded;
    }
}
