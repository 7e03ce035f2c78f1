// Stand-in for SimpleRatingBar: a plain view that keeps a rating and draws it as five stars.
package com.iarcuschin.simpleratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the rating as five stars, the first ones filled up to the rating and the rest outlined.
 */
public class SimpleRatingBar extends View {

    private static final int STARS = 5;

    private float mRating = 0f;
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mStar = new Path();

    public SimpleRatingBar(Context context) {
        this(context, null);
    }

    /**
     * The attrs reach only View: the srb_ layout attributes the library reads, such as star count
     * and colors, are ignored here.
     */
    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFill.setColor(Color.rgb(0xFF, 0xB3, 0x00));
        mOutline.setColor(Color.GRAY);
        mOutline.setStyle(Paint.Style.STROKE);
        mOutline.setStrokeWidth(2f);
    }

    public float getRating() {
        return mRating;
    }

    public void setRating(float rating) {
        mRating = Math.max(0f, Math.min(STARS, rating));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getHeight(), getWidth() / (float) STARS);
        if (size <= 0) {
            return;
        }
        for (int i = 0; i < STARS; i++) {
            star(i * size + size / 2f, getHeight() / 2f, size * 0.45f);
            // A star fills whole once the rating reaches its middle: 2.5 fills three stars (i=2
            // gives 2.5 <= 2.5), 2.4 fills two; the library draws partial fills instead.
            if (i + 0.5f <= mRating) {
                canvas.drawPath(mStar, mFill);
            }
            canvas.drawPath(mStar, mOutline);
        }
    }

    private void star(float cx, float cy, float r) {
        mStar.reset();
        for (int k = 0; k < 10; k++) {
            double a = Math.PI / 2 + k * Math.PI / 5;
            float rr = (k % 2 == 0) ? r : r * 0.4f;
            float x = cx + (float) (rr * Math.cos(a));
            float y = cy - (float) (rr * Math.sin(a));
            if (k == 0) {
                mStar.moveTo(x, y);
            } else {
                mStar.lineTo(x, y);
            }
        }
        mStar.close();
    }
}
