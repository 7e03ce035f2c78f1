/*
 * A LinearLayout that reads the layout id for its add button from XML attributes or a themed
 * default style at construction.
 */
package com.taldatra.app.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.taldatra.app.R;

public class InfoListView extends LinearLayout {

    private int mBtnAddLayout;

    public InfoListView(Context context, AttributeSet attrs) {
        // Passes myInfoListViewAttr as the default style attribute, so a theme can supply the
        // add-button layout.
        this(context, attrs, R.attr.myInfoListViewAttr);
    }

    public InfoListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.InfoListView, defStyle, 0);

        // Falls back to info_list_view_btn_add when neither the XML nor the default style sets
        // btnAddLayout.
        mBtnAddLayout = a.getResourceId(R.styleable.InfoListView_btnAddLayout,
                R.layout.info_list_view_btn_add);

        a.recycle();
    }

    public void reset() {
    }
}
