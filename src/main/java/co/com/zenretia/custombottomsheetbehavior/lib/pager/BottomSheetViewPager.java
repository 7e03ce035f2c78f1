/*
 * Connects the sheet behavior to the rest of the screen through the default EventBus. Behavior
 * callbacks update the cached state and post state and position events tagged with the current
 * page's hash. The pager's own subscriber hears those state events and turns expanded into the
 * merged app bar and any other resting state into the scroll app bar. Selecting a page reposts the
 * state and position for the new page. The pager registers at construction and on attach and
 * unregisters on detach; the behavior is looked up lazily on attach or on the first sheet call.
 */
package co.com.zenretia.custombottomsheetbehavior.lib.pager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import co.com.zenretia.custombottomsheetbehavior.lib.appbar.EventMergedAppBarVisibility;
import co.com.zenretia.custombottomsheetbehavior.lib.appbar.EventScrollAppBarVisibility;
import co.com.zenretia.custombottomsheetbehavior.lib.behaviors.BottomSheetBehaviorGoogleMapsLike;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.EventBottomSheetPosition;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.EventBottomSheetState;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.EventViewPagerPageSelected;
import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.EventViewPagerScrollStateChanged;
import co.com.zenretia.custombottomsheetbehavior.lib.views.MergedFloatingActionButton;
import co.com.zenretia.custombottomsheetbehavior.lib.views.PartialFillView;

import com.taldatra.app.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The detail pager. In a CoordinatorLayout with a BottomSheetBehaviorGoogleMapsLike it is the
 * bottom sheet: it keeps the sheet's state, posts the sheet's state and position and its own page
 * and scroll changes on the EventBus (sticky, so late subscribers start from the latest), and
 * keeps the merged and scrolling app bars and the merged background in step with the sheet.
 * Without the behavior it only keeps the state it is given.
 */
public class BottomSheetViewPager extends ViewPager {

    private BottomSheetBehaviorGoogleMapsLike<BottomSheetViewPager> mBehavior;
    /**
     * Last resting state; used when no behavior is found, and handed to the behavior when it is
     * first hooked up.
     */
    private int mBottomSheetState = BottomSheetBehaviorGoogleMapsLike.STATE_HIDDEN;
    /**
     * Kept so that a behavior found later gets the same setting.
     */
    private boolean mCollapsible = true;
    private boolean mSwipeDisabled = false;
    private boolean mScrollLeft = true;
    private boolean mScrollRight = true;
    /**
     * X of the last down, used to find the horizontal direction in isBlockedMove.
     */
    private float mDownX;
    /**
     * Null until the first stable state for the current page arrives, so that first event always
     * posts both app bar events.
     */
    private Boolean mMergedAppBarVisible = null;
    /**
     * Last visible height posted; -1 until the first slide, and while it is -1 no position is
     * reposted on page selection.
     */
    private int mLastPosition = -1;

    public BottomSheetViewPager(Context context) {
        super(context);
        init();
    }

    public BottomSheetViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Not sticky; it triggers the repost in onEvent(EventViewPagerPageSelected) right
                // away, and the pager id lets each pager react only to its own.
                EventBus.getDefault().post(new EventViewPagerPageSelected(pagerId(), position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                EventBus.getDefault().postSticky(new EventViewPagerScrollStateChanged(pagerId(), state));
            }
        });
        // Registering in the constructor lets the pager receive events before it is attached.
        register();
    }

    private void register() {
        // The guard is needed because both init and onAttachedToWindow call this, and EventBus
        // rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        register();
        // Looks up the behavior once the pager sits in its parent, so the stored state and
        // collapsible flag reach it.
        behavior();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching unregisters; a later attach registers again.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Tells this pager's own events from those of other pagers.
     */
    public int pagerId() {
        // The identity hash ignores any hashCode override and stays the same for the life of the
        // instance.
        return System.identityHashCode(this);
    }

    /**
     * The sheet behavior, hooked up on first use; null when the pager is not a bottom sheet.
     */
    private BottomSheetBehaviorGoogleMapsLike<BottomSheetViewPager> behavior() {
        // Retried on every call while it is null, so a pager that becomes a sheet later is still
        // hooked up.
        if (mBehavior == null) {
            mBehavior = BottomSheetBehaviorGoogleMapsLike.from(this);
            if (mBehavior != null) {
                mBehavior.setCollapsible(mCollapsible);
                // Without animation, setState only stores the state before layout and jumps
                // straight to it after layout.
                mBehavior.setState(mBottomSheetState, false);
                // The behavior ignores a duplicate add, so repeated lookups cannot register the
                // callback twice.
                mBehavior.addBottomSheetCallback(mSheetCallback);
            }
        }
        return mBehavior;
    }

    private final BottomSheetBehaviorGoogleMapsLike.BottomSheetCallback mSheetCallback =
            new BottomSheetBehaviorGoogleMapsLike.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Only resting states are cached, but every state, dragging and settling
                    // included, is posted.
                    if (BottomSheetBehaviorGoogleMapsLike.isStateStable(newState)) {
                        mBottomSheetState = newState;
                    }
                    // Sticky, so a subscriber that registers later gets the latest state at once;
                    // this pager's own onEvent(EventBottomSheetState) also receives it.
                    EventBus.getDefault().postSticky(new EventBottomSheetState(newState, currentPageHash()));
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, int visibleHeight) {
                    // Repeated heights, such as those from layouts that did not move the sheet,
                    // are not posted again.
                    if (visibleHeight != mLastPosition) {
                        mLastPosition = visibleHeight;
                        EventBus.getDefault().postSticky(new EventBottomSheetPosition(visibleHeight, currentPageHash()));
                    }
                    // The background is updated on every slide, whether or not the height changed.
                    updateMergedBackground();
                }
            };

    /**
     * The merged background fills behind the merged app bar as far as the sheet has risen into
     * it, so the sheet seems to grow into the app bar.
     */
    private void updateMergedBackground() {
        // Looked up from the root view each time, so it is found wherever it sits in the
        // hierarchy.
        View view = getRootView().findViewById(R.id.merged_background);
        if (view instanceof PartialFillView) {
            int[] fill = new int[2];
            int[] sheet = new int[2];
            view.getLocationOnScreen(fill);
            getLocationOnScreen(sheet);
            // The fill is how far the sheet's top lies above the view's bottom, clamped to the
            // view's height. With the view's top at 0 and height 200, a sheet top at 150 fills 50,
            // a sheet top at 300 fills 0, and a sheet top at -10 fills 200.
            int fillHeight = Math.max(0, Math.min(view.getHeight(), fill[1] + view.getHeight() - sheet[1]));
            ((PartialFillView) view).setFillHeightPx(fillHeight);
            view.invalidate();
        }
    }

    public BottomSheetPage getCurrentPage() {
        // Null if the adapter is of another type or the pager holds no view at the current item.
        return getAdapter() instanceof BottomSheetPagerAdapter
                ? ((BottomSheetPagerAdapter) getAdapter()).getBottomSheetAtPosition(getCurrentItem())
                : null;
    }

    private int currentPageHash() {
        BottomSheetPage page = getCurrentPage();
        // 0 stands for "no page", so every event from a pager without pages carries this hash.
        return page == null ? 0 : page.pageHash();
    }

    /**
     * Moves the sheet to a resting state; dragging and settling cannot be asked for.
     */
    public void setBottomSheetState(int state, boolean animate) {
        // These are the same checks the behavior's setState applies, so the path without a
        // behavior follows the same rules.
        if (!BottomSheetBehaviorGoogleMapsLike.isStateStable(state)
                || !mCollapsible && (state == BottomSheetBehaviorGoogleMapsLike.STATE_COLLAPSED
                || state == BottomSheetBehaviorGoogleMapsLike.STATE_HIDDEN)) {
            return;
        }
        BottomSheetBehaviorGoogleMapsLike<BottomSheetViewPager> behavior = behavior();
        // With a behavior, state events come from its callback; without one, they are posted here,
        // and only when the state changes.
        if (behavior != null) {
            behavior.setState(state, animate);
        } else if (state != mBottomSheetState) {
            mBottomSheetState = state;
            EventBus.getDefault().postSticky(new EventBottomSheetState(state, currentPageHash()));
        }
    }

    public int getBottomSheetState() {
        BottomSheetBehaviorGoogleMapsLike<BottomSheetViewPager> behavior = behavior();
        return behavior != null ? behavior.getState() : mBottomSheetState;
    }

    /**
     * A sheet that is not collapsible stays at least anchored.
     */
    public void setBottomSheetCollapseable(boolean collapsible) {
        // Stored first, so a behavior found later also gets it.
        mCollapsible = collapsible;
        BottomSheetBehaviorGoogleMapsLike<BottomSheetViewPager> behavior = behavior();
        if (behavior != null) {
            behavior.setCollapsible(collapsible);
        }
    }

    /**
     * Stops paging by swipe; the sheet can still be dragged.
     */
    public void setSwipeDisabled(boolean swipeDisabled) {
        mSwipeDisabled = swipeDisabled;
    }

    /**
     * Whether the current page may be swiped away towards the previous page.
     */
    public void setScrollLeft(boolean scrollLeft) {
        mScrollLeft = scrollLeft;
    }

    /**
     * Whether the current page may be swiped away towards the next page.
     */
    public void setScrollRight(boolean scrollRight) {
        mScrollRight = scrollRight;
    }

    /**
     * Shows or hides the screen's floating action button (R.id.fab).
     */
    public void showFab(boolean show) {
        View fab = getRootView().findViewById(R.id.fab);
        if (fab instanceof MergedFloatingActionButton) {
            ((MergedFloatingActionButton) fab).setAllowedToShow(show);
        } else if (fab instanceof FloatingActionButton) {
            if (show) {
                ((FloatingActionButton) fab).show();
            } else {
                ((FloatingActionButton) fab).hide();
            }
        } else if (fab != null) {
            fab.setVisibility(show ? VISIBLE : GONE);
        }
    }

    /**
     * True for a move towards a page the current page may not be swiped to.
     */
    private boolean isBlockedMove(MotionEvent ev) {
        // A down only records the start X. A move compares the total distance since the down, not
        // the last step; dx > 0 means the finger moved right, towards the previous page.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = ev.getX() - mDownX;
            return (dx > 0 && !mScrollLeft) || (dx < 0 && !mScrollRight);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A blocked move or disabled swiping is not intercepted, so the child views keep the
        // gesture.
        if (isBlockedMove(ev) || mSwipeDisabled) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false refuses the gesture, so the pager never pages by swipe.
        if (mSwipeDisabled) {
            return false;
        }
        if (isBlockedMove(ev)) {
            // A blocked move is consumed without reaching ViewPager, so the page does not move; if
            // the finger crosses back over the down point, moves pass through again.
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * A newly selected page takes over the sheet: its state and position are posted again under
     * its page hash.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventViewPagerPageSelected ev) {
        // Events from other pagers are ignored.
        if (ev.pagerId() == pagerId()) {
            int state = getBottomSheetState();
            EventBus.getDefault().postSticky(new EventBottomSheetState(state, currentPageHash()));
            // The position is reposted only after at least one slide has been seen.
            if (mLastPosition >= 0) {
                EventBus.getDefault().postSticky(new EventBottomSheetPosition(mLastPosition, currentPageHash()));
            }
        }
    }

    /**
     * The merged app bar shows while the current page's sheet is expanded, the scrolling one
     * otherwise.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBottomSheetState ev) {
        // Events for pages other than the current one, and transient states, leave the app bars as
        // they are.
        if (ev.pageHash() == currentPageHash() && BottomSheetBehaviorGoogleMapsLike.isStateStable(ev.state())) {
            boolean merged = ev.state() == BottomSheetBehaviorGoogleMapsLike.STATE_EXPANDED;
            // Both events are posted only when the merged flag flips, so repeated states do not
            // post them again.
            if (mMergedAppBarVisible == null || mMergedAppBarVisible != merged) {
                mMergedAppBarVisible = merged;
                EventBus.getDefault().postSticky(new EventMergedAppBarVisibility(merged));
                EventBus.getDefault().postSticky(new EventScrollAppBarVisibility(!merged));
            }
        }
    }
}
