/*
 * Watches the touch stream of the photo fragment's root layout for an upward fling and turns it
 * into a back press. On the first intercepted event it looks up the DetailPhotoFragment and builds
 * a GestureDetector, and caches both in fields. Every later event is fed to that detector, while
 * RelativeLayout still decides interception, so children keep getting their touches. A fling only
 * exits when the fragment's pager shows its current item at scale 1.
 */
package com.taldatra.app.widgets;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.taldatra.app.R;
import com.taldatra.app.activity.FragmentSwitchingActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.fragments.DetailPhotoFragment;

// Root layout of the photo fragment so we can intercept touches and detect the exit fling


public class TouchableRelativeLayout extends RelativeLayout {

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mFragment == null) {
            FragmentManager fm = ((Activity) getContext()).getFragmentManager();
            // This assumes the context is an Activity and that the fragment was added under the
            // tag CASE_DETAIL_PHOTO. If no such fragment exists, mFragment stays null and the fling check below
            // throws.
            mFragment = (DetailPhotoFragment) fm.findFragmentByTag(String.valueOf(FragmentSwitchingActivity.CASE_DETAIL_PHOTO));
        }
        if (mGestureDetector == null) {
            mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // Both velocities are divided by the platform's maximum fling speed and then
                    // combined as a vector length. For example, with a maximum of 8000 px/s, vx =
                    // 1000 and vy = -4000 give 0.125 and -0.5, so velocity is about 0.515.
                    float maxFlingVelocity = ViewConfiguration.get(MyApplication.getInstance())
                            .getScaledMaximumFlingVelocity();
                    float velocityPercentY = velocityY / maxFlingVelocity;
                    float velocityPercentX = velocityX / maxFlingVelocity;
                    double velocity = Math.sqrt(velocityPercentX * velocityPercentX + velocityPercentY * velocityPercentY);

                    // The threshold comes from a dimension resource, read as a float on the same
                    // relative scale as velocity.
                    TypedValue flingSpeedMin = new TypedValue();
                    getResources().getValue(R.dimen.photo_transition_exit_fling_min_velocity_percent, flingSpeedMin, true);

                    Log.e("e", "Fling scale=" + mFragment.mCustomViewPager.getCurrentItemScale()
                            + " vx=" + velocityPercentX + " vy=" + velocityPercentY + " v=" + velocity);
                    // An exit needs an unzoomed item, a negative (upward) Y velocity, more
                    // vertical than horizontal motion, and a magnitude above the resource
                    // threshold.
                    if (
                            mFragment.mCustomViewPager.getCurrentItemScale() == 1f &&
                                    velocityPercentY < 0f &&
                                    Math.abs(velocityPercentY) > Math.abs(velocityPercentX) &&
                                    velocity > flingSpeedMin.getFloat()) {
                        onExitGesture();
                    }
                    return super.onFling(e1, e2, velocityX, velocityY);
                }
            });
        }
        // The detector only observes, and the return value stays RelativeLayout's, so this layout
        // does not take the gesture away from its children.
        mGestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Leaves through the Activity's back handling, the same path the system back key uses.
     */
    private void onExitGesture() {
        ((Activity) getContext()).onBackPressed();
    }

    private DetailPhotoFragment mFragment = null;
    private GestureDetector mGestureDetector = null;

    public TouchableRelativeLayout(Context context) {
        super(context);
    }

    public TouchableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
