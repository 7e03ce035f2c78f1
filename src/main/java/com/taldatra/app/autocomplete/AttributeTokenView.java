/*
 * Token text view whose tokens are Pair<Attribute, Boolean>, where the Boolean tells whether the
 * attribute is present. Each token is inflated from attribute_token_foredit with the attribute's
 * large icon, and a strikeout overlay is shown when the flag is false. A threshold of 0 together
 * with enoughToFilter returning true lets a click open the full suggestion list with no text
 * typed. The token-added and token-removed callbacks do nothing.
 */
package com.taldatra.app.autocomplete;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taldatra.app.R;
import com.taldatra.app.util.Keyboard;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.List;

public class AttributeTokenView
        extends TokenCompleteTextView
        implements
        TokenCompleteTextView.TokenListener,
        View.OnClickListener {
    public AttributeTokenView(Context context) {
        super(context);
    }

    public AttributeTokenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttributeTokenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Object defaultObject(final String completionText) {
        // Typed text that matches no suggestion becomes a blank attribute with empty strings and
        // zero icons, marked as lacking; completionText itself is not used.
        return new Pair<Attribute, Boolean>(new Attribute("", 0, 0, 0, 0, "", "", "", "", 1.0f, true), false);
    }

    @Override
    protected View getViewForObject(Object object) {
        final Pair<Attribute, Boolean> pair = (Pair<Attribute, Boolean>) object;
        final Attribute attr = pair.first;
        final boolean hasIt = pair.second;

        LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = l.inflate(R.layout.attribute_token_foredit, (ViewGroup) getParent(), false);
        final ImageView iv = (ImageView) view.findViewById(R.id.token);
        iv.setImageResource(attr.getIconResourceLarge());
        ImageView so = (ImageView) view.findViewById(R.id.strikeout);
        // The overlay is shown for a lacking attribute and removed from layout for a present one,
        // so the same icon serves both states.
        if (!hasIt)
            so.setVisibility(VISIBLE);
        else
            so.setVisibility(GONE);
        return view;
    }

    @Override
    public int getThreshold() {
        /*
        A threshold of 0 lets the dropdown be forced open with showDropDown() when the view is
        clicked, without any text typed.
         */
        return 0;
    }

    @Override
    public boolean enoughToFilter() {
        //Force to true because of our threshold.
        return true;
    }

    @Override
    public void onClick(View v) {
        // Only acts when the popup is closed: it opens the dropdown, filters on the current text
        // and raises the keyboard.
        if(!isPopupShowing()){
            showDropDown();
            performFiltering(getText(), 0);
            Keyboard.open(AttributeTokenView.this);
        }
    }

    @Override
    public void onTokenAdded(final Object token) {}

    @Override
    public void onTokenRemoved(final Object token) {}

    /**
     * @param pair The Attribute to test for, regardless of checkmark
     * @return Whether the list we're containing also contains it
     */
    public boolean containsRegardlessOfCheckmark(Pair<Attribute, Boolean> pair) {
        for (final Object o : getObjects()) {
            final Pair<Attribute, Boolean> attr1 = (Pair<Attribute, Boolean>) o;
            // Attribute.equals looks only at key and value, so a token differing just in name,
            // icons or its Boolean still counts as contained.
            if (attr1.first.equals(pair.first)) //compares only the Attribute, not the checkmark
                return true;
        }
        return false;
    }

    public List<Pair<Attribute, Boolean>> getCurrentTokens() {
        List<Pair<Attribute, Boolean>> ret = new ArrayList<Pair<Attribute, Boolean>>();
        for (final Object o : getObjects()) {
            ret.add((Pair<Attribute, Boolean>) o);
        }
        return ret;
    }

    public void clearAllTokens() {
        Editable text = getText();
        if(text != null) {
            // Each span's start and end are read again inside the loop because earlier deletions
            // shift the text; end + 1 also removes the character after the token.
            TokenImageSpan[] spans = text.getSpans(0, text.length(), TokenImageSpan.class);
            for (TokenImageSpan token : spans) {
                final int start = text.getSpanStart(token);
                final int end = text.getSpanEnd(token);
                text.delete(start, end + 1);
            }
        }
    }
}
