/*
 * Holds one attribute that can be reported for a point: title, description, card color, image,
 * input type, its pickable options, a key, and the set of tags it applies to.
 * ReportInputPagerAdapter reads the options and colors to build a card.
 */
package com.taldatra.app.fragments.dialogs.reporting;

import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;

import com.taldatra.hamp.type.Tag;

import java.util.List;
import java.util.Set;

public class ReportableAttribute {


    private final String mTitle;
    private final String mDescription;
    /**
     * A color resource id, not a color value; the pager adapter resolves it through Resources.
     */
    @ColorRes
    private final int mCardColor;
    @DrawableRes private final int  mImageResource;
    private final InputType mInputType;
    /**
     * The size matters to the pager adapter: exactly five picks the five-button card layout, any
     * other count the three-button one.
     */
    private final List<PickableOption> mAvailableOptions;
    private final String mKey;
    /**
     * Tags of the point types this attribute is offered for.
     */
    private final Set<Tag> mApplicableTags;

    public ReportableAttribute(String title, String description, @ColorRes int cardColor, @DrawableRes int imageResource, InputType inputType, List<PickableOption> availableOptions, String key, Set<Tag> applicableTags) {
        this.mTitle = title;
        this.mDescription = description;
        this.mCardColor = cardColor;
        this.mImageResource = imageResource;
        this.mInputType = inputType;
        this.mAvailableOptions = availableOptions;
        this.mKey = key;
        this.mApplicableTags = applicableTags;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getCardColor() {
        return mCardColor;
    }

    public int getImageResource() {
        return mImageResource;
    }

    public InputType getInputType() {
        return mInputType;
    }

    public List<PickableOption> getAvailableOptions() {
        return mAvailableOptions;
    }

    public String getK() {
        return mKey;
    }

    public Set<Tag> getApplicableTags() {
        return mApplicableTags;
    }
}
