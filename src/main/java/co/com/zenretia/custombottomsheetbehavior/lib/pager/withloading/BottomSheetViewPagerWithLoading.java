/*
 * Adds loading to the detail pager: pages queue their loaded data here for the
 * ViewPagerContentRefresher. A selection made on this pager arms a flag, so that the first data of
 * the new current page to be shown also moves the map through the API. The refresher is registered
 * while the view is attached.
 */
package co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading;

import android.content.Context;
import android.util.AttributeSet;

import co.com.zenretia.custombottomsheetbehavior.lib.behaviors.BottomSheetBehaviorGoogleMapsLike;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.BottomSheetViewPager;

import com.taldatra.app.util.Enums.DetailTypeEnum;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The detail pager over the map whose pages load their data. Loaded data waits in the pager's
 * ViewPagerContentRefresher until everything is at rest; selections are reported to the API that
 * links the pager to the map.
 */
public class BottomSheetViewPagerWithLoading extends BottomSheetViewPager {

    /**
     * The link to the map; set by the API when it is created.
     */
    protected API api;

    private ViewPagerContentRefresher mRefresher;
    /**
     * Set by each selection on this pager, cleared by the first matching onPageDataShown.
     */
    private boolean mShowNextLoadedOnMap = false;

    public BottomSheetViewPagerWithLoading(Context context) {
        super(context);
    }

    public BottomSheetViewPagerWithLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setApi(API api) {
        this.api = api;
    }

    private ViewPagerContentRefresher refresher() {
        // Made on first use and registered at once, so addTask works even before the view is
        // attached.
        if (mRefresher == null) {
            mRefresher = new ViewPagerContentRefresher(this);
            mRefresher.register();
        }
        return mRefresher;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refresher().register();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistered while detached; the refresher object itself is kept for a later attach.
        refresher().unregister();
    }

    /**
     * Queues the data for the page; the page shows it once map, pager and sheet are at rest.
     */
    public void addTask(BottomSheetPageWithLoading page, BottomSheetDataWithLoading data) {
        refresher().addTask(page, data);
    }

    /**
     * Called by a page once it shows the data of the object with the given id.
     */
    public void onUIloaded(long loadedid) {
    }

    /**
     * After a new page was selected, the map shows where the page's object lies once its data
     * is on screen, unless the sheet covers the map.
     */
    void onPageDataShown(BottomSheetPageWithLoading page, BottomSheetDataWithLoading data) {
        // Other pages, null data and data arriving with no selection pending change nothing.
        if (mShowNextLoadedOnMap && data != null && page == getCurrentPage()) {
            mShowNextLoadedOnMap = false;
            int state = getBottomSheetState();
            // The flag is spent either way; the map moves only when the sheet is neither expanded
            // nor hidden, for instance at its anchor point.
            if (api != null && state != BottomSheetBehaviorGoogleMapsLike.STATE_EXPANDED
                    && state != BottomSheetBehaviorGoogleMapsLike.STATE_HIDDEN) {
                api.showOnMap(data);
            }
        }
    }

    public void scrollToId(long id, DetailTypeEnum type, boolean animate) {
        BottomSheetPagerAdapterWithLoading adapter = (BottomSheetPagerAdapterWithLoading) getAdapter();
        if (adapter != null) {
            int position = adapter.getPositionForId(id, type);
            // A negative position, meaning no page shows the object, leaves the pager where it is.
            if (position >= 0) {
                setCurrentItem(position, animate);
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventViewPagerPageSelected ev) {
        // The base handling runs first; events from other pagers are then ignored.
        super.onEvent(ev);
        if (ev.pagerId() == pagerId()) {
            mShowNextLoadedOnMap = true;
            if (api != null) {
                api.onPageSelected(ev.position());
            }
        }
    }
}
