/*
 * Feeds a ViewPager one TextView per line of text; instantiateItem builds each view fresh and
 * destroyItem removes it. The adapter owns a copy of the lines. setList swaps them, and because
 * getItemPosition reports every page as gone, the pager rebuilds all pages after the change.
 * Subclasses change only the text styling, through styleText.
 */
package com.taldatra.app.adapters;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of one line of text each, for the mileages of a place on the trail (one per track it lies
 * on), swiped through in a short pager on the detail page.
 */
public class MileageTextViewPagerAdapter extends PagerAdapter {

    private final ViewPager mViewPager;
    private final List<CharSequence> mList = new ArrayList<>();

    public MileageTextViewPagerAdapter(ViewPager viewPager, List<CharSequence> list) {
        mViewPager = viewPager;
        // Copied, so later changes to the caller's list do not show until setList is called.
        mList.addAll(list);
    }

    /**
     * Replaces the lines and goes back to the first.
     */
    public void setList(List<CharSequence> list) {
        mList.clear();
        mList.addAll(list);
        notifyDataSetChanged();
        // Only when this adapter is attached, since setCurrentItem acts on whatever adapter the
        // pager holds.
        if (mViewPager.getAdapter() == this) {
            // false jumps to the first page without the scroll animation.
            mViewPager.setCurrentItem(0, false);
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView tv = new TextView(container.getContext());
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        tv.setSingleLine(true);
        // A single line cut off with an ellipsis at the end, so a long mileage text never grows
        // the short pager.
        tv.setEllipsize(TextUtils.TruncateAt.END);
        styleText(tv);
        tv.setText(mList.get(position));
        container.addView(tv);
        return tv;
    }

    /**
     * The look of a line on a detail page.
     */
    protected void styleText(TextView tv) {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setTextColor(0xFF263238);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The view itself is the key object that instantiateItem returns, so comparing identity is
        // enough.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // The lines are replaced as a whole, so every page is made again.
        return POSITION_NONE;
    }
}
