/*
 * Marks text as a clickable app link that carries a Long/Integer pair and is drawn in blue. A
 * click is passed to the view only when that view implements AppLinkSpanListener; otherwise it is
 * ignored.
 */
package com.onegravity.rteditor.spans;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.View;

/**
 * This class represents an App link.
 */
public class AppLinkSpan extends ClickableSpan implements RTSpan<android.util.Pair<java.lang.Long,java.lang.Integer>> {

    private final Pair<Long, Integer> mIdTypePair;

    public AppLinkSpan(Pair<Long, Integer> idTypePair) {
        mIdTypePair = idTypePair;
    }

    public Pair<Long, Integer> getValue() {
        return mIdTypePair;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Only the color is set and super is not called, so ClickableSpan's default underline is
        // not applied.
        ds.setColor(Color.BLUE);
    }

    @Override
    public void onClick(View view) {
        if (view instanceof AppLinkSpanListener) {
            ((AppLinkSpanListener)view).onClickAppLink(this);
        }
    }

    public interface AppLinkSpanListener {
        void onClickAppLink(AppLinkSpan span);
    }
}
