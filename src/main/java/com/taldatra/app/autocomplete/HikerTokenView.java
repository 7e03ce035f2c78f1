/*
 * ItemTokenView variant that changes only the per-token edit layout, to hiker_token_foredit; its
 * three constructors pass straight to the superclass, which supplies every other token behaviour.
 */
package com.taldatra.app.autocomplete;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.util.AttributeSet;

import com.taldatra.app.R;

public class HikerTokenView
        extends ItemTokenView {
    public HikerTokenView(final Context context) {
        super(context);
    }

    public HikerTokenView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public HikerTokenView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public @LayoutRes int getEditLayoutRes() {
        return R.layout.hiker_token_foredit;
    }
}
