/*
 * Spins a view once about both its X and Y axes around a fixed pivot, as a standard Animation. The
 * animation framework calls initialize first, which creates the Camera, and then calls
 * applyTransformation on each frame. That method maps progress to 0–360 degrees, splits it into
 * quarters, turns X and Y in alternating half-turns, and writes the Camera's matrix into the
 * Transformation, moved so that it turns about (centerX, centerY).
 */
package com.ali.babasecurity.privacyknight.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.ali.babasecurity.log.LogUtil;

/**
 * The pivot is fixed in the constructor, in the view's own pixel coordinates, since the matrix is
 * translated by it directly.
 */
public final class FlipAnimation extends Animation {
    private Camera camera;

    private final float fromDegrees = 0;
    private final float toDegrees = 360;
    private final float centerX;
    private final float centerY;

    public FlipAnimation(float centerX, float centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Created here rather than in the constructor, so applyTransformation needs initialize to
        // have run first or camera is null.
        camera = new Camera();
    }

    private boolean showingFront = true;

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Overall progress in degrees, from 0 to 360.
        final float degrees = fromDegrees + (toDegrees - fromDegrees)
                * interpolatedTime;

        final float centerX = this.centerX;
        final float centerY = this.centerY;
        final Camera camera = this.camera;

        final Matrix matrix = t.getMatrix();

        camera.save();
        // Each quarter of the progress turns one axis by 180 degrees, alternating X and Y.
        float xDegrees = 0;
        float yDegrees = 0;
        // Worked examples: interpolatedTime 0.25 gives 90 degrees, so X=180 and Y=0. 0.5 gives
        // 180, so X=180 and Y=180. 0.75 gives 270, so X=360 and Y=180. 1.0 gives 360, so X=360 and
        // Y=360. Each quarter ends where the next begins, so the motion has no jumps.
        if (degrees >= 0 && degrees <= 90) {
            showingFront = true;
            xDegrees = 2 * degrees;
            yDegrees = 0;
        } else if (degrees > 90 && degrees <= 180) {
            showingFront = false;
            xDegrees = 180;
            yDegrees = 2 * (degrees - 90);
        } else if (degrees > 180 && degrees <= 270) {
            showingFront = true;
            xDegrees = 2 * (degrees - 180) + 180;
            yDegrees = 180;
        } else if (degrees > 270 && degrees <= 360) {
            showingFront = false;
            xDegrees = 360;
            yDegrees = 2 * (degrees - 270) + 180;
        }


        LogUtil.debug("RotateXYAnimation", "xDegrees:" + xDegrees + " yDegrees:" + yDegrees);

        camera.rotateX(xDegrees);
        camera.rotateY(yDegrees);

        // The Camera's matrix overwrites t's matrix, and restore undoes the rotations so the next
        // frame starts from zero.
        camera.getMatrix(matrix);
        camera.restore();
        // Moving the pivot to the origin before the rotation and back after it makes the view turn
        // about (centerX, centerY) instead of its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
