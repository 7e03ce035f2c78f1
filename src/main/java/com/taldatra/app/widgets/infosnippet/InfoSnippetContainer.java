/*
 * A LinearLayout that is always vertical, used as the column for info snippets.
 */
package com.taldatra.app.widgets.infosnippet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The vertical column of a detail page that holds its info snippets, one below the other.
 */
public class InfoSnippetContainer extends LinearLayout {

    public InfoSnippetContainer(Context context) {
        super(context);
        // Set in both constructors, after super has read the XML, so an orientation given in the
        // layout is overridden.
        setOrientation(VERTICAL);
    }

    public InfoSnippetContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
