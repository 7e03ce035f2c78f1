/*
 * Holds one choice of a reportable attribute: its title, description, the drawable drawn above the
 * button text, an ordering number and a string value.
 */
package com.taldatra.app.fragments.dialogs.reporting;

public class PickableOption{

    private final String mTitle;
    private final String mDescription;
    private final int mImageResource;
    private final int mOrder;
    private final String mValue;

    public PickableOption(String title, String description, int imageResource, int order, String value) {
        this.mTitle = title;
        this.mDescription = description;
        this.mImageResource = imageResource;
        this.mOrder = order;
        this.mValue = value;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getImageResource() {
        return mImageResource;
    }

    public int getOrder() {
        return mOrder;
    }

    /**
     * Returns the value string passed as the constructor's last argument.
     */
    public String getV() {
        return mValue;
    }

}
