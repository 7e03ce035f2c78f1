/*
 * An immutable text range. Its constructors normalise any pair of ints so that start never exceeds
 * end and neither is negative, and offset returns a widened copy instead of changing this one.
 */
package com.onegravity.rteditor.utils;

import android.widget.EditText;

/**
 * A start/end range in an editor's text, always with start <= end.
 */
public class Selection {

    private final int mStart;
    private final int mEnd;

    public Selection(int start, int end) {
        // The min/max pair accepts a backwards selection, so (7, 3) becomes start 3, end 7, and
        // the outer max turns -1 into 0.
        mStart = Math.max(0, Math.min(start, end));
        mEnd = Math.max(0, Math.max(start, end));
    }

    /**
     * The editor's current selection; with no selection (-1) it is empty at 0.
     */
    public Selection(EditText editor) {
        this(editor.getSelectionStart(), editor.getSelectionEnd());
    }

    public int start() {
        return mStart;
    }

    public int end() {
        return mEnd;
    }

    public boolean isEmpty() {
        return mStart == mEnd;
    }

    /**
     * Widens the range by the given counts; the start never goes below 0.
     */
    public Selection offset(int offsetLeft, int offsetRight) {
        // The end is not clamped to any text length. For example, offset(2, 3) on 5..8 gives
        // 3..11, and on 1..4 it gives 0..7.
        return new Selection(Math.max(0, mStart - offsetLeft), mEnd + offsetRight);
    }
}
