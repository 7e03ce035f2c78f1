/*
 * Compares against the text of the currently shown child, so every child view must be a TextView
 * for the cast to hold.
 */
package com.taldatra.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextSwitcher;
import android.widget.TextView;

/**
 * TextSwitcher that only updates text if different than current text.
 */
public class SmarterTextSwitcher extends TextSwitcher {
    public SmarterTextSwitcher(Context context) {
        super(context);
    }

    public SmarterTextSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text) {
        CharSequence currentText = ((TextView) getCurrentView()).getText();

        // Equality comes from the current text's equals, so a String and a styled CharSequence
        // with the same characters may still count as different and animate.
        if (!currentText.equals(text)) {
            super.setText(text);
        }
    }
}
