/*
 * BottomSheetViewPagerWithLoading acts only on events whose pagerId equals its own, then arms the
 * map move and reports the position to its API.
 */
package co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading;

/**
 * A detail pager selected a new page. pagerId tells the pagers apart, since each pager
 * subscribes to the same event.
 */
public class EventViewPagerPageSelected {

    private final int mPagerId;
    private final int mPosition;

    public EventViewPagerPageSelected(int pagerId, int position) {
        mPagerId = pagerId;
        mPosition = position;
    }

    public int pagerId() {
        return mPagerId;
    }

    public int position() {
        return mPosition;
    }
}
