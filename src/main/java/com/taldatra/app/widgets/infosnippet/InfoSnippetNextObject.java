/*
 * Base for snippets that list nearby points ahead of and behind the target in two parallel
 * columns: mileage on the left and a linked name on the right. Data always arrives through a
 * loader. onLoadFinished hides every existing row, shows each heading and its columns only when
 * its list is non-empty, then fills rows by index, reusing earlier rows and inflating new ones as
 * needed. Subclasses supply the loader id, loader, headings and target test.
 */
package com.taldatra.app.widgets.infosnippet;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.loaders.infosnippets.InfoSnippetNextObjectData;
import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.taldatra.app.util.format.Strings;
import com.taldatra.app.widgets.links.LinkClickableSpan;
import com.taldatra.hamp.type.Point;

import java.util.List;

public abstract class InfoSnippetNextObject extends InfoSnippetBase implements InfoSnippet {

    /**
     * This field hides InfoSnippetBase.mInflatedView. The inherited show() and hide() read the
     * base field, so they leave this view untouched; only onLoadFinished and reset change its
     * visibility.
     */
    protected View mInflatedView;


    @Override public boolean loadAsync() {
        return true;
    }
    @Override
    public void setData(Object object) {

    }


    @Override
    public abstract boolean showThisForTarget(Object object);

    protected abstract String getHeadingAhead();
    protected abstract String getHeadingBehind();

    @Override
    public void onLoadFinished(InfoSnippetDataIf data) {
        InfoSnippetNextObjectData myData = (InfoSnippetNextObjectData) data;
        // Both lists must be non-null or nothing changes. A null view means inflateSelf has not
        // run.
        if (mInflatedView != null && myData.getAhead() != null && myData.getBehind() != null) {
            mInflatedView.setVisibility(View.VISIBLE);

            // Rows are hidden first so that rows left over from a longer earlier list stay hidden;
            // inflateRows only shows the rows it fills. For example, after a load of 3 points and
            // then one of 2, the third row in each column stays GONE.
            hideAllRows(R.id.tvContainerAhead1);
            hideAllRows(R.id.tvContainerAhead2);
            hideAllRows(R.id.tvContainerBehind1);
            hideAllRows(R.id.tvContainerBehind2);

            setHeadingTextAndVisibility(R.id.tvAhead, R.id.tvContainerAhead1, R.id.tvContainerAhead2, getHeadingAhead(), myData.getAhead().size() > 0);
            setHeadingTextAndVisibility(R.id.tvBehind, R.id.tvContainerBehind1, R.id.tvContainerBehind2, getHeadingBehind(), myData.getBehind().size() > 0);

            inflateRows(R.id.tvContainerAhead1, R.id.tvContainerAhead2, myData.getAhead());
            inflateRows(R.id.tvContainerBehind1, R.id.tvContainerBehind2, myData.getBehind());
        }
    }

    @Override
    public View inflateSelf() {
        LayoutInflater inflater = (LayoutInflater) MyApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflatedView = inflater.inflate(R.layout.info_snippet_next_object, null, false);
        return mInflatedView;

    }
    /**
     * Does not call InfoSnippetBase.reset. It hides the snippet, both headings and every row, but
     * keeps the rows for reuse.
     */
    @Override
    public void reset() {
        if (mInflatedView != null) {
            this.mInflatedView.setVisibility(View.GONE);
            this.mInflatedView.findViewById(R.id.tvAhead).setVisibility(View.GONE);
            this.mInflatedView.findViewById(R.id.tvBehind).setVisibility(View.GONE);
        }

        hideAllRows(R.id.tvContainerAhead1);
        hideAllRows(R.id.tvContainerAhead2);
        hideAllRows(R.id.tvContainerBehind1);
        hideAllRows(R.id.tvContainerBehind2);
    }


    private void hideAllRows(int id) {
        if (mInflatedView != null) {
            ViewGroup viewGroup = (ViewGroup) mInflatedView.findViewById(id);
            if (viewGroup != null) {
                int size = viewGroup.getChildCount();
                for (int i = 0; i < size; i++) {
                    viewGroup.getChildAt(i).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Skips silently if any of the three views is missing. mInflatedView must be non-null, which
     * onLoadFinished checks before calling.
     */
    private void setHeadingTextAndVisibility(int idHeading, int idContainer1, int idContainer2, String title, boolean visible) {
        TextView tvHeading = (TextView) mInflatedView.findViewById(idHeading);
        ViewGroup tvContainer1 = (ViewGroup) mInflatedView.findViewById(idContainer1);
        ViewGroup tvContainer2 = (ViewGroup) mInflatedView.findViewById(idContainer2);

        if (tvHeading != null && tvContainer1 != null && tvContainer2 != null) {
            if (visible) {
                tvHeading.setVisibility(View.VISIBLE);
                tvContainer1.setVisibility(View.VISIBLE);
                tvContainer2.setVisibility(View.VISIBLE);
                SpannableStringBuilder ssb = new SpannableStringBuilder("\n" + title);
                // The spans end one character early, so the title's last character, such as the
                // colon in "Roads NoBo:", is neither underlined nor bold. The leading newline is
                // inside the spans.
                ssb.setSpan(new UnderlineSpan(), 0, ssb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, ssb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvHeading.setText(ssb);
            } else {
                tvHeading.setVisibility(View.GONE);
                tvContainer1.setVisibility(View.GONE);
                tvContainer2.setVisibility(View.GONE);
            }
        }
    }




    /**
     * Row i of the first container pairs with row i of the second, so both must keep the same
     * child count. This holds as long as rows are added only here, one to each column per point.
     */
    private void inflateRows(int idContainer1, int idContainer2,  List<Point> points) {
        LayoutInflater inflater = (LayoutInflater) MyApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup tvContainer1 = (ViewGroup) mInflatedView.findViewById(idContainer1);
        ViewGroup tvContainer2 = (ViewGroup) mInflatedView.findViewById(idContainer2);

        int size = points.size();
        for (int i = 0; i < size; i ++) {
            Point p = points.get(i);

            TextView tvMileage;
            if (i < tvContainer1.getChildCount()) {
                tvMileage = (TextView)tvContainer1.getChildAt(i);
                tvMileage.setVisibility(View.VISIBLE);
            }
            else {
                tvMileage = (TextView) inflater.inflate(R.layout.info_snippet_next_object_row_miles,  null, false);
                tvContainer1.addView(tvMileage);
            }
            TextView tvName;
            if (i < tvContainer2.getChildCount()) {
                tvName = (TextView)tvContainer2.getChildAt(i);
                tvName.setVisibility(View.VISIBLE);
            }
            else {
                tvName = (TextView) inflater.inflate(R.layout.info_snippet_next_object_row_name,  null, false);
                // New name rows get LinkMovementMethod so the LinkClickableSpan can receive
                // clicks, and are made non-focusable. Reused rows already have this setup.
                tvName.setMovementMethod(LinkMovementMethod.getInstance());
                tvName.setFocusable(false);
                tvName.setFocusableInTouchMode(false);
                tvContainer2.addView(tvName);
            }
            // Uses the point's first mileage entry, so every point needs at least one or next()
            // throws NoSuchElementException. The stored value is scaled by 1e-05, so 123456
            // becomes 1.23456 before formatting.
            tvMileage.setText(Strings.prettyDistance(p.getMileages().iterator().next().getMileagee5() * 1e-05, 1));

            SpannableStringBuilder ssb2 = new SpannableStringBuilder(p.getName());

            LinkClickableSpan ss = new LinkClickableSpan(p.getId(), FilterableOfferTypeEnum.POINTS);
            ssb2.setSpan(ss, 0, ssb2.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE) ;
            // Example: 25000 scales to 0.25 and appends that formatted distance with "off trail"
            // in parentheses; 10000 or less appends nothing.
            if (p.getMileages().iterator().next().getMilesfromtraile5() > 10000.0) {     // > 1./10
                ssb2.append(" (" +  Strings.prettyDistance(1e-05 * p.getMileages().iterator().next().getMilesfromtraile5()) +  " off trail)");
            }
            tvName.setText(ssb2);
        }
    }

}
