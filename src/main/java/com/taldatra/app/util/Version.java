/*
 * Immutable value holding one version entry of an object: the object id and version number, the
 * commit time, and the display name and id of the user who made it. All fields are set once in the
 * constructor and only read afterwards.
 */
package com.taldatra.app.util;

/**
 * One row of an object's version list: which version, when it was committed (0 while not yet
 * uploaded) and who made it.
 */
public final class Version {

    private final long mObjectId;
    private final long mObjectVersion;
    private final long mCommittime;
    private final String mDisplayName;
    private final long mUserId;

    public Version(long objectId, long objectVersion, long committime, String displayName, long userId) {
        mObjectId = objectId;
        mObjectVersion = objectVersion;
        mCommittime = committime;
        mDisplayName = displayName;
        mUserId = userId;
    }

    public long getObjectId() {
        return mObjectId;
    }

    public long getObjectVersion() {
        return mObjectVersion;
    }

    public long getCommittime() {
        return mCommittime;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public long getUserId() {
        return mUserId;
    }
}
