/*
 * Wraps Spinner's selection callback to tag each report as coming from the user or from code,
 * using two fields that are set just before a code-driven change and cleared by the next report.
 * setSelection marks the next report as from code; programmaticallySetPosition marks it to be
 * dropped.
 */
package com.taldatra.app.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

/**
 * A spinner whose listener is told whether the user picked the item or the code set it, and whose
 * position can be set from code without the listener hearing of it. Android's Spinner reports
 * both alike, some time after the change, so code that fills a row from stored data would have its
 * row reset by its own selection.
 */
public class BetterSpinner extends AppCompatSpinner {

    /**
     * Hears of item selections; userSelected is false for one made with setSelection.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(AdapterView<?> parent, View view, int position, long id, boolean userSelected);

        void onNothingSelected(AdapterView<?> parent);
    }

    private OnItemSelectedListener mListener;

    /**
     * The position set by programmaticallySetPosition whose selection report is to be swallowed,
     * or -1.
     */
    private int mSilentPosition = -1;

    /** True while a selection made by setSelection has not been reported yet */
    private boolean mSelectionFromCode = false;

    public BetterSpinner(Context context) {
        super(context);
    }

    public BetterSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BetterSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
        // The wrapper reads mListener when a report arrives, so a later change of listener is
        // seen; a null listener removes the wrapper entirely.
        super.setOnItemSelectedListener(listener == null ? null : new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Both markers are read, then cleared on every report, so each applies to a single
                // report: setSelection(3) from position 1 sets mSelectionFromCode, and the later
                // report for 3 reaches the listener with userSelected false; the next user pick is
                // then reported as true.
                boolean silent = position == mSilentPosition;
                boolean userSelected = !mSelectionFromCode;
                mSilentPosition = -1;
                mSelectionFromCode = false;
                if (!silent && mListener != null) {
                    mListener.onItemSelected(parent, view, position, id, userSelected);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mSilentPosition = -1;
                mSelectionFromCode = false;
                if (mListener != null) {
                    mListener.onNothingSelected(parent);
                }
            }
        });
    }

    @Override
    public void setSelection(int position) {
        markFromCode(position);
        super.setSelection(position);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        markFromCode(position);
        super.setSelection(position, animate);
    }

    /**
     * Selects the item without telling the listener.
     */
    public void programmaticallySetPosition(int position) {
        programmaticallySetPosition(position, false);
    }

    /**
     * Selects the item without telling the listener; animate as for setSelection.
     */
    public void programmaticallySetPosition(int position, boolean animate) {
        // Only a real change is marked: setting the current position produces no report, and a
        // leftover mark would swallow the user's next pick of that same position.
        if (position != getSelectedItemPosition()) {
            mSilentPosition = position;
        }
        super.setSelection(position, animate);
    }

    /**
     * Follows the same no-change rule as programmaticallySetPosition; a flag left set would
     * mislabel the user's next pick as coming from code.
     */
    private void markFromCode(int position) {
        // No report comes when the position does not change.
        mSelectionFromCode = position != getSelectedItemPosition();
    }
}
