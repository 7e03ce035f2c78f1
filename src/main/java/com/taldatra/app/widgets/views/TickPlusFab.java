/*
 * A floating action button that draws a TickPlusDrawable as its background and acts as either a
 * tick or a plus. Its visibility follows three inputs: the edit state stored under
 * DETAIL_EDIT_STATE in SP.getDef(), the scroll state of a bottom-sheet ViewPager, and the bottom
 * sheet position, with the last two arriving as sticky EventBus events while the view is attached.
 * Every change to these inputs calls updateVisibility, which picks animateHide or animateShow;
 * mAnimState makes a repeated request in the same direction a no-op, while a request in the other
 * direction cancels the running animation. A click posts EventClickedAddComment, goes back in the
 * hosting Activity, or first asks a logged-out user to sign in.
 */
package com.taldatra.app.widgets.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.EventBottomSheetPosition;
import co.com.zenretia.custombottomsheetbehavior.lib.utils.DimensionUtils;

import com.taldatra.app.R;
import com.taldatra.app.fragments.LoginSuccessCallback;
import com.taldatra.app.fragments.dialogs.LocalLoginDialog;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.util.Events.EventBottomSheetViewPagerScrollState;
import com.taldatra.app.util.Events.EventClickedAddComment;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.Utils;
import com.taldatra.app.widgets.TickPlusDrawable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TickPlusFab extends AppCompatImageButton {

    private float hidePositionTop = -1;
    /**
     * Sheet position above which updateVisibility hides the button. It stays -1 until the runnable
     * posted by setFabBehaviorParameters stores the anchor height.
     */
    private float hidePositionBottom = -1;

    /**
     * Stays -1 until the first EventBottomSheetPosition arrives. With both values at -1, the test
     * -1 > -1 is false, so the button shows.
     */
    private int mBottomSheetPosition = -1;
    /**
     * 0 equals ViewPager.SCROLL_STATE_IDLE, so the pager counts as idle before any pager event
     * arrives.
     */
    private int mBottomSheetViewPagerState = 0;
    private EditState mEditState = EditState.NOT_EDITING;

    private static final int ANIM_STATE_NONE = 0;
    private static final int ANIM_STATE_HIDING = 1;
    private static final int ANIM_STATE_SHOWING = 2;
    /**
     * In milliseconds, and shared by the show and hide animations.
     */
    private static final int SHOW_HIDE_ANIM_DURATION = 100;
    /**
     * Each animation listener resets this to ANIM_STATE_NONE when its animation ends or is
     * cancelled.
     */
    private int mAnimState = ANIM_STATE_NONE;

    private TickPlusDrawable mTickPlusDrawable;

    private SharedPreferences.OnSharedPreferenceChangeListener mSPListener;

    public boolean isTickMode() {
        return mTickPlusDrawable.isTickMode();
    }

    /**
     * toggle is called only when the drawable's reported mode differs from the requested one, so
     * repeating the same value changes nothing.
     */
    public void setTickMode(boolean on) {
        if (on && ! mTickPlusDrawable.isTickMode()) {
            mTickPlusDrawable.toggle();
        } else if (! on && mTickPlusDrawable.isTickMode()) {
            mTickPlusDrawable.toggle();
        }
    }

    public TickPlusFab(Context context) {
        this(context, null);
    }

    public TickPlusFab(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("deprecation")
    public TickPlusFab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The stored int is mapped through EditState.findByValue, with NOT_EDITING as the default
        // when the key is absent.
        mEditState = EditState
                .findByValue(SP.getDef().getInt("DETAIL_EDIT_STATE", EditState.NOT_EDITING));

        // Reacts only to the DETAIL_EDIT_STATE key: it re-reads the value and re-evaluates
        // visibility, so entering EDITING_OBJECT hides the button.
        mSPListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, @NonNull String key) {
                if (key.equals("DETAIL_EDIT_STATE")) {
                    mEditState = EditState
                            .findByValue(SP.getDef()
                                    .getInt("DETAIL_EDIT_STATE", EditState.NOT_EDITING));
                    updateVisibility();
                }
            }
        };
        SP.getDef().registerOnSharedPreferenceChangeListener(mSPListener);


        mTickPlusDrawable = new TickPlusDrawable(
                getResources().getDimensionPixelSize(R.dimen.tickplus_stroke_width),
                getResources().getColor(R.color.theme_accent),
                getResources().getColor(R.color.LightGrey),
                getResources().getColor(R.color.White),
                getResources().getColor(android.R.color.holo_blue_dark)
        );
        // setBackground exists only from API 16 (JELLY_BEAN), so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            setBackgroundDrawable(mTickPlusDrawable);
        } else {
            setBackground(mTickPlusDrawable);
        }

        // Does nothing while Utils.initialSyncNotCompleteWhileAttemptingEdit returns true.
        // Otherwise the action depends on login state first and tick mode second.
        setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onClick(View v) {
                if (! Utils.initialSyncNotCompleteWhileAttemptingEdit()) {
                    if (! Utils.isUserLoggedIn()) {
                        // A logged-out user in plus mode sees the sign-in dialog, and the comment
                        // event is posted only if login succeeds. In tick mode a logged-out click
                        // has no effect.
                        if (! mTickPlusDrawable.isTickMode()) {
                            LocalLoginDialog.showLoginDialog(getActivity(),
                                    "You need to be signed in to add comments...",
                                    new LoginSuccessCallback() {
                                @Override
                                public void loginSuccess() {
                                    EventBus.getDefault().post(new EventClickedAddComment());
                                }
                            });
                        }
                        return;
                    }

                    // For a logged-in user, tick mode acts like the back key in the hosting
                    // Activity, and plus mode posts the add-comment event directly.
                    if (mTickPlusDrawable.isTickMode()) {
                        getActivity().onBackPressed();
                    } else {
                        EventBus.getDefault().post(new EventClickedAddComment());
                    }
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The subscriptions are sticky, so the latest pager state and sheet position are delivered
        // right at registration.
        registerEventBus();

        // Runs after registration, so sticky events delivered there are first judged against the
        // previous hidePositionBottom (-1 on a first attach) until the posted runnable stores the
        // anchor.
        setFabBehaviorParameters();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering here stops sticky and new events from reaching a detached view. The next
        // attach registers again.
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    private void setFabBehaviorParameters() {

        Log.e("e", "FAB set behavior params");

        // Posting defers the work to the UI thread after onAttachedToWindow returns. Example: an
        // anchor of 300 makes a sheet position of 450 hide the button and a position of 300 show
        // it.
        post(new Runnable() {
            @Override
            public void run() {
                // hide once the bottom sheet is above its anchor height
                setHidePositionTop(-100000);
                int anchor = DimensionUtils.getAnchorHeight(getContext());
                setHidePositionBottom(anchor);
                updateVisibility();
            }
        });
    }

    private void registerEventBus()  {
        try {
            // A failed registration is only printed, which leaves the view without pager and sheet
            // updates instead of crashing the attach.
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            e.printStackTrace();
        }
    }

    public void setHidePositionTop(int top) {
        hidePositionTop = top;
    }

    public void setHidePositionBottom(int bottom) {
        hidePositionBottom = bottom;
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventBottomSheetViewPagerScrollState ev) {
        // Any non-idle scroll state, whether dragging or settling, hides the button until an idle
        // event arrives.
        mBottomSheetViewPagerState = ev.getState();
        updateVisibility();
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventBottomSheetPosition ev) {
        mBottomSheetPosition = ev.position();
        updateVisibility();
    }

    /**
     * Checks run in priority order: editing hides, then a moving pager hides, then a sheet
     * position strictly above hidePositionBottom hides. Only when none apply does the button show.
     */
    private void updateVisibility() {
        if (mEditState == EditState.EDITING_OBJECT) {
            animateHide();
        } else if (mBottomSheetViewPagerState != ViewPager.SCROLL_STATE_IDLE) {
            animateHide();
        } else if (mBottomSheetPosition > hidePositionBottom) {
            animateHide();
        } else {
            animateShow();
        }
    }

    /**
     * Returns true if the button is already visible and not hiding, or if it is not visible but a
     * show is running. For example, visible with ANIM_STATE_NONE gives true, so animateShow skips.
     */
    private boolean isOrWillBeShown() {
        if (getVisibility() != View.VISIBLE) {
            // The view isn't visible, so check if we're animating to be visible
            return mAnimState == ANIM_STATE_SHOWING;
        } else {
            // The view is visible, so check if we're animating to be hidden
            return mAnimState != ANIM_STATE_HIDING;
        }
    }

    /**
     * Mirror of isOrWillBeShown. For example, GONE with ANIM_STATE_NONE gives true, so animateHide
     * skips.
     */
    private boolean isOrWillBeHidden() {
        if (getVisibility() == View.VISIBLE) {
            // The view is visible, so check if we're animating to be hidden
            return mAnimState == ANIM_STATE_HIDING;
        } else {
            // The view isn't visible, so check if we're animating to be visible
            return mAnimState != ANIM_STATE_SHOWING;
        }
    }

    void animateShow() {
        if (!isOrWillBeShown()) {

            Log.e("e", "FAB ANIMATE SHOW");

            // Cancelling a running hide fires its listener, which sets mAnimState to NONE. That is
            // why the SHOWING state is assigned only after the cancel.
            animate().cancel();

            mAnimState = ANIM_STATE_SHOWING;

            // If the view is not visible, its scale and alpha are forced to 0.1, so the grow
            // always starts from the hidden look even when the view was hidden by other means.
            final boolean skipAnimation = (getVisibility() != View.VISIBLE);
            if (skipAnimation) {
                // A hidden FAB starts small and nearly transparent before growing back in
                setAlpha(0.1f);
                setScaleY(0.1f);
                setScaleX(0.1f);
            }

            animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .alpha(1.0f)
                    .setDuration(SHOW_HIDE_ANIM_DURATION)
                    .setInterpolator(new LinearOutSlowInInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // A GONE view is not drawn, so it becomes visible as soon as the grow
                            // begins.
                            setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            mAnimState = ANIM_STATE_NONE;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mAnimState = ANIM_STATE_NONE;
                        }
                    })
                    .start();
        }
    }

    void animateHide() {
        if (!isOrWillBeHidden()) {

            Log.e("e", "FAB ANIMATE HIDE");

            animate().cancel();

            mAnimState = ANIM_STATE_HIDING;

            // Shrinks to the same 0.1 scale and alpha that animateShow starts from, so a hide
            // followed by a show joins without a jump.
            animate()
                    .scaleX(0.1f)
                    .scaleY(0.1f)
                    .alpha(0.1f)
                    .setDuration(SHOW_HIDE_ANIM_DURATION)
                    .setInterpolator(new FastOutLinearInInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        // Per-animation flag: an Animator reports onAnimationEnd after
                        // onAnimationCancel, so this flag stops an interrupted hide from setting
                        // GONE.
                        private boolean mCancelled;

                        @Override
                        public void onAnimationStart(Animator animation) {
                            setVisibility(View.VISIBLE);
                            mCancelled = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            mCancelled = true;
                            mAnimState = ANIM_STATE_NONE;
                        }

                        @SuppressWarnings("deprecation")
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mAnimState = ANIM_STATE_NONE;

                            if (!mCancelled) {
                                setVisibility(GONE);
                            }
                        }
                    })
                    .start();
        }
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it finds an Activity. It returns
     * null if no Activity is in the chain.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }
}
