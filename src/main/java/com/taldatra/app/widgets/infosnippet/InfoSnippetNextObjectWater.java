/*
 * Decides whether a next-water snippet appears for a selected map object, and supplies the loader
 * and the two headings it uses. The loader is built with the tag key "w", the same key
 * showThisForTarget requires on the point. showThisForTarget first checks the inherited selector
 * gate, then requires a wrapped Point with that key. On the trail chosen in preferences, the
 * point's extra-track mileage is then weighed against its mainline mileage.
 */
package com.taldatra.app.widgets.infosnippet;

import android.content.Loader;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.adapters.detailviews.MyBottomSheetPageBase;
import com.taldatra.app.loaders.Resourcesable;
import com.taldatra.app.loaders.infosnippets.InfoSnippetNextObjectLoader;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TagUtils;
import com.taldatra.hamp.type.Mileage;
import com.taldatra.hamp.type.Point;

import java.util.Iterator;

public class InfoSnippetNextObjectWater extends InfoSnippetNextObject {


    /**
     * LoaderManager keys loaders by id, so this value must differ from any other loader id started
     * on the same manager.
     */
    public int getLoaderId() {
        return 12347;
    }

    /**
     * Passes the application instance as context, so the loader does not hold the bottom sheet's
     * activity.
     */
    public Loader<InfoSnippetDataIf> onCreateLoader(MyBottomSheetPageBase bottomSheetPageBase) {
        return new InfoSnippetNextObjectLoader(MyApplication.getInstance(), bottomSheetPageBase, "w");
    }

    @Override
    protected String getHeadingAhead() {
        return "Water NoBo:" ;
    }

    @Override
    protected String getHeadingBehind() {
        return "Water SoBo:" ;

    }


    @Override
    public boolean showThisForTarget(Object target) {

        if (!super.showThisForSelector())
            return false;

        if (target == null)
            return false;

        if (!(target instanceof Resourcesable))
            return false;

        if (!(((Resourcesable) target).getWrappedObject() instanceof Point))
            return false;

        Point point = (Point) ((Resourcesable) target).getWrappedObject();

        if (point.getTags() == null)
            return false;

        Boolean doshow = TagUtils.containsKey(point.getTags(), "w");

        if (!doshow)
            return false;


        Mileage toreturn_trunk = null;
        Mileage toreturn_alt = null;

        Iterator<Mileage> itr = point.getMileages().iterator();
        // Falls back to Constants.DEFAULT_SELECTOR_ID when no trail has been stored.
        long selectedTrail = SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID);

        // If several mileages share the selector and kind, the last one iterated wins.
        while (itr.hasNext()) {
            Mileage curr = itr.next();
            if (curr.getSelector_id() == selectedTrail) {
                if (!curr.isIsextratrack())
                    toreturn_trunk = curr;
                else
                    toreturn_alt = curr;
            }
        }

        // Example: mainline 12.5 and alternate 10.0 returns false (hidden); an alternate of 13.0
        // returns true. A mainline at or below the threshold always shows.
        if (toreturn_alt == null || toreturn_trunk == null)
            return true;

        // only hide the alternate when it lies before a non-zero mainline mileage
        if (toreturn_trunk.getMilesfromtraile5() > 1.0000000000000002e-06)
            return toreturn_alt.getMilesfromtraile5() >= toreturn_trunk.getMilesfromtraile5();
        else
            return true;
    }
}
