/*
 * Appends text to one builder while a stack records where each open span began, and popSpan
 * attaches the top span from that start to the current end. build() returns a copy, so the Truss
 * can keep growing without changing text already handed out.
 */
package com.taldatra.app.util;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds styled text: pushSpan starts a span at the current end, popSpan ends the most recent one
 * there, so spans nest like tags. Spans still open at build() are left out.
 */
public final class Truss {

    private final SpannableStringBuilder mBuilder = new SpannableStringBuilder();
    /**
     * Open spans, last pushed on top; each remembers the builder length at the time it was pushed.
     */
    private final Deque<OpenSpan> mOpen = new ArrayDeque<>();

    public static Object italicSpan() {
        return new StyleSpan(Typeface.ITALIC);
    }

    public Truss append(CharSequence text) {
        mBuilder.append(text);
        return this;
    }

    public Truss append(String text) {
        mBuilder.append(text);
        return this;
    }

    public Truss append(char c) {
        mBuilder.append(c);
        return this;
    }

    public Truss append(int number) {
        mBuilder.append(String.valueOf(number));
        return this;
    }

    public Truss pushSpan(Object span) {
        mOpen.push(new OpenSpan(mBuilder.length(), span));
        return this;
    }

    public Truss popSpan() {
        // Throws when no span is open, since ArrayDeque.pop fails on an empty deque.
        // Inclusive-exclusive means text later inserted at the span's start joins it, but text
        // appended after its end does not.
        OpenSpan open = mOpen.pop();
        mBuilder.setSpan(open.span, open.start, mBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return this;
    }

    public CharSequence build() {
        return new SpannableStringBuilder(mBuilder);
    }

    private static final class OpenSpan {
        final int start;
        final Object span;

        OpenSpan(int start, Object span) {
            this.start = start;
            this.span = span;
        }
    }
}
