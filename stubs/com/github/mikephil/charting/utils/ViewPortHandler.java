// Stand-in for MPAndroidChart's ViewPortHandler: the content area of a chart and its zoom and pan.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * The content rectangle is the chart less its offsets. At scale s the data spans s times the
 * content; the translation (pixels) says which part shows: transX from -(s-1)*width to 0, transY
 * from 0 to (s-1)*height.
 */
public class ViewPortHandler {

    private final RectF mContentRect = new RectF();
    private float mScaleX = 1f;
    private float mScaleY = 1f;
    private float mTransX = 0f;
    private float mTransY = 0f;
    private float mMinScaleX = 1f;
    private float mMaxScaleX = Float.MAX_VALUE;
    private float mMinScaleY = 1f;
    private float mMaxScaleY = Float.MAX_VALUE;

    public void setContentRect(float left, float top, float right, float bottom) {
        mContentRect.set(left, top, Math.max(left, right), Math.max(top, bottom));
        limit();
    }

    public RectF getContentRect() {
        return mContentRect;
    }

    public float contentLeft() {
        return mContentRect.left;
    }

    public float contentRight() {
        return mContentRect.right;
    }

    public float contentTop() {
        return mContentRect.top;
    }

    public float contentBottom() {
        return mContentRect.bottom;
    }

    public float contentWidth() {
        return mContentRect.width();
    }

    public float contentHeight() {
        return mContentRect.height();
    }

    public float offsetLeft() {
        return mContentRect.left;
    }

    public float offsetTop() {
        return mContentRect.top;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    public float getTransX() {
        return mTransX;
    }

    public float getTransY() {
        return mTransY;
    }

    public void setMinimumScaleX(float scale) {
        mMinScaleX = Math.max(1f, scale);
        limit();
    }

    public void setMaximumScaleX(float scale) {
        mMaxScaleX = scale;
        limit();
    }

    public void setMinimumScaleY(float scale) {
        mMinScaleY = Math.max(1f, scale);
        limit();
    }

    public void setMaximumScaleY(float scale) {
        mMaxScaleY = scale;
        limit();
    }

    /** Sets scale and translation, kept within the limits. */
    public void set(float scaleX, float scaleY, float transX, float transY) {
        mScaleX = scaleX;
        mScaleY = scaleY;
        mTransX = transX;
        mTransY = transY;
        limit();
    }

    private void limit() {
        mScaleX = Math.max(mMinScaleX, Math.min(mMaxScaleX, mScaleX));
        mScaleY = Math.max(mMinScaleY, Math.min(mMaxScaleY, mScaleY));
        mTransX = Math.max(-(mScaleX - 1f) * contentWidth(), Math.min(0f, mTransX));
        mTransY = Math.min((mScaleY - 1f) * contentHeight(), Math.max(0f, mTransY));
    }

    /** Whether x is not left of the content. */
    public boolean isInBoundsLeft(float x) {
        return mContentRect.left <= x + 1f;
    }

    /** Whether x is not right of the content. */
    public boolean isInBoundsRight(float x) {
        return x <= mContentRect.right + 1f;
    }

    /** Whether y is not above the content. */
    public boolean isInBoundsTop(float y) {
        return mContentRect.top <= y;
    }

    /** Whether y is not below the content. */
    public boolean isInBoundsBottom(float y) {
        return y <= mContentRect.bottom;
    }
}
