/*
 * Contract for one block on a detail page. The snippet builds its view, decides whether it applies
 * to a target, and is then filled either directly through setData or through a Loader whose result
 * arrives in onLoadFinished.
 */
package com.taldatra.app.widgets.infosnippet;

import android.content.Loader;
import android.view.View;

import com.taldatra.app.adapters.detailviews.MyBottomSheetPageBase;

/**
 * One small block of facts on a detail page (capacity, next water ahead, parking ...). The
 * InfoSnippetManager inflates it into the page's InfoSnippetContainer and, for each shown
 * target, either hands it the target (setData) or runs its loader (loadAsync).
 */
public interface InfoSnippet {

    /** @return the snippet's view, not yet attached to a parent */
    View inflateSelf();

    /** @return whether this snippet has something to say about the target */
    boolean showThisForTarget(Object object);

    /** @return true when the data comes from the loader, false when setData fills the view */
    boolean loadAsync();

    /**
     * Used for snippets whose loadAsync returns false.
     */
    void setData(Object object);

    /** @return the loader id, unique among the snippets of a page */
    int getLoaderId();

    /**
     * Used for snippets whose loadAsync returns true; it receives the page the snippet belongs to.
     */
    Loader<InfoSnippetDataIf> onCreateLoader(MyBottomSheetPageBase bottomSheetPageBase);

    /**
     * The data is whatever this snippet's own loader produced.
     */
    void onLoadFinished(InfoSnippetDataIf data);

    void show();

    void hide();

    /** Empties and hides the view, for when the page is cleared */
    void reset();
}
