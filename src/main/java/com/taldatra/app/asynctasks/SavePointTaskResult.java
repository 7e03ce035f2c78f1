/*
 * Immutable outcome of a point save: the written point, its id and version, and a success flag. On
 * failure the point is null, and the id and version come from the input point instead.
 */
package com.taldatra.app.asynctasks;

import com.taldatra.hamp.type.Point;

public class SavePointTaskResult {
    private final Point mPoint;
    private final long mId;
    private final long mVersion;
    private final boolean mSaveSucceeded;
    public SavePointTaskResult (Point point, long id, long version, boolean saveSucceeded) {
        mPoint = point;
        mId = id;
        mVersion = version;
        mSaveSucceeded = saveSucceeded;
    }


    public Point getPoint() {
        return mPoint;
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
