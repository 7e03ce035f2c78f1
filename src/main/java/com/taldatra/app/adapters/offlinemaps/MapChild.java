/*
 * Immutable data for one child row of the expandable offline-map list. MapChildViewHolder reads
 * the thumbnail id and version to pick an image file, shows the two text lines and the space-used
 * string, and stores the SyncCard as the card view's tag.
 */
package com.taldatra.app.adapters.offlinemaps;

public class MapChild {

    private ExpandableOfflineTilesAdapter.SyncCard mSyncCard;
    private long mThumbResId;
    private long mThumbResVersion;
    private String mText1;
    private String mText2;
    private String mSpaceUsed;

    public MapChild(ExpandableOfflineTilesAdapter.SyncCard syncCard, long thumbResId, long thumbResVersion, String text1, String text2, String spaceUsed) {
        this.mSyncCard = syncCard;
        this.mThumbResId = thumbResId;
        this.mThumbResVersion = thumbResVersion;
        this.mText1 = text1;
        this.mText2 = text2;
        this.mSpaceUsed = spaceUsed;
    }


    public ExpandableOfflineTilesAdapter.SyncCard getSyncCard() {
        return mSyncCard;
    }


    public long getThumbResId() {
        return mThumbResId;
    }

    public long getThumbResVersion() {
        return mThumbResVersion;
    }

    public String getText1() {
        return mText1;
    }

    public String getText2() {
        return mText2;
    }

    public String getSpaceUsed() {
        return mSpaceUsed;
    }


}
