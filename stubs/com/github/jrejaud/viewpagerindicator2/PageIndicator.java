// Stand-in for viewpagerindicator2's PageIndicator: a view that follows the pages of a ViewPager.
package com.github.jrejaud.viewpagerindicator2;

import android.support.v4.view.ViewPager;

/**
 * An indicator bound to one pager; page changes reach the listener set here through it.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    /**
     * Only these two are declared here; the library's interface also has setCurrentItem,
     * notifyDataSetChanged and a setViewPager that takes a start page.
     */
    void setViewPager(ViewPager view);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
