/*
 * Places the sheet by its top offset inside the parent. Expanded is 0 and hidden is the parent
 * height, and the anchor and peek heights, measured up from the bottom, give the other two resting
 * tops. Three paths move it: direct drags (onInterceptTouchEvent and onTouchEvent feed a
 * ViewDragHelper wired to mDragCallback), nested pre-scrolls from scrolling content, and setState.
 * Animated moves end in a SettleRunnable that steps the helper each frame and then sets the target
 * state. onLayoutChild must run first, because it records the parent height and the view and
 * creates the drag helper; every state change and move is reported to the registered callbacks.
 */
package co.com.zenretia.custombottomsheetbehavior.lib.behaviors;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import co.com.zenretia.custombottomsheetbehavior.lib.utils.DimensionUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A bottom sheet that rests in one of four places, like the place sheet of a maps app: expanded
 * (top of the parent), anchored (R.dimen.anchor_point of it showing), collapsed (the peek height
 * showing) and hidden. It follows drags and nested scrolls of its content and settles on the
 * nearest resting place, or on the next one in the direction of a fling.
 */
public class BottomSheetBehaviorGoogleMapsLike<V extends View> extends CoordinatorLayout.Behavior<V> {

    /**
     * Only 1 and 2 are transient for isStateStable; mState starts at STATE_HIDDEN, so without an
     * earlier setState the first layout puts the sheet just below the parent.
     */
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_ANCHOR_POINT = 4;
    public static final int STATE_COLLAPSED = 5;
    public static final int STATE_HIDDEN = 6;

    /**
     * Told of every state the sheet reaches and of every move, with how many pixels of the sheet
     * show above the bottom of the parent.
     */
    public abstract static class BottomSheetCallback {
        /**
         * Called only when the state differs from the last one, so a repeated state is never
         * reported twice.
         */
        public abstract void onStateChanged(@NonNull View bottomSheet, int newState);

        /**
         * visibleHeight is the parent height minus the sheet's top, floored at 0: a parent 1000 px
         * tall with the top at 400 gives 600. It is never called before the first layout.
         */
        public abstract void onSlide(@NonNull View bottomSheet, int visibleHeight);
    }

    /**
     * Pixel heights of the sheet left showing when collapsed and when anchored, read once at
     * construction; offsetForState turns them into resting tops.
     */
    private final int mPeekHeight;
    private final int mAnchorHeight;
    /**
     * A release slower than this settles on the nearest state rather than on the next one in the
     * direction of travel.
     */
    private final float mMinimumFlingVelocity;
    private boolean mCollapsible = true;
    /**
     * A setState before the first layout only changes this value, and onLayoutChild then places
     * the sheet for it.
     */
    private int mState = STATE_HIDDEN;
    /**
     * Stays 0 until the first layout; setState and dispatchOnSlide read 0 as "not laid out yet".
     */
    private int mParentHeight;
    /**
     * Held weakly so the behavior does not keep the view alive; it is replaced on every layout.
     */
    private WeakReference<V> mViewRef;
    private ViewDragHelper mViewDragHelper;
    /**
     * The latest settle started; an older runnable still posted sees that it was replaced and
     * stops.
     */
    private SettleRunnable mSettleRunnable;
    private final List<BottomSheetCallback> mCallbacks = new ArrayList<>();

    /**
     * Y of the last ACTION_DOWN in parent coordinates, compared with later moves to detect a
     * vertical move past the touch slop.
     */
    private int mInitialY;
    /**
     * Set for a gesture that began outside the sheet or while the sheet was not shown; such a
     * gesture is neither intercepted nor consumed.
     */
    private boolean mIgnoreEvents;
    /**
     * Set on ACTION_DOWN when an expanded sheet is touched over content that can still scroll up;
     * tryCaptureView then refuses, so the content scrolls instead.
     */
    private boolean mTouchingScrollingChild;
    /**
     * Whether this nested scroll moved the sheet, and the dy of the last step that did;
     * onStopNestedScroll uses them to pick a direction to settle in.
     */
    private boolean mNestedScrolled;
    private int mLastNestedScrollDy;

    public BottomSheetBehaviorGoogleMapsLike(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAnchorHeight = DimensionUtils.getAnchorHeight(context);
        mPeekHeight = DimensionUtils.getPeekHeight(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /**
     * The behavior of a view laid out by a CoordinatorLayout, or null if it has another one.
     */
    @SuppressWarnings("unchecked")
    public static <V extends View> BottomSheetBehaviorGoogleMapsLike<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
            if (behavior instanceof BottomSheetBehaviorGoogleMapsLike) {
                return (BottomSheetBehaviorGoogleMapsLike<V>) behavior;
            }
        }
        return null;
    }

    /**
     * True for the resting states, false while the sheet is dragged or settling.
     */
    public static boolean isStateStable(int state) {
        return state != STATE_DRAGGING && state != STATE_SETTLING;
    }

    public void addBottomSheetCallback(BottomSheetCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public int getState() {
        return mState;
    }

    /**
     * A sheet that is not collapsible can neither be collapsed nor hidden, by drag or by setState.
     */
    public void setCollapsible(boolean collapsible) {
        mCollapsible = collapsible;
    }

    /**
     * Moves the sheet to a resting state, sliding it there when animate is set. Before the sheet
     * is laid out the state is only kept, and applied by the first layout.
     */
    public void setState(int state, boolean animate) {
        // Transient states are ignored silently and the current state stays, as are collapsed and
        // hidden on a sheet that is not collapsible.
        if (!isStateStable(state) || (!mCollapsible && (state == STATE_COLLAPSED || state == STATE_HIDDEN))) {
            return;
        }
        V child = mViewRef == null ? null : mViewRef.get();
        // Without a live view, or before the first layout, only the state is stored; no slide is
        // reported, and onLayoutChild positions the sheet later.
        if (child == null || mParentHeight == 0) {
            setStateInternal(state);
            return;
        }
        // Animating also needs the view laid out, because the slide starts from its current top.
        if (animate && ViewCompat.isLaidOut(child)) {
            startSettling(child, state);
        } else {
            // Aborting first stops any drag or settle in progress, so it cannot move the view
            // after the jump.
            if (mViewDragHelper != null) {
                mViewDragHelper.abort();
            }
            // Offsetting by the difference lands the top exactly on the target: going from
            // collapsed (top 900, parent 1000, peek 100) to anchored (top 600, anchor 400) offsets
            // by -300.
            ViewCompat.offsetTopAndBottom(child, offsetForState(state) - child.getTop());
            // The move is reported before the state, so listeners already see the new position
            // when the state change arrives.
            dispatchOnSlide(child);
            setStateInternal(state);
        }
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        // The old top is saved because parent.onLayoutChild puts the child back at its plain
        // layout position, which drops any offset.
        int savedTop = child.getTop();
        parent.onLayoutChild(child, layoutDirection);
        // Refreshed on every layout, so the resting tops follow changes in parent size.
        mParentHeight = parent.getHeight();
        mViewRef = new WeakReference<>(child);
        if (mViewDragHelper == null) {
            // Created once and lazily, because the parent is first known here; until then touch
            // handling finds it null and does nothing.
            mViewDragHelper = ViewDragHelper.create(parent, mDragCallback);
        }
        // A layout in the middle of a drag or settle keeps the sheet where it is; otherwise it
        // goes where its state says.
        if (mState == STATE_DRAGGING || mState == STATE_SETTLING) {
            ViewCompat.offsetTopAndBottom(child, savedTop - child.getTop());
        } else {
            ViewCompat.offsetTopAndBottom(child, offsetForState(mState) - child.getTop());
        }
        // A slide is reported on every layout, even one that did not move the sheet.
        dispatchOnSlide(child);
        // Returning true tells CoordinatorLayout that the behavior has positioned the child
        // itself.
        return true;
    }

    /**
     * Maps a state to the sheet's top in parent pixels. With a parent of 1000, anchor 400 and peek
     * 100 the tops are: expanded 0, anchored 600, collapsed 900, hidden 1000. The max keeps a
     * height taller than the parent at 0 instead of above the parent. Any other state, including
     * dragging and settling, maps to hidden.
     */
    private int offsetForState(int state) {
        switch (state) {
            case STATE_EXPANDED:
                return 0;
            case STATE_ANCHOR_POINT:
                return Math.max(0, mParentHeight - mAnchorHeight);
            case STATE_COLLAPSED:
                return Math.max(0, mParentHeight - mPeekHeight);
            default:
                return mParentHeight;
        }
    }

    /**
     * The lowest the sheet may go: the bottom of the parent, or the anchor when not collapsible.
     */
    private int maxOffset() {
        // With the figures above this is 1000 when collapsible and 600 otherwise; drags and nested
        // scrolls never push the top below it.
        return offsetForState(mCollapsible ? STATE_HIDDEN : STATE_ANCHOR_POINT);
    }

    /**
     * The resting state nearest to top; with a direction (negative up, positive down) the nearest
     * one beyond top in that direction, falling back to the nearest overall at either end.
     */
    private int targetState(int top, int direction) {
        // The candidates follow the collapsible flag, so a sheet that is not collapsible can only
        // land expanded or anchored.
        int[] states = mCollapsible
                ? new int[]{STATE_EXPANDED, STATE_ANCHOR_POINT, STATE_COLLAPSED, STATE_HIDDEN}
                : new int[]{STATE_EXPANDED, STATE_ANCHOR_POINT};
        // Upward: scans from the lowest state up and returns the first whose top is above top,
        // which is the nearest above. With tops 0, 600, 900 and 1000 and top at 700, it returns
        // anchored (600).
        if (direction < 0) {
            for (int i = states.length - 1; i >= 0; i--) {
                if (offsetForState(states[i]) < top) {
                    return states[i];
                }
            }
        } else if (direction > 0) {
            // Downward: the first state whose top is below top; from 700 that is collapsed (900).
            for (int state : states) {
                if (offsetForState(state) > top) {
                    return state;
                }
            }
        }
        // Reached with no direction, or when nothing lies beyond top, such as moving up from 0. A
        // state replaces best only if it is strictly closer, so ties go to the higher state: top
        // 300, between 0 and 600, gives expanded.
        int best = states[0];
        for (int state : states) {
            if (Math.abs(offsetForState(state) - top) < Math.abs(offsetForState(best) - top)) {
                best = state;
            }
        }
        return best;
    }

    private void startSettling(V child, int state) {
        // smoothSlideViewTo returns false when no movement is needed; the state is then set at
        // once, with no animation.
        if (mViewDragHelper != null && mViewDragHelper.smoothSlideViewTo(child, child.getLeft(), offsetForState(state))) {
            setStateInternal(STATE_SETTLING);
            // Replacing mSettleRunnable makes any earlier settle's runnable stop on its next
            // frame.
            mSettleRunnable = new SettleRunnable(child, state);
            ViewCompat.postOnAnimation(child, mSettleRunnable);
        } else {
            setStateInternal(state);
        }
    }

    private void setStateInternal(int state) {
        // Equal states are dropped, so nested scroll steps that repeat DRAGGING notify the
        // callbacks only once.
        if (mState == state) {
            return;
        }
        mState = state;
        V child = mViewRef == null ? null : mViewRef.get();
        // Iterates over a copy, so a callback can add callbacks without a
        // ConcurrentModificationException.
        for (BottomSheetCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onStateChanged(child, state);
        }
    }

    private void dispatchOnSlide(View child) {
        // Before layout there is no parent height to measure the visible part against.
        if (mParentHeight == 0) {
            return;
        }
        int visibleHeight = Math.max(0, mParentHeight - child.getTop());
        for (BottomSheetCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onSlide(child, visibleHeight);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // The flag keeps the rest of this gesture ignored too, not only this event.
        if (!child.isShown()) {
            mIgnoreEvents = true;
            return false;
        }
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The gesture ends here, so its flags are reset; a gesture that was ignored
                // returns false without reaching the drag helper.
                mTouchingScrollingChild = false;
                if (mIgnoreEvents) {
                    mIgnoreEvents = false;
                    return false;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                int x = (int) event.getX();
                mInitialY = (int) event.getY();
                // Content that can still scroll up keeps an expanded sheet's drag for itself.
                mTouchingScrollingChild = mState == STATE_EXPANDED
                        && canScrollUpUnder(child, event.getRawX(), event.getRawY());
                // A down outside the sheet marks the whole gesture as ignored.
                mIgnoreEvents = !parent.isPointInChildBounds(child, x, mInitialY);
                break;
            default:
                break;
        }
        // The drag helper decides first; it captures through tryCaptureView once its own slop
        // check passes.
        if (!mIgnoreEvents && mViewDragHelper != null && mViewDragHelper.shouldInterceptTouchEvent(event)) {
            return true;
        }
        // Otherwise the parent takes a vertical move past the touch slop itself, unless the
        // gesture is ignored, scrolling content owns it, or a drag is already under way. For
        // example, a down at y 500 and a move to y 470 with a slop of 24 gives 30 > 24, so the
        // move is intercepted.
        return action == MotionEvent.ACTION_MOVE && !mIgnoreEvents && !mTouchingScrollingChild
                && mState != STATE_DRAGGING && mViewDragHelper != null
                && Math.abs(mInitialY - event.getY()) > mViewDragHelper.getTouchSlop();
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // Before the first layout there is no drag helper, so no event is consumed.
        if (!child.isShown() || mViewDragHelper == null) {
            return false;
        }
        int action = event.getActionMasked();
        // A new down while already dragging is consumed without reaching the helper, so the
        // current drag is kept.
        if (mState == STATE_DRAGGING && action == MotionEvent.ACTION_DOWN) {
            return true;
        }
        mViewDragHelper.processTouchEvent(event);
        // The drag helper only captures on its own slop check; a vertical move past the slop
        // that it missed still starts the drag.
        if (action == MotionEvent.ACTION_MOVE && !mIgnoreEvents
                && mViewDragHelper.getViewDragState() != ViewDragHelper.STATE_DRAGGING
                && Math.abs(mInitialY - event.getY()) > mViewDragHelper.getTouchSlop()) {
            mViewDragHelper.captureChildView(child, event.getPointerId(event.getActionIndex()));
        }
        // Every event of a gesture that began on the sheet is consumed, so touches do not fall
        // through to the views beneath it.
        return !mIgnoreEvents;
    }

    /**
     * Whether a view under the screen point, inside view, can scroll its content up.
     */
    private static boolean canScrollUpUnder(View view, float rawX, float rawY) {
        // Walks depth first through every view under the point, and a view at any depth that can
        // scroll up counts, even under a parent that cannot. Screen coordinates avoid any offset
        // math between nested views.
        if (!view.isShown()) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        if (rawX < location[0] || rawX >= location[0] + view.getWidth()
                || rawY < location[1] || rawY >= location[1] + view.getHeight()) {
            return false;
        }
        // canScrollVertically(-1) is true when the content is scrolled away from its start and can
        // move back toward it.
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScrollUpUnder(group.getChildAt(i), rawX, rawY)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child,
                                       @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // Reset for each nested scroll, so onStopNestedScroll settles only if this scroll moved
        // the sheet.
        mLastNestedScrollDy = 0;
        mNestedScrolled = false;
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    /**
     * Scrolling content up first raises the sheet until it is expanded; scrolling down first
     * scrolls the content to its top, then lowers the sheet.
     */
    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child,
                                  @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        // Only finger-driven steps move the sheet; fling steps (TYPE_NON_TOUCH) are left to the
        // content.
        if (type != ViewCompat.TYPE_TOUCH) {
            return;
        }
        int currentTop = child.getTop();
        // dy > 0 means the finger moves up, which raises the sheet: top 300 with dy 50 gives
        // newTop 250.
        int newTop = currentTop - dy;
        if (dy > 0) {
            // A step that would pass the top consumes only what is left: at top 30 with dy 50, 30
            // is consumed, the sheet stops at 0 and the other 20 goes to the content.
            if (newTop < 0) {
                consumed[1] = currentTop;
                ViewCompat.offsetTopAndBottom(child, -consumed[1]);
                setStateInternal(STATE_EXPANDED);
            } else {
                consumed[1] = dy;
                ViewCompat.offsetTopAndBottom(child, -dy);
                setStateInternal(STATE_DRAGGING);
            }
        } else if (dy < 0 && !target.canScrollVertically(-1)) {
            int max = maxOffset();
            // Within range the whole dy is taken; past the lowest allowed top only the remainder
            // is taken. With the top at 980, a max of 1000 and dy -50, -20 is consumed and the
            // sheet ends at 1000.
            if (newTop <= max) {
                consumed[1] = dy;
                ViewCompat.offsetTopAndBottom(child, -dy);
                setStateInternal(STATE_DRAGGING);
            } else {
                consumed[1] = currentTop - max;
                ViewCompat.offsetTopAndBottom(child, -consumed[1]);
            }
        } else {
            // Zero steps, and downward steps the content can still use, leave the sheet and the
            // flags untouched.
            return;
        }
        dispatchOnSlide(child);
        mLastNestedScrollDy = dy;
        mNestedScrolled = true;
    }

    @Override
    public void onStopNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child,
                                   @NonNull View target, int type) {
        // A sheet pushed all the way up is marked expanded with no settle, even when this scroll
        // did not move it.
        if (child.getTop() == 0) {
            setStateInternal(STATE_EXPANDED);
            return;
        }
        if (!mNestedScrolled) {
            return;
        }
        mNestedScrolled = false;
        // The sign of the last step picks a direction that is never 0, so even a slow scroll moves
        // to the next state. After an upward scroll that stops at top 700, the sheet settles
        // anchored at 600.
        startSettling(child, targetState(child.getTop(), mLastNestedScrollDy > 0 ? -1 : 1));
    }

    @Override
    public boolean onNestedPreFling(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child,
                                    @NonNull View target, float velocityX, float velocityY) {
        // A sheet that is not expanded takes the fling itself (through onStopNestedScroll).
        return mState != STATE_EXPANDED;
    }

    /**
     * Connects the drag helper to the sheet: decides whether to capture, keeps drags vertical and
     * within range, and picks the resting state on release.
     */
    private final ViewDragHelper.Callback mDragCallback = new ViewDragHelper.Callback() {

        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            // No capture while a drag is already recorded or scrolling content owns the gesture;
            // otherwise only the sheet view itself is captured.
            if (mState == STATE_DRAGGING || mTouchingScrollingChild) {
                return false;
            }
            return mViewRef != null && mViewRef.get() == child;
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            // Fires for drags and for each settle frame, so listeners see every move.
            dispatchOnSlide(changedView);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // Only the start of a drag is mapped here; onViewReleased handles its end, and
            // SettleRunnable handles the end of a settle.
            if (state == ViewDragHelper.STATE_DRAGGING) {
                setStateInternal(STATE_DRAGGING);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            // Below the fling velocity the direction is 0 and the nearest state wins; a faster
            // release goes to the next state in its direction. Released at top 700 with tops 0,
            // 600, 900 and 1000, a slow release picks anchored (600) and a fast downward one picks
            // collapsed (900).
            int direction = Math.abs(yvel) < mMinimumFlingVelocity ? 0 : (yvel < 0 ? -1 : 1);
            int state = targetState(releasedChild.getTop(), direction);
            // settleCapturedViewAt returns false when no movement is needed, so the state is then
            // set at once.
            if (mViewDragHelper.settleCapturedViewAt(releasedChild.getLeft(), offsetForState(state))) {
                setStateInternal(STATE_SETTLING);
                mSettleRunnable = new SettleRunnable((V) releasedChild, state);
                ViewCompat.postOnAnimation(releasedChild, mSettleRunnable);
            } else {
                setStateInternal(state);
            }
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            // Holds the top between 0 and maxOffset, so a drag cannot lift the sheet above the
            // parent or move it below the lowest allowed resting place.
            return Math.max(0, Math.min(top, maxOffset()));
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            // Returning the current left locks horizontal movement.
            return child.getLeft();
        }

        @Override
        public int getViewVerticalDragRange(@NonNull View child) {
            // A nonzero range lets the helper treat vertical moves as drags; it covers the full
            // travel from expanded to the lowest allowed top.
            return maxOffset();
        }
    };

    /**
     * Steps the slide once per frame until the drag helper reports it done.
     */
    private class SettleRunnable implements Runnable {

        private final V mView;
        private final int mTargetState;

        SettleRunnable(V view, int targetState) {
            mView = view;
            mTargetState = targetState;
        }

        @Override
        public void run() {
            // A newer settle has replaced this one, so this runnable stops and two runnables never
            // drive the helper at once.
            if (mSettleRunnable != this) {
                return;
            }
            // continueSettling(true) advances the slide by one step, and the runnable posts itself
            // again while movement remains.
            if (mViewDragHelper != null && mViewDragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(mView, this);
            } else if (mState == STATE_SETTLING) {
                setStateInternal(mTargetState);
            }
        }
    }
}
