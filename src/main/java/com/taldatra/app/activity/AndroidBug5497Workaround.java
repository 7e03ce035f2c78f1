/*
 * Keeps the first child of an activity's content frame sized to the part of the window above the
 * soft keyboard. assistActivity attaches one global-layout listener per child. On each layout pass
 * the listener measures the visible frame, and it acts only when the frame's bottom has moved. It
 * then judges from the hidden share of the root view whether the keyboard is up, sets the child's
 * layout height and requests a new layout.
 */
package com.taldatra.app.activity;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Works round Android issue 5497: in an activity drawn under the status bar, adjustResize does not
 * shrink the layout when the soft keyboard opens, so fields near the bottom end up under it. This
 * watches the part of the window left visible and gives the content view exactly that height.
 */
public class AndroidBug5497Workaround {

    /**
     * One workaround per content view, so that calling assistActivity again (on every resume)
     * adds no second listener.
     */
    private static final Map<View, AndroidBug5497Workaround> sAssisted = new WeakHashMap<>();

    private final View mChildOfContent;
    private final int mOriginalHeight;
    /**
     * The last visible bottom acted on. It starts at 0, so the first positive measurement always
     * triggers a resize.
     */
    private int mUsableHeightPrevious;

    public static void assistActivity(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null || content.getChildCount() == 0) {
            return;
        }
        View child = content.getChildAt(0);
        if (!sAssisted.containsKey(child)) {
            // The listener keeps the workaround alive; a value here would hold the key view.
            new AndroidBug5497Workaround(child);
            sAssisted.put(child, null);
        }
    }

    private AndroidBug5497Workaround(View childOfContent) {
        mChildOfContent = childOfContent;
        // Captured once, before this class changes anything, so the keyboard-down branch restores
        // the height the layout asked for (for example MATCH_PARENT) rather than a pixel height
        // set here.
        mOriginalHeight = childOfContent.getLayoutParams().height;
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // Skipping an unchanged height stops the loop that requestLayout below would otherwise
        // feed, since each layout pass fires this listener again.
        if (usableHeightNow <= 0 || usableHeightNow == mUsableHeightPrevious) {
            return;
        }
        int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
        int heightDifference = usableHeightSansKeyboard - usableHeightNow;
        ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
        // With a 1920-pixel root and a visible bottom of 1100, 820 pixels are hidden, which is
        // more than 480, so the child gets 1100. A bottom of 1850 hides 70, and the original
        // height is restored.
        if (heightDifference > usableHeightSansKeyboard / 4) {
            // More than a quarter of the screen is hidden: the keyboard is up.
            params.height = usableHeightNow;
        } else {
            // keyboard down: back to the height the layout asked for
            params.height = mOriginalHeight;
        }
        mChildOfContent.requestLayout();
        mUsableHeightPrevious = usableHeightNow;
    }

    /** The height from the top of the window to the top of the keyboard (or the window's bottom) */
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // The top is not subtracted: the content is drawn under the status bar.
        return r.bottom;
    }
}
