/*
 * Turns a view in its plane between two angles about a given center, scales it there, then tilts
 * it through a fixed camera rotation about the x axis. The tilt matrix is built in initialize and
 * reused unchanged on every frame.
 */
package com.taldatra.app.widgets.tilteffect;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class TiltRotateAnimation extends Animation {

    private Matrix mTiltMatrix = new Matrix();

    private final float mCenterX, mCenterY, mFromDegrees, mToDegrees, mTiltDegrees, mScale;

    public TiltRotateAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
                               float tiltDegrees, float scale) {
        mCenterX = centerX;
        mCenterY = centerY;

        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;

        mTiltDegrees = tiltDegrees;

        mScale = scale;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);

        Camera camera = new Camera();
        camera.save();
        camera.rotateX(mTiltDegrees);
        camera.getMatrix(mTiltMatrix);
        camera.restore();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Matrix matrix = t.getMatrix();
        // From 0 to 90 degrees, interpolated time 0.5 gives 45.
        final float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
        matrix.setRotate(degrees, mCenterX, mCenterY * 1f);
        matrix.postScale(mScale, mScale, mCenterX, mCenterY);
        // Shifts the point (centerX, 2 * centerY) to the origin, where the camera matrix pivots,
        // and the last step shifts it back, so the tilt turns about that point.
        matrix.postTranslate(-mCenterX, -2 * mCenterY);
        matrix.postConcat(mTiltMatrix);
        matrix.postTranslate(mCenterX, 2 * mCenterY);
    }
}
