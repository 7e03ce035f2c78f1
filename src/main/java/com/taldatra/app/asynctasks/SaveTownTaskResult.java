/*
 * Immutable outcome of a town save, built by SaveTownTask. On success it holds the written
 * relation with its id and version. On failure it holds a null relation with the input town's id
 * and version.
 */
package com.taldatra.app.asynctasks;

import com.taldatra.hamp.type.Relation;

public class SaveTownTaskResult {
    /**
     * Null whenever saveSucceeded is false.
     */
    private final Relation mTown;
    private final long mId;
    private final long mVersion;
    private final boolean mSaveSucceeded;

    public SaveTownTaskResult(final Relation town, final long id,
                              final long version, final boolean saveSucceeded) {
        mTown = town;
        mId = id;
        mVersion = version;
        mSaveSucceeded = saveSucceeded;
    }

    public Relation getTown() {
        return mTown;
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
