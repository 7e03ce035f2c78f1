/*
 * Shared base for info snippets. It toggles the inflated view's visibility, treats reset like
 * hide, and gates snippets on the selected-trail preference.
 */
package com.taldatra.app.widgets.infosnippet;

import android.view.View;

import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;

abstract class InfoSnippetBase implements InfoSnippet {

    View   mInflatedView;

    @Override public void show() {
        if (mInflatedView != null) mInflatedView.setVisibility(View.VISIBLE);
    }
    @Override public void hide() {
        if (mInflatedView != null) mInflatedView.setVisibility(View.GONE);
    }
    @Override public void reset() {
        if (mInflatedView != null) mInflatedView.setVisibility(View.GONE);

    }

    /**
     * Returns false only when SELECTED_TRAIL holds 310298; an unset preference falls back to
     * Constants.DEFAULT_SELECTOR_ID.
     */
    protected boolean showThisForSelector() {
        return SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID) != 310298;
    }


}
