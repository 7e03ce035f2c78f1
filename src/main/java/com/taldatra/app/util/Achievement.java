/*
 * An immutable pair of a display title and a tag key, both marked non-null; toString returns only
 * the title, so printing the object shows the title.
 */
package com.taldatra.app.util;

import android.support.annotation.NonNull;

public class Achievement {

    private final String mDisplayTitle;
    private final String mTagKey;

    public Achievement(@NonNull String displayTitle, @NonNull String tagKey) {
        mDisplayTitle = displayTitle;
        mTagKey = tagKey;
    }

    public String getDisplayTitle() {
        return mDisplayTitle;
    }

    public String getTagKey() {
        return mTagKey;
    }

    @Override
    public String toString() {
        return mDisplayTitle;
    }

}
