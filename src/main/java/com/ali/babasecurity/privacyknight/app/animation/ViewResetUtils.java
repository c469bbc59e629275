/*
 * Returns a view's animatable properties to their defaults after the item animator has moved it.
 */
package com.ali.babasecurity.privacyknight.app.animation;

import android.support.v4.view.ViewCompat;
import android.view.View;

public final class ViewResetUtils {
    // Restores the view's alpha, scale, translation, rotation and pivot to their defaults.
    public static void resetView(View view) {
        ViewCompat.setAlpha(view, 1.0F);
        ViewCompat.setScaleY(view, 1.0F);
        ViewCompat.setScaleX(view, 1.0F);
        ViewCompat.setTranslationY(view, 0.0F);
        ViewCompat.setTranslationX(view, 0.0F);
        ViewCompat.setRotation(view, 0.0F);
        ViewCompat.setRotationY(view, 0.0F);
        ViewCompat.setRotationX(view, 0.0F);
        // Pivots go to the center of the measured size with integer division, e.g. a width of 101
        // gives 50.
        ViewCompat.setPivotY(view, view.getMeasuredHeight() / 2);
        ViewCompat.setPivotX(view, view.getMeasuredWidth() / 2);
        // Clears any interpolator left on the view's animator.
        ViewCompat.animate(view).setInterpolator(null);
    }
}
