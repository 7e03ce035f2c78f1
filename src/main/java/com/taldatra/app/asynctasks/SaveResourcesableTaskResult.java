/*
 * Immutable outcome of SaveResourcesableTask: the written item, its id, a version and a success
 * flag. SaveResourcesableTask always sets the version to 0, and on failure it also passes a null
 * item and id 0.
 */
package com.taldatra.app.asynctasks;

import com.taldatra.app.loaders.Resourcesable;

public class SaveResourcesableTaskResult {
    private final Resourcesable mResourcesable;
    private final long mId;
    private final long mVersion;
    private final boolean mSaveSucceeded;
    public SaveResourcesableTaskResult (Resourcesable resourcesable, long id, long version, boolean saveSucceeded) {
        mResourcesable = resourcesable;
        mId = id;
        mVersion = version;
        mSaveSucceeded = saveSucceeded;
    }


    public Resourcesable getResource() {
        return mResourcesable;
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
