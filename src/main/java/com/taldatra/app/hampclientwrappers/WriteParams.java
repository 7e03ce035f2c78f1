/*
 * An immutable bundle of options that tells the wrappers how to write: a WriteType plus three
 * flags. It is built only through builder(). Three shared presets cover user writes, sync writes,
 * and sync writes that come from handling an upload result. VotesWrapper reads writeType() to set
 * its dirty flag, and UserLocationHistoryWrapper passes it on to the crumbs.
 */
package com.taldatra.app.hampclientwrappers;

public class WriteParams {

    // writeType()=USER, forceWriteResources()=false, isResultOfUpload()=false, writeResourceWithNewTagsOnly()=false
    public static final WriteParams USER_META_ONLY = WriteParams.builder()
            .writeType(WriteType.USER)
            .forceWriteResources(false)
            .isResultOfUpload(false)
            .build();


    // writeType()=SYNC_ADAPTER, forceWriteResources()=false, isResultOfUpload()=false, writeResourceWithNewTagsOnly()=false
    public static final WriteParams SYNC_META_ONLY = WriteParams.builder()
            .writeType(WriteType.SYNC_ADAPTER)
            .forceWriteResources(false)
            .isResultOfUpload(false)
            .build();


    // writeType()=SYNC_ADAPTER, forceWriteResources()=false, isResultOfUpload()=true, writeResourceWithNewTagsOnly()=false
    public static final WriteParams SYNC_UPLOAD = WriteParams.builder()
            .writeType(WriteType.SYNC_ADAPTER)
            .forceWriteResources(false)
            .isResultOfUpload(true)
            .build();

    /**
     * Which type of write is happening.
     */
    private final WriteType mWriteType;

    /**
     * False unless the builder setter sets it to true.
     */
    private final boolean mForceWriteResources;

    // Is set true if your write operation is the result of handling an upload result from the sync adapter.
    private final boolean mIsResultOfUpload;

    /**
     * The builder defaults this to false, and none of the three presets sets it.
     */
    private final boolean mWriteResourceWithNewTagsOnly;

    /**
     * Copies each builder field, so later changes to the builder do not affect this object.
     */
    private WriteParams(Builder builder) {
        mWriteType = builder.writeType;
        mForceWriteResources = builder.forceWriteResources;
        mIsResultOfUpload = builder.isResultOfUpload;
        mWriteResourceWithNewTagsOnly = builder.writeResourceWithNewTagsOnly;
    }

    public WriteType writeType() {
        return mWriteType;
    }

    public boolean forceWriteResources() {
        return mForceWriteResources;
    }

    public boolean isResultOfUpload() {
        return mIsResultOfUpload;
    }

    public boolean writeResourceWithNewTagsOnly() {
        return mWriteResourceWithNewTagsOnly;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * writeType has no default and stays null if never set, and build does no checking;
     * VotesWrapper treats a null type as non-sync and writes dirty as 1.
     */
    public static final class Builder {
        private WriteType writeType;
        private boolean forceWriteResources;
        private boolean isResultOfUpload;
        private boolean writeResourceWithNewTagsOnly = false;

        private Builder() {
        }

        public Builder writeType(WriteType writeType) {
            this.writeType = writeType;
            return this;
        }

        public Builder forceWriteResources(boolean forceWriteResources) {
            this.forceWriteResources = forceWriteResources;
            return this;
        }

        public Builder isResultOfUpload(boolean isResultOfUpload) {
            this.isResultOfUpload = isResultOfUpload;
            return this;
        }

        public Builder writeResourceWithNewTagsOnly(boolean writeResourceWithNewTagsOnly) {
            this.writeResourceWithNewTagsOnly = writeResourceWithNewTagsOnly;
            return this;
        }

        /**
         * Each call returns a new object, so one builder can produce several WriteParams.
         */
        public WriteParams build() {
            return new WriteParams(this);
        }
    }
}
