// Stand-in for MPAndroidChart's Legend (the fork): one line under the chart naming what it shows.
package com.github.mikephil.charting.components;

/**
 * Shows its label (fork) beside the colour of the chart's first line; without a label it shows
 * nothing.
 */
public class Legend extends ComponentBase {

    private String mLabel;

    /** Fork: the legend's text. */
    public void setLabel(String label) {
        mLabel = label;
    }

    public String getLabel() {
        return mLabel;
    }
}
