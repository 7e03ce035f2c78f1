/*
 * Builds one page of the intro pager from a layout id, an icon id and two texts that newInstance
 * stores in fields. onSaveInstanceState writes those four values to the bundle, and onCreateView
 * and onActivityCreated read them back, so a recreated page shows the same content. Only the
 * intro2 layout has its icon loaded through Glide and its two texts set. The intro1 layout instead
 * has its logo parts moved by margins worked out from the host IntroActivity's status bar height
 * and, on API 21 and above, its soft key bar height. When the intro_splash_animate_compass flag is
 * on, intro1 also starts a spring that turns the compass image and a rotation animation on the
 * cogwheel.
 */
package com.taldatra.app.intro;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.taldatra.app.R;

import java.io.Serializable;

/**
 * Implements SpringListener so that the compass spring can report each step straight to this
 * fragment.
 */
public final class IntroFragment extends Fragment implements SpringListener, Serializable {

    private @LayoutRes int mLayout;
    private @DrawableRes int mIcon;
    private CharSequence mText1;
    private CharSequence mText2;

    public static IntroFragment newInstance(final int layout, final int icon, final CharSequence text1, final CharSequence text2) {
        // The values go into plain fields rather than into arguments, so after the system
        // recreates the fragment they come back only from the bundle keys written in
        // onSaveInstanceState.
        IntroFragment intro = new IntroFragment();
        intro.mLayout = layout;
        intro.mIcon = icon;
        intro.mText1 = text1;
        intro.mText2 = text2;
        return intro;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // On a fresh instance the bundle is null and the values from newInstance are kept; after
        // recreation the keys must match the ones written in onSaveInstanceState.
        if(savedInstanceState != null) {
            mLayout = savedInstanceState.getInt("mLayout");
            mIcon = savedInstanceState.getInt("mIcon");
            mText1 = savedInstanceState.getCharSequence("mText1");
            mText2 = savedInstanceState.getCharSequence("mText2");
        }

        final View v;
        // Inflated with no parent, so the root view gets no layout params from container.
        v = inflater.inflate(mLayout, null);

        final ImageView iv = (ImageView) v.findViewById(R.id.iv);
        final TextView tv1 = (TextView) v.findViewById(R.id.tv1);
        final TextView tv2 = (TextView) v.findViewById(R.id.tv2);
        // Only intro2 gets its icon and texts from the fields; other layouts show what their XML
        // defines, and container must be non-null for Glide here.
        if(mLayout==R.layout.intro2) {
            Glide.with(container.getContext()).load(mIcon).placeholder(R.color.transparent).into(iv);
            tv1.setText(mText1);
            tv2.setText(mText2);
        }

        if(mLayout==R.layout.intro1) {
            // Shift the logo parts to compensate for the status bar (and soft keys on API 21+).
            if(Build.VERSION.SDK_INT<21) {
                final float density = getResources().getDisplayMetrics().density;

                final View vn1 = v.findViewById(R.id.rl_cogwheel);
                RelativeLayout.LayoutParams llp1 = (RelativeLayout.LayoutParams) vn1.getLayoutParams();
                // Example: with density 2 and a 50 px status bar, the cogwheel gets a 25 px bottom
                // margin, tagline 1 a top margin of 35 - 25 = 10 px and tagline 2 one of 158 - 25
                // = 133 px.
                llp1.setMargins(0, 0, 0, ((IntroActivity)getActivity()).getStatusBarHeight()/2);
                vn1.setLayoutParams(llp1);

                final View vn2 = v.findViewById(R.id.rl_tagline_1);
                RelativeLayout.LayoutParams llp2 = (RelativeLayout.LayoutParams) vn2.getLayoutParams();
                llp2.setMargins(0, (int) (17.5*density - ((IntroActivity)getActivity()).getStatusBarHeight()/2), 0, 0);
                vn2.setLayoutParams(llp2);

                final View vn3 = v.findViewById(R.id.rl_tagline_2);
                RelativeLayout.LayoutParams llp3 = (RelativeLayout.LayoutParams) vn3.getLayoutParams();
                llp3.setMargins(0, (int) (79f*density - ((IntroActivity)getActivity()).getStatusBarHeight()/2), 0, 0);
                vn3.setLayoutParams(llp3);
            } else {
                final float density = getResources().getDisplayMetrics().density;
                // Here the shift is half the status bar minus half the soft key bar. Example:
                // density 3, a 72 px status bar and a 144 px soft key bar give the cogwheel a
                // bottom margin of 36 - 72 = -36 px and tagline 1 a top margin of 52.5 - 36 + 72 =
                // 88.5, cast to 88 px.
                final int softkeyheight = ((IntroActivity)getActivity()).getSoftButtonsBarHeight();
                final int statusbarheight = ((IntroActivity)getActivity()).getStatusBarHeight();

                final View vn1 = v.findViewById(R.id.rl_cogwheel);
                RelativeLayout.LayoutParams llp1 = (RelativeLayout.LayoutParams) vn1.getLayoutParams();
                llp1.setMargins(0, 0, 0, statusbarheight/2-softkeyheight/2);
                vn1.setLayoutParams(llp1);

                final View vn2 = v.findViewById(R.id.rl_tagline_1);
                RelativeLayout.LayoutParams llp2 = (RelativeLayout.LayoutParams) vn2.getLayoutParams();
                llp2.setMargins(0, (int) (17.5*density - statusbarheight/2 + softkeyheight/2), 0, 0);
                vn2.setLayoutParams(llp2);

                final View vn3 = v.findViewById(R.id.rl_tagline_2);
                RelativeLayout.LayoutParams llp3 = (RelativeLayout.LayoutParams) vn3.getLayoutParams();
                llp3.setMargins(0, (int) (79f*density - statusbarheight/2 + softkeyheight/2), 0, 0);
                vn3.setLayoutParams(llp3);
            }

            // Create a system to run the physics loop for a set of springs.
            final Boolean animateCompass = getResources().getBoolean(R.bool.intro_splash_animate_compass);
            // When the flag is off, mIconCompass stays null and onSpringUpdate changes nothing.
            if(animateCompass) {
                final SpringSystem springSystem = SpringSystem.create();

                // Add a spring to the system.
                Spring mSpring = springSystem.createSpring();

                // Drive the spring from 0 to 1; each update rotates the compass.
                SpringConfig config = new SpringConfig(TENSION, DAMPER);
                mSpring.setSpringConfig(config);
                mSpring.addListener(this);
                // Setting the end value starts the spring moving, and each step then calls
                // onSpringUpdate on this fragment.
                mSpring.setEndValue(1f);

                mIconCompass = (ImageView) v.findViewById(R.id.iv2);

                // The Cogwheel
                final ImageView iv3 = (ImageView) v.findViewById(R.id.iv);
                Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_splash_wheel);
                iv3.startAnimation(rotation);
            }
        }

        return v;
    }

    /**
     * Tension and friction given to SpringConfig for the compass spring.
     */
    private static double TENSION = 40d;
    private static double DAMPER = 3d;
    /**
     * Compass image; it is set only when the animated intro1 page is built.
     */
    private ImageView mIconCompass;

    @Override
    public void onSpringUpdate(Spring spring) {
        // Guards against updates arriving when no compass view was found or assigned.
        if(spring!=null && mIconCompass!=null) {
            // Map the spring's 0 to 1 value to a full turn of the compass.
            float mappedValue = (float) spring.getCurrentValue();
            // Example: a spring value of 0.25 gives 90 degrees, and any value above 1 turns the
            // compass past a full turn.
            float rotation = 360f * mappedValue;
            mIconCompass.setRotation(rotation);
        }
    }

    /**
     * This and the next two callbacks are empty because SpringListener requires them and only
     * updates are used.
     */
    @Override
    public void onSpringAtRest(Spring spring) {

    }

    @Override
    public void onSpringActivate(Spring spring) {

    }

    @Override
    public void onSpringEndStateChange(Spring spring) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreateView and onActivityCreated.
        outState.putInt("mLayout", mLayout);
        outState.putInt("mIcon", mIcon);
        outState.putCharSequence("mText1", mText1);
        outState.putCharSequence("mText2", mText2);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView and reads the same keys, so the fields hold the saved values
        // here too.
        if(savedInstanceState != null) {
            mLayout = savedInstanceState.getInt("mLayout");
            mIcon = savedInstanceState.getInt("mIcon");
            mText1 = savedInstanceState.getCharSequence("mText1");
            mText2 = savedInstanceState.getCharSequence("mText2");
        }
        super.onActivityCreated(savedInstanceState);
    }
}
