/*
 * Supplies the pages of the intro pager. The constructor copies the layout, icon, heading and text
 * resource arrays into static arrays that getItem reads by position. Positions 0 to 4 become
 * IntroFragment pages, and each one also asks setColors to derive that page's colours from its
 * icon; position 5 is the trail picker and position 6 the create-account page. getCount picks how
 * many of these pages exist from the intro_show_trail_picker flag and the activity's
 * mCreateAccountFragmentOn flag.
 */
package com.taldatra.app.intro;

import android.animation.ArgbEvaluator;
import android.app.Fragment;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v7.graphics.Palette;

import com.taldatra.app.R;

class IntroFragmentAdapter extends FragmentPagerAdapter {

    // Class variables:
    private static int[] INTRO_LAYOUTS;
    /**
     * Static, so they are shared by every adapter and refilled by each constructor call.
     */
    private static int[] INTRO_ICONS;
    private static CharSequence[] INTRO_HEADINGS;
    private static CharSequence[] INTRO_TEXTS;

    void turnOnCreateAccountFragment() {
        // The flag is set before notifyDataSetChanged so that getCount, read again during the
        // refresh, already counts the create-account page.
        mIntroActivity.mCreateAccountFragmentOn = true;
        notifyDataSetChanged();
    }

    // Instance variables:
    private IntroActivity mIntroActivity;

    IntroFragmentAdapter(final IntroActivity activity) {
        super(activity.getFragmentManager());

        mIntroActivity = activity;

        final TypedArray layouts = activity.getResources().obtainTypedArray(R.array.intro_layouts);
        INTRO_LAYOUTS = new int[layouts.length()];
        for(int i=0; i<layouts.length(); i++) {
            // An entry that is not a resource reference is stored as -1.
            INTRO_LAYOUTS[i] = layouts.getResourceId(i, -1);
        }

        final TypedArray icons = activity.getResources().obtainTypedArray(R.array.intro_icons);
        INTRO_ICONS = new int[icons.length()];
        for(int i=0; i<icons.length(); i++) {
            INTRO_ICONS[i] = icons.getResourceId(i, -1);
        }

        final TypedArray headings = activity.getResources().obtainTypedArray(R.array.intro_headings);
        INTRO_HEADINGS = new CharSequence[headings.length()];
        for(int i=0; i<headings.length(); i++) {
            INTRO_HEADINGS[i] = headings.getString(i);
        }

        final TypedArray texts = activity.getResources().obtainTypedArray(R.array.intro_texts);
        INTRO_TEXTS = new CharSequence[texts.length()];
        for(int i=0; i<texts.length(); i++) {
            INTRO_TEXTS[i] = texts.getString(i);
        }

        // Recycled only after all four arrays have been copied; none of them may be read after
        // this.
        layouts.recycle();
        icons.recycle();
        headings.recycle();
        texts.recycle();
    }

    void setColors(final int position, final @DrawableRes int res_id) {
        // A position whose vibrant and muted colours are both -1 has not been computed yet, and
        // only then is its icon decoded and a Palette built.
        final int vibrantColor = Constant.vibrantColors[position];
        final int mutedColor = Constant.mutedColors[position];
        if((vibrantColor==-1)&&(mutedColor==-1)&&(mIntroActivity!=null)) {
            final Bitmap bitmap = BitmapFactory.decodeResource(mIntroActivity.getResources(), res_id);
            if(bitmap != null) {
                // Palette generation runs in the background, so the colours are stored later and a
                // read straight after this call can still find -1.
                Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        // Store the page colours; the muted one is blended towards white.
                        int lightMuted = palette.getLightMutedColor(0);
                        // Moves each channel 70% of the way towards white; a channel of 100
                        // becomes 100 + 0.7 * 155 = 208.5, stored as 208.
                        lightMuted = (Integer) new ArgbEvaluator().evaluate(0.70f, lightMuted, Color.rgb(255,255,255));
                        Constant.vibrantColors[position] = palette.getVibrantColor(0);
                        Constant.mutedColors[position] = lightMuted;
                    }
                });
            }
        }
    }

    @Override
    public Fragment getItem(final int position) {
        // Positions 0 to 4 index the resource arrays, so each array must hold at least five
        // entries.
        if(position<5) {
            setColors(position, INTRO_ICONS[position]);
            return IntroFragment.newInstance(INTRO_LAYOUTS[position], INTRO_ICONS[position], INTRO_HEADINGS[position], INTRO_TEXTS[position]);
        } else if (position==5) {
            return IntroFragmentTrailPicker.newInstance();
        } else if (position==6) {
            return new CreateAccountFragment();
        } else {
            return null;
        }
    }

    @Override
    public int getCount() {
        if(mIntroActivity.getResources().getBoolean(R.bool.intro_show_trail_picker)) {
            // With the picker the pager has 6 pages, positions 0 to 5, or 7 once the
            // create-account page is on; without it, 5 pages or 7.
            return mIntroActivity.mCreateAccountFragmentOn ? 7 : 6;
        } else {
            return mIntroActivity.mCreateAccountFragmentOn ? 7 : 5;
        }
    }
}
