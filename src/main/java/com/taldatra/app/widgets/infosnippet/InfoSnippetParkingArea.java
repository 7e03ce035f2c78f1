/*
 * Turns a point's tags into one descriptive parking sentence, shown in the TextView R.id.tv of the
 * snippet's own layout. Work runs on the calling thread: loadAsync is false, getLoaderId gives -1
 * and no loader is created. inflateSelf must run before setData, because setData and reset act
 * only once mInflatedView is set. showThisForTarget admits a point only if containsTag matches "t"
 * with "p:1" and the point has at least one of the eight keys setData reads. reset clears the
 * text.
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class InfoSnippetParkingArea extends InfoSnippetBase {


    /**
     * onLoadFinished is a no-op because no loader ever delivers data here.
     */
    public boolean loadAsync() {return false;}
    public void onLoadFinished(InfoSnippetDataIf data) {};


    /**
     * Expects a Resourcesable wrapping a Point, as showThisForTarget checks; other objects fail
     * the casts. A null wrapped point leaves the view untouched.
     */
    public void setData(Object data) {
        if (mInflatedView != null) {

            Point point = (Point) ((Resourcesable) data).getWrappedObject();

            if (point != null) {

                Optional<Integer> carCap_ = TagUtils.getIntByKey(point.getTags(), "n:c");

                Optional<Float> sizeLength_= TagUtils.getFloatByKey(point.getTags(), "n:lft");
                Optional<Float> sizeWidth_= TagUtils.getFloatByKey(point.getTags(), "n:wft");

                Optional<String> surface_= TagUtils.getStringByKey(point.getTags(), "sfc");
                Optional<Integer> patType_= TagUtils.getIntByKey(point.getTags(), "pat");
                Optional<Integer> patOfficial_= TagUtils.getIntByKey(point.getTags(), "pat:atoff");
                Optional<String> volume_= TagUtils.getStringByKey(point.getTags(), "use");
                Optional<Integer> gate_ = TagUtils.getIntByKey(point.getTags(), "gt");



                mInflatedView.setVisibility(View.VISIBLE);

                SpannableStringBuilder ssb = new SpannableStringBuilder();

                // Surface is lower-cased with Locale.US, so a value of "Gravel" gives "This gravel
                // parking area ".
                String surfaceStr = "";
                if (surface_.isPresent())
                    surfaceStr = surface_.get().toLowerCase(Locale.US) + " ";

                // The opening clause has no verb, so the next fragment completes it. Without a car
                // count it reads "This parking area is 40.0 ft long. ". With one it reads "...has
                // room for 12 cars. It is 40.0 ft long. ". If no optional is present, only this
                // clause remains.
                ssb.append("This " + surfaceStr + "parking area ");


                if (carCap_.isPresent())
                    ssb.append("has room for " + carCap_.get() + " cars. ");


                // Float values print in Java's default form, such as 40.0, and only one of the
                // three size branches runs.
                if (sizeLength_.isPresent() && sizeWidth_.isPresent()) {

                    if (carCap_.isPresent())
                        ssb.append("It ");

                    ssb.append("is " + sizeLength_.get() + " ft long and " + sizeWidth_.get() + " ft wide. ");
                }
                else if (sizeLength_.isPresent()) {

                    if (carCap_.isPresent())
                        ssb.append("It ");

                    ssb.append("is " + sizeLength_.get() + " ft long. ");
                }
                else  if (sizeWidth_.isPresent()) {

                    if (carCap_.isPresent())
                        ssb.append("It ");
                    ssb.append("is " + sizeWidth_.get() + " ft wide. ");
                }

                // Only the value 1 adds the sentence; any other value adds nothing.
                if (patOfficial_.isPresent())
                    if (patOfficial_.get() == 1)
                        ssb.append("This is an A.T. Official Parking area. ");

                if (volume_.isPresent())
                    ssb.append("The volume of use is " + volume_.get().toLowerCase(Locale.US) + ". ");

                // Zero means no gate; any other integer, negative ones included, reports a gate.
                if (gate_.isPresent())
                    if (gate_.get() == 0)
                        ssb.append("There is no access gate. ");
                    else
                        ssb.append("There is an access gate. ");


                TextView dText = (TextView) mInflatedView.findViewById(R.id.tv);
                dText.setText(ssb);

            }
        }
    }


    @Override
    public int getLoaderId() {
        return -1;
    }

    @Override
    public Loader<InfoSnippetDataIf> onCreateLoader(MyBottomSheetPageBase bottomSheetPageBase) {
        return null;
    }


    /**
     * Inflated without a parent, so the caller attaches the returned view. The root's layout
     * parameters from XML are not applied here.
     */
    @Override
    public View inflateSelf() {

        LayoutInflater inflater = (LayoutInflater) MyApplication.getInstance().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        mInflatedView = inflater.inflate(R.layout.info_snippet_capacity, null, false);
        return mInflatedView;

    }



    /**
     * Clears only the text, after the base reset; it does nothing extra before inflateSelf has
     * run.
     */
    public void reset() {
        super.reset();
        if (mInflatedView != null)  {


            TextView dText = (TextView) mInflatedView.findViewById(R.id.tv);
            if (dText != null) {
                dText.setText("");

            }



        }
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
        else {
            Point point = (Point) ((Resourcesable) target).getWrappedObject();

            if (point.getTags() == null)
                return false;

            Boolean canShow = TagUtils.containsTag(point.getTags(), "t", "p:1");

            if (canShow) {
                // These keys mirror the ones setData reads. A key added there but not here could
                // keep a point with only that key from ever showing.
                List<String> check = new ArrayList<>();

                check.add("n:c");
                check.add("n:lft");
                check.add("n:wft");
                check.add("sfc");
                check.add("pat");
                check.add("pat:atoff");
                check.add("use");
                check.add("gt");

                Iterator<String> iterator = check.iterator();

                while (iterator.hasNext()) {
                    String k = iterator.next();
                    // Returns on the first key found; a point with none of them is hidden even
                    // when the "t" tag matches.
                    if (TagUtils.containsKey(point.getTags(), k))
                        return true;
                }
            }
            return false;
        }
    }
}
