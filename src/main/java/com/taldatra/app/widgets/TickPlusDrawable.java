/*
 * Draws a filled circle and two round-capped strokes, all driven by a single progress value from 0
 * to 1. toggle flips the target mode and animates progress from wherever it is toward the new end.
 * draw interpolates the colours with ArgbEvaluator and each stroke end linearly between the PLUS
 * and TICK tables. The drawable's alpha and colour filter are applied to both paints.
 */
package com.taldatra.app.widgets;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * The round face of the add-comment button: a plus ("add") that turns into a tick ("done") and
 * back. The two strokes of the plus move their ends to those of the tick, and the face changes
 * colour with them, so the two states are told apart by shape and colour.
 */
public class TickPlusDrawable extends Drawable {

    /**
     * Length of one toggle animation, in milliseconds.
     */
    private static final long ANIMATION_DURATION = 300;

    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArgbEvaluator mArgbEvaluator = new ArgbEvaluator();

    private final int mPlusBackgroundColor;
    private final int mTickBackgroundColor;
    private final int mPlusStrokeColor;
    private final int mTickStrokeColor;

    /**
     * The stroke ends as fractions of the button's size, {x1, y1, x2, y2} for each of the two
     * strokes: first the plus, then the tick.
     */
    private static final float[][] PLUS = {{0.5f, 0.3f, 0.5f, 0.7f}, {0.3f, 0.5f, 0.7f, 0.5f}};
    /**
     * Row i of TICK is where stroke i of PLUS ends up. The two tick strokes meet at (0.44, 0.66),
     * the bottom of the tick.
     */
    private static final float[][] TICK = {{0.3f, 0.52f, 0.44f, 0.66f}, {0.44f, 0.66f, 0.72f, 0.36f}};

    /**
     * Alpha set through setAlpha, 0 to 255. It is multiplied into every colour at draw time.
     */
    private int mAlpha = 255;

    /** 0 shows the plus, 1 the tick */
    private float mProgress = 0f;
    /**
     * Holds the target mode. It flips at the start of toggle, not when the animation ends.
     */
    private boolean mTickMode = false;
    /**
     * The most recent animation, kept so the next toggle can cancel it.
     */
    private ValueAnimator mAnimator;

    /**
     * @param strokeWidth         width of the strokes in pixels
     * @param plusBackgroundColor face colour in plus mode
     * @param tickBackgroundColor face colour in tick mode
     * @param plusStrokeColor     stroke colour in plus mode
     * @param tickStrokeColor     stroke colour in tick mode
     */
    public TickPlusDrawable(int strokeWidth, int plusBackgroundColor, int tickBackgroundColor,
                            int plusStrokeColor, int tickStrokeColor) {
        mPlusBackgroundColor = plusBackgroundColor;
        mTickBackgroundColor = tickBackgroundColor;
        mPlusStrokeColor = plusStrokeColor;
        mTickStrokeColor = tickStrokeColor;
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(strokeWidth);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * @return the mode shown, or being animated to
     */
    public boolean isTickMode() {
        return mTickMode;
    }

    public void toggle() {
        toggle(null);
    }

    /**
     * Animates to the other mode; the listener hears about that animation.
     */
    public void toggle(Animator.AnimatorListener listener) {
        // Flipped first, so isTickMode reports the new mode during the animation, and the target
        // value below is chosen from it.
        mTickMode = !mTickMode;
        if (mAnimator != null) {
            // continue from where the last toggle got to
            mAnimator.cancel();
        }
        // Starting from mProgress keeps a reversal smooth. For example, toggling back at 0.4
        // animates from 0.4 to 0 over the full 300 ms instead of jumping.
        mAnimator = ValueAnimator.ofFloat(mProgress, mTickMode ? 1f : 0f);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame stores the new progress and redraws; draw reads nothing else from the
                // animator.
                mProgress = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        if (listener != null) {
            mAnimator.addListener(listener);
        }
        mAnimator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The face is a square of the shorter side, centred in the bounds. For example, bounds 200
        // by 100 give size 100, and left is 50 in from the bounds' left edge.
        float size = Math.min(b.width(), b.height());
        float left = b.exactCenterX() - size / 2;
        float top = b.exactCenterY() - size / 2;

        // ArgbEvaluator returns an Object, hence the cast. It blends each ARGB channel by
        // progress.
        setColor(mBackgroundPaint, (Integer) mArgbEvaluator.evaluate(mProgress, mPlusBackgroundColor, mTickBackgroundColor));
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), size / 2, mBackgroundPaint);

        setColor(mStrokePaint, (Integer) mArgbEvaluator.evaluate(mProgress, mPlusStrokeColor, mTickStrokeColor));
        // Index i pairs stroke i of PLUS with stroke i of TICK, so both tables must have the same
        // number of rows.
        for (int i = 0; i < PLUS.length; i++) {
            canvas.drawLine(
                    left + size * lerp(PLUS[i][0], TICK[i][0]),
                    top + size * lerp(PLUS[i][1], TICK[i][1]),
                    left + size * lerp(PLUS[i][2], TICK[i][2]),
                    top + size * lerp(PLUS[i][3], TICK[i][3]),
                    mStrokePaint);
        }
    }

    private void setColor(Paint paint, int color) {
        paint.setColor(color);
        // setColor replaces the alpha, so the drawable's own alpha is applied on top again
        paint.setAlpha(Color.alpha(color) * mAlpha / 255);
    }

    private float lerp(float plus, float tick) {
        // Example: at progress 0.5, an end at 0.3 in the plus and 0.44 in the tick lies at 0.3 +
        // 0.14 * 0.5 = 0.37.
        return plus + (tick - plus) * mProgress;
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mStrokePaint.setColorFilter(colorFilter);
        mBackgroundPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, because the corners outside the circle are left undrawn and the alpha can
        // be below 255.
        return PixelFormat.TRANSLUCENT;
    }
}
