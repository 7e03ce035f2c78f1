/*
 * Marks text as an HTTP link whose value is the URL held by URLSpan, drawn in blue like
 * AppLinkSpan.
 */
package com.onegravity.rteditor.spans;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

/**
 * This class represents an HTTP link.
 */
public class HttpLinkSpan extends URLSpan implements RTSpan<String> {

    public HttpLinkSpan(String url) {
        super(url);
    }

    public String getValue() {
        return getURL();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(Color.BLUE);
    }

    /**
     * Replaces URLSpan's default of opening the URL, so the click only reaches views that
     * implement HttpLinkSpanListener.
     */
    @Override
    public void onClick(View view) {
        if (view instanceof HttpLinkSpanListener) {
            ((HttpLinkSpanListener)view).onClickHttpLink(this);
        }
    }

    public interface HttpLinkSpanListener {
        void onClickHttpLink(HttpLinkSpan span);
    }
}
