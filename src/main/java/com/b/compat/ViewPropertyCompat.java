/*
 * Forwards alpha and translation-Y changes to the view's own setters. When
 * ViewTransformAnimation.useLegacy is set because the platform is older than Honeycomb, it
 * forwards them instead to the per-view animation that emulates those properties.
 */
package com.b.compat;

import android.view.View;

import com.b.compat.animation.ViewTransformAnimation;

public final class ViewPropertyCompat {

    public static void setAlpha(View view, float alpha) {
        if (ViewTransformAnimation.useLegacy) {
            ViewTransformAnimation.getInstance(view).setAlpha(alpha);
        } else {
            view.setAlpha(alpha);
        }
    }

    public static void setTranslationY(View view, float translationY) {
        if (ViewTransformAnimation.useLegacy) {
            ViewTransformAnimation.getInstance(view).setTranslationY(translationY);
        } else {
            view.setTranslationY(translationY);
        }
    }

}
