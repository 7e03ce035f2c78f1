/*
 * Lays two arrow ImageViews over a ViewPager inside this FrameLayout. Each arrow steps the pager
 * by one page when tapped. bind moves the pager in at index 0 and listens for page selection, and
 * refreshArrowVisibility shows an arrow only when a page exists in its direction. Arrow images
 * must be set with setArrowIndicatorRes.
 */
package com.taldatra.app.widgets.viewpagerarrowindicator;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Arrows at the left and right edge of a pager that show that there are more pages that way and
 * move to them when tapped. bind takes the pager out of its parent and puts it inside this view,
 * under the arrows, so the pager's parent is this view from then on.
 */
public class ViewPagerArrowIndicator extends FrameLayout {

    private final ImageView mLeftArrow;
    private final ImageView mRightArrow;
    private ViewPager mViewPager;

    public ViewPagerArrowIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerArrowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The step is added to the current item when tapped: -1 for the left arrow, +1 for the
        // right.
        mLeftArrow = addArrow(Gravity.LEFT | Gravity.CENTER_VERTICAL, "Previous", -1);
        mRightArrow = addArrow(Gravity.RIGHT | Gravity.CENTER_VERTICAL, "Next", 1);
    }

    private ImageView addArrow(int gravity, String description, final int step) {
        ImageView arrow = new ImageView(getContext());
        arrow.setContentDescription(description);
        // Hidden until refreshArrowVisibility finds a page in that direction.
        arrow.setVisibility(INVISIBLE);
        arrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before bind does nothing.
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + step, true);
                }
            }
        });
        addView(arrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return arrow;
    }

    /**
     * Moves the pager into this view (keeping its margins) and follows its pages.
     */
    public void bind(ViewPager viewPager) {
        mViewPager = viewPager;
        // Assumes any parent is a ViewGroup; a pager with no parent is simply added.
        ViewGroup parent = (ViewGroup) viewPager.getParent();
        if (parent != this) {
            ViewGroup.LayoutParams old = viewPager.getLayoutParams();
            // The FrameLayout.LayoutParams copy keeps the margins. Other params fall back to
            // filling this view.
            LayoutParams params = old instanceof MarginLayoutParams
                    ? new LayoutParams((MarginLayoutParams) old)
                    : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // A width of 0, as used with weights in a LinearLayout, would collapse the pager here,
            // so it is made to fill.
            if (params.width == 0) {
                params.width = LayoutParams.MATCH_PARENT;
            }
            if (params.height == 0) {
                params.height = LayoutParams.MATCH_PARENT;
            }
            if (parent != null) {
                // The pager must be detached first, because a view with a parent cannot be added
                // to another.
                parent.removeView(viewPager);
            }
            // under the arrows
            addView(viewPager, 0, params);
        }
        // Page selection is the only pager event the arrows react to.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refreshArrowVisibility();
            }
        });
        // Sets the arrows for the page the pager is on right now.
        refreshArrowVisibility();
    }

    public void setArrowIndicatorRes(@DrawableRes int leftArrowRes, @DrawableRes int rightArrowRes) {
        mLeftArrow.setImageResource(leftArrowRes);
        mRightArrow.setImageResource(rightArrowRes);
    }

    /**
     * Shows each arrow only when there is a page that way; to be called when the pages change.
     */
    public void refreshArrowVisibility() {
        // Example: with 3 pages, page 0 shows only the right arrow, page 2 only the left, and page
        // 1 both. With no pager or adapter, the count is 0 and both stay hidden.
        int count = (mViewPager == null || mViewPager.getAdapter() == null) ? 0 : mViewPager.getAdapter().getCount();
        int current = mViewPager == null ? 0 : mViewPager.getCurrentItem();
        mLeftArrow.setVisibility(current > 0 ? VISIBLE : INVISIBLE);
        mRightArrow.setVisibility(current < count - 1 ? VISIBLE : INVISIBLE);
    }
}
