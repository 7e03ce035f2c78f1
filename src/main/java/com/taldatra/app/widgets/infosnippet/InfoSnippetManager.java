/*
 * Ties a list of snippets to a container and to the Activity's LoaderManager. Snippets are added
 * once, in display order. reStartLoading then shows or hides each one for the current target and
 * either fills it at once or restarts its loader. The callbacks route loader creation and results
 * back to the snippet whose loader id matches.
 */
package com.taldatra.app.widgets.infosnippet;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;

import com.taldatra.app.adapters.detailviews.MyBottomSheetPageBase;

import java.util.ArrayList;
import java.util.List;

// Manages a list of InfoSnippet views in a given container.  Handles inflating the container with the views, loading async data, etc.

public class InfoSnippetManager implements LoaderManager.LoaderCallbacks<InfoSnippetDataIf> {

    private final MyBottomSheetPageBase mBottomSheetPage;
    private final InfoSnippetContainer  mInfoSnippetContainer;
    /**
     * Loader ids must be unique in this list: for a repeated id, only the first snippet in list
     * order creates the loader and receives its results.
     */
    private final List<InfoSnippet>     mInfoSnippets = new ArrayList<>();

    public  InfoSnippetManager(MyBottomSheetPageBase bottomSheetPage, InfoSnippetContainer container) {
        mBottomSheetPage = bottomSheetPage;
        mInfoSnippetContainer = container;
    }

    public void addInfoSnippet(InfoSnippet infoSnippet) {
        // Without a container the snippet is still tracked, but its view is never attached.
        if (mInfoSnippetContainer != null) {
            mInfoSnippetContainer.addView(infoSnippet.inflateSelf());
        }
        mInfoSnippets.add(infoSnippet);
    }



    /**
     * Needs a container whose context is an Activity.
     */
    public void reStartLoading(Object object) {
        LoaderManager loaderManager = ((Activity) mInfoSnippetContainer.getContext()).getLoaderManager();
        if (loaderManager != null) {
            try {
                for (InfoSnippet infoSnippet : mInfoSnippets) {
                    boolean show = infoSnippet.showThisForTarget(object);
                    if (show != true) {
                        infoSnippet.hide();
                    }
                    else {
                        infoSnippet.show();
                        if (!infoSnippet.loadAsync()) {
                            infoSnippet.setData(object);
                        }
                        else {
                            Loader existingLoader = loaderManager.getLoader(infoSnippet.getLoaderId());
                            // An existing loader is told its content changed, which makes a
                            // started loader reload for the new target. Otherwise initLoader
                            // creates it through onCreateLoader below, and the same call follows.
                            if (existingLoader != null)    existingLoader.onContentChanged();
                            else  {
                                Loader newLoader = ((Activity) mInfoSnippetContainer.getContext()).getLoaderManager().initLoader(infoSnippet.getLoaderId(), null, this);
                                newLoader.onContentChanged();
                            }
                        }
                    }
                }
            } catch (IllegalStateException e) {
            }
        }
    }
    public void reset() {
        for (InfoSnippet infoSnippet : mInfoSnippets) {
            infoSnippet.reset();
        }
    }

    @Override
    public Loader<InfoSnippetDataIf> onCreateLoader(int id, Bundle args) {
        for (InfoSnippet infoSnippet : mInfoSnippets) {
            if (id == infoSnippet.getLoaderId()) {
                return infoSnippet.onCreateLoader(mBottomSheetPage);
            }
        }

        // Reached only for an id that no added snippet owns.
        throw new IllegalStateException("InfoSnippetManager: Loader not found");
    }

    @Override
    public void onLoadFinished(Loader<InfoSnippetDataIf> loader, InfoSnippetDataIf data) {
        for (InfoSnippet infoSnippet :mInfoSnippets) {
            if (loader.getId() == infoSnippet.getLoaderId()) {
                infoSnippet.onLoadFinished(data);
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<InfoSnippetDataIf> loader) {
        // NOP
    }
}
