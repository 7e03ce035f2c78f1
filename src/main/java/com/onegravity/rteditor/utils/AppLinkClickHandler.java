/*
 * A single-method callback: the handler gets the clicked span itself and reads what it needs from
 * it.
 */
package com.onegravity.rteditor.utils;

import com.onegravity.rteditor.spans.AppLinkSpan;

/**
 * Receives the clicks on app links (links to points, towns and tracks) in a registered editor.
 */
public interface AppLinkClickHandler {

    void handleAppLinkClick(AppLinkSpan appLinkSpan);
}
