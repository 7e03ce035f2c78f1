/*
 * Shows a one-line capacity summary for a Point, built at once from its tags: n:s gives how many
 * the shelter sleeps and n:t how many tents fit. showThisForTarget decides whether it applies,
 * setData fills the text, and reset hides the view and clears the text. No loader is used, because
 * loadAsync returns false.
 */
package com.taldatra.app.widgets.infosnippet;

import android.content.Context;
import android.content.Loader;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.adapters.detailviews.MyBottomSheetPageBase;
import com.taldatra.app.loaders.Resourcesable;
import com.taldatra.app.util.TagUtils;
import com.taldatra.hamp.type.Point;

public class InfoSnippetCapacity extends InfoSnippetBase {


    /**
     * Because this is false, the manager calls setData directly and never starts a loader for this
     * snippet.
     */
    @Override public boolean loadAsync() {
        return false;
    }

    @Override
    public void setData(Object object) {
        // Casts without checks, so object must already have passed showThisForTarget. Before
        // inflateSelf has run, nothing happens.
        if (mInflatedView != null) {
            Point p = ((Point)((Resourcesable)object).getWrappedObject());
            if (p != null) {

                Optional<Integer> capT = TagUtils.getIntByKey(p.getTags(), "n:t");
                Optional<Integer> capS = TagUtils.getIntByKey(p.getTags(), "n:s");

                mInflatedView.setVisibility(View.VISIBLE);

                SpannableStringBuilder ssb = new SpannableStringBuilder();
                // Example: n:s = 6 and n:t = 3 give "Shelter sleeps 6. There is space for 3 tents.
                // ". With n:t = 1 the s is dropped, and a missing tag drops its whole sentence.
                if (capS.isPresent())    ssb.append("Shelter sleeps " + capS.get() + ". ");
                if (capT.isPresent())    ssb.append("There is space for " + capT.get() + " tent" + ((capT.get() > 1) ? "s" : "") + ". ");

                TextView tv      = (TextView) mInflatedView.findViewById(R.id.tv);
                tv.setText(ssb);
            }
        }
    }



    @Override
    public int getLoaderId() {
        return 123459;
    }

    @Override
    public Loader<InfoSnippetDataIf> onCreateLoader(MyBottomSheetPageBase bottomSheetPageBase) {
        return null;
    }
    @Override
    public void onLoadFinished(InfoSnippetDataIf data) {
    }

    @Override
    public View inflateSelf() {
        LayoutInflater inflater = (LayoutInflater) MyApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the manager adds the returned view to its container.
        mInflatedView = inflater.inflate(R.layout.info_snippet_capacity, null, false);
        return mInflatedView;
    }
    @Override
    public void reset() {
        super.reset();
        if (mInflatedView != null) {
            TextView tv              = (TextView) mInflatedView.findViewById(R.id.tv);
            if (tv != null)      tv.setText("");
        }
    }

    @Override
    public boolean showThisForTarget(Object object) {
        boolean show;
        // The checks run in order so each cast below is guarded: selector, null, Resourcesable,
        // wrapped Point, then at least one of the two tags.
        if (!super.showThisForSelector())    show                                      = false;
        else if (object == null)             show                                      = false;
        else if (!(object instanceof Resourcesable)) show                              = false;
        else if ((!(((Resourcesable)object).getWrappedObject() instanceof Point))) show = false;
        else {
            Point p = ((Point)((Resourcesable)object).getWrappedObject());
            show = (p.getTags() == null) ? false : (TagUtils.containsKey(p.getTags(), "n:t") || TagUtils.containsKey(p.getTags(), "n:s"));
        }
        return show;
    }
}
