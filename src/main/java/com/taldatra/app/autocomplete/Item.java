/*
 * Serializable record of an item, holding its id, name, description, tags and offer type, all set
 * once in the constructor. toString returns the name, so a null name yields null. equals compares
 * only ids, so two items with the same id are equal whatever their other fields hold.
 */
package com.taldatra.app.autocomplete;

import android.support.annotation.Nullable;

import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.taldatra.hamp.type.Tag;

import java.io.Serializable;
import java.util.List;

public class Item implements Serializable {
    private final long mId;
    private final String mName;
    private final String mDescription;
    private final List<Tag> mTags;
    private final FilterableOfferTypeEnum mFilterableOfferTypeEnum;

    public Item(long id,
                @Nullable String name,
                @Nullable String description,
                List<Tag> tags,
                FilterableOfferTypeEnum filterableOfferTypeEnum) {
        mId = id;
        mName = name;
        mDescription = description;
        // The tag list is stored as given, so later changes made through that list show up through
        // getTags.
        mTags = tags;
        mFilterableOfferTypeEnum = filterableOfferTypeEnum;
    }

    public long getId() { return mId; }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public List<Tag> getTags() {
        return mTags;
    }

    public FilterableOfferTypeEnum getFilterableOfferTypeEnum() { return mFilterableOfferTypeEnum; }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public boolean equals(final @Nullable Object othat) {
        if (othat != null) {
            // Any non-null argument is cast to Item, so an object of another type makes the cast
            // throw ClassCastException.
            Item that = (Item) othat;
            return this.mId == that.mId;
        }
        return false;
    }
}
