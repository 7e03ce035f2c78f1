/*
 * Builds its three buttons in code in the constructor, in order bold, app link and web link. Each
 * click goes to the RTManager set through setRTManager and is ignored while none is set, that is
 * before registerToolbar and after onDestroy. Only the bold button is kept, so the manager can
 * mark it through setBold.
 */
package com.onegravity.rteditor;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.taldatra.app.R;

/**
 * The row of formatting buttons over the editor: bold, app link and web link. The buttons act
 * on the focused editor of the RTManager the toolbar is registered with.
 */
public class RTToolbar extends LinearLayout {

    /**
     * Null until registerToolbar and again after the manager's onDestroy.
     */
    private RTManager mRTManager;
    private final Button mBold;

    public RTToolbar(Context context) {
        this(context, null);
    }

    public RTToolbar(Context context, AttributeSet attrs) {
        // Both shorter constructors chain to the three-argument one, so the buttons exist however
        // the view is created.
        this(context, attrs, 0);
    }

    public RTToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mBold = addButton(R.string.rte_toolbar_bold, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRTManager != null) {
                    mRTManager.onBold();
                }
            }
        });
        // The label is drawn bold so the button shows its own effect.
        mBold.setTypeface(Typeface.DEFAULT_BOLD);
        addButton(R.string.rte_toolbar_app_link, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRTManager != null) {
                    mRTManager.onAppLink();
                }
            }
        });
        addButton(R.string.rte_toolbar_http_link, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRTManager != null) {
                    mRTManager.onHttpLink();
                }
            }
        });
    }

    private Button addButton(int textRes, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(textRes);
        // Keeps the label's case as written in the string resource.
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        // Buttons appear left to right in the order they are added.
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return button;
    }

    void setRTManager(RTManager rtManager) {
        mRTManager = rtManager;
    }

    /**
     * Marks the bold button while the selection is bold.
     */
    void setBold(boolean bold) {
        // Only the selected state changes, so the button stays clickable in both states.
        mBold.setSelected(bold);
    }
}
