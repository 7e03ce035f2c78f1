/*
 * Immutable pair of pager id and scroll state, so a subscriber among several pagers on the one
 * default bus can keep only its own pager's changes.
 */
package co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading;

/**
 * A detail pager's scroll state changed (the ViewPager SCROLL_STATE_ values). Posted sticky.
 */
public class EventViewPagerScrollStateChanged {

    private final int mPagerId;
    private final int mState;

    public EventViewPagerScrollStateChanged(int pagerId, int state) {
        mPagerId = pagerId;
        mState = state;
    }

    public int pagerId() {
        return mPagerId;
    }

    public int state() {
        return mState;
    }
}
