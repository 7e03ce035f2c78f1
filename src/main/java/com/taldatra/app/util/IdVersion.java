/*
 * Pairs an id and a version as an immutable value with field-wise equality and hashing, so the
 * same id at two versions counts as two different keys.
 */
package com.taldatra.app.util;

/**
 * An object id with one of its versions; equal when both match, so it can key sets and maps.
 */
public final class IdVersion {

    private final long mId;
    private final long mVersion;

    public IdVersion(long id, long version) {
        mId = id;
        mVersion = version;
    }

    public long getId() {
        return mId;
    }

    public long getVersion() {
        return mVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IdVersion)) {
            return false;
        }
        IdVersion that = (IdVersion) o;
        return mId == that.mId && mVersion == that.mVersion;
    }

    @Override
    public int hashCode() {
        // Combines both hashes, so objects that are equal under equals always hash alike.
        return 31 * Long.valueOf(mId).hashCode() + Long.valueOf(mVersion).hashCode();
    }

    @Override
    public String toString() {
        // For example, id 42 with version 3 gives "42.3".
        return mId + "." + mVersion;
    }
}
