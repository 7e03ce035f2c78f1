/*
 * Lists the nearest points ahead of and behind a Point under the headings "Shelters NoBo:" and
 * "Shelters SoBo:". It uses loader 12345, built from the tag pair ("a", "s:1"), and is shown only
 * for Points that carry that same tag.
 */
package com.taldatra.app.widgets.infosnippet;

import android.content.Loader;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.adapters.detailviews.MyBottomSheetPageBase;
import com.taldatra.app.loaders.Resourcesable;
import com.taldatra.app.loaders.infosnippets.InfoSnippetNextObjectLoader;
import com.taldatra.app.util.TagUtils;
import com.taldatra.hamp.type.Point;

public class InfoSnippetNextObjectCamping extends InfoSnippetNextObject {


    /**
     * Same id as InfoSnippetNextObjectShelter. In one manager, only the first of the two added
     * receives loader results.
     */
    public int getLoaderId() {
        return 12345;
    }
    /**
     * The loader gets the application context, the page and the tag pair that the target test
     * below also checks.
     */
    public Loader<InfoSnippetDataIf> onCreateLoader(MyBottomSheetPageBase bottomSheetPageBase) { return new InfoSnippetNextObjectLoader(MyApplication.getInstance(), bottomSheetPageBase, "a", "s:1"); }

    @Override
    protected String getHeadingAhead() {
        return "Shelters NoBo:";
    }
    @Override
    protected String getHeadingBehind() {
        return "Shelters SoBo:";
    }
    /**
     * Guards each cast in order, then tests for the same tag pair the loader uses.
     */
    public boolean showThisForTarget(Object object) {
        boolean show;
        if (!super.showThisForSelector())    show                                      = false;
        else if (object == null)             show                                      = false;
        else if (!(object instanceof Resourcesable)) show                              = false;
        else if ((!(((Resourcesable)object).getWrappedObject() instanceof Point))) show = false;
        else {
            Point p = ((Point)((Resourcesable)object).getWrappedObject());
            show = (p.getTags() == null) ? false : (TagUtils.containsTag(p.getTags(), "a", "s:1"));
        }
        return show;
    }
}
