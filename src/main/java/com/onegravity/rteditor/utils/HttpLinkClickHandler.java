/*
 * A single-method callback that takes the clicked HttpLinkSpan, in the same shape as the app-link
 * handler.
 */
package com.onegravity.rteditor.utils;

import com.onegravity.rteditor.spans.HttpLinkSpan;

/**
 * Receives the clicks on web links in a registered editor.
 */
public interface HttpLinkClickHandler {

    void handleHttpLinkClick(HttpLinkSpan httpLinkSpan);
}
