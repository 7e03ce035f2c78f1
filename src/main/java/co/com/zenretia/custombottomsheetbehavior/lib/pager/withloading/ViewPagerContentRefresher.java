/*
 * Queues loaded data per pager page and applies it only when the map camera, this pager and the
 * bottom sheet are all idle. Idle is judged from three flags that sticky EventBus events update on
 * the main thread. addTask stores the latest data for a page, then either fills the queue at once
 * or arms a single fallback timer. Each state event flips one flag and flushes the queue once all
 * three are clear. runTasks is the only place pages get filled, and it then tells the pager, if
 * still alive, through onPageDataShown. Because the events are sticky, register applies the last
 * known state straight away; before that all flags start false, so tasks run at once.
 */
package co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import co.com.zenretia.custombottomsheetbehavior.lib.behaviors.BottomSheetBehaviorGoogleMapsLike;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds back loaded page data until the map camera, the pager and the sheet are all at rest, so
 * that filling a page does not stutter a running animation. A page keeps only its latest data.
 * Should a rest event be lost, the data is shown after MAX_DELAY_MS anyway.
 */
public class ViewPagerContentRefresher {

    private static final long MAX_DELAY_MS = 1500;

    /**
     * Weak so that this refresher, held by the event bus while registered, does not keep a
     * detached pager alive; once cleared, pages are still filled but the pager callback is
     * skipped.
     */
    private final WeakReference<BottomSheetViewPagerWithLoading> mViewPagerRef;
    /**
     * A second addTask for the same page replaces its data but keeps the page's original place, so
     * pages are filled in the order they were first queued.
     */
    private final Map<BottomSheetPageWithLoading, BottomSheetDataWithLoading> mTasks = new LinkedHashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mCameraMoving = false;
    private boolean mPagerScrolling = false;
    private boolean mSheetMoving = false;

    private final Runnable mRunTasks = new Runnable() {
        @Override
        public void run() {
            runTasks();
        }
    };

    public ViewPagerContentRefresher(BottomSheetViewPagerWithLoading viewPager) {
        mViewPagerRef = new WeakReference<>(viewPager);
    }

    void register() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    void unregister() {
        EventBus.getDefault().unregister(this);
    }

    void addTask(BottomSheetPageWithLoading page, BottomSheetDataWithLoading data) {
        mTasks.put(page, data);
        if (isAtRest()) {
            runTasks();
        } else {
            // Restarting the timer counts the fallback from the latest task: tasks at 0 ms and
            // 1000 ms while scrolling run at 2500 ms unless rest comes earlier.
            mHandler.removeCallbacks(mRunTasks);
            mHandler.postDelayed(mRunTasks, MAX_DELAY_MS);
        }
    }

    private boolean isAtRest() {
        return !mCameraMoving && !mPagerScrolling && !mSheetMoving;
    }

    private void runTasks() {
        mHandler.removeCallbacks(mRunTasks);
        // Copy, then clear, before filling, so a setUI that queues new data lands in a fresh queue
        // instead of changing the map being looped over.
        List<Map.Entry<BottomSheetPageWithLoading, BottomSheetDataWithLoading>> tasks = new ArrayList<>(mTasks.entrySet());
        mTasks.clear();
        BottomSheetViewPagerWithLoading pager = mViewPagerRef.get();
        for (Map.Entry<BottomSheetPageWithLoading, BottomSheetDataWithLoading> task : tasks) {
            task.getKey().setUI(task.getValue());
            if (pager != null) {
                pager.onPageDataShown(task.getKey(), task.getValue());
            }
        }
    }

    private void onStateChanged() {
        if (isAtRest() && !mTasks.isEmpty()) {
            runTasks();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventMapCameraState ev) {
        mCameraMoving = ev.isMoving();
        onStateChanged();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventViewPagerScrollStateChanged ev) {
        BottomSheetViewPagerWithLoading pager = mViewPagerRef.get();
        // Scroll events from every pager share the bus; only those carrying this pager's id change
        // the flag.
        if (pager != null && ev.pagerId() == pager.pagerId()) {
            mPagerScrolling = ev.state() != ViewPager.SCROLL_STATE_IDLE;
            onStateChanged();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventBottomSheetState ev) {
        mSheetMoving = !BottomSheetBehaviorGoogleMapsLike.isStateStable(ev.state());
        onStateChanged();
    }
}
