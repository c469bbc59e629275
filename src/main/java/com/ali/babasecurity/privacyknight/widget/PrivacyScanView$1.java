package com.ali.babasecurity.privacyknight.widget;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.ali.babasecurity.privacyknight.R;

/**
 * Chains full-turn rotations of the icon until restarting or finishing is set.
 */
public final class PrivacyScanView$1 implements Animation.AnimationListener {
    final PrivacyScanView scanView;

    public PrivacyScanView$1(PrivacyScanView this$0) {
        this.scanView = this$0;
    }

    @Override
    public final void onAnimationStart(Animation arg0) {
    }

    /**
     * restarting is checked before finishing. Both fade the icon, and then the animation is either
     * cleared (state 0) or finished (state 3).
     */
    @Override
    public final void onAnimationEnd(Animation arg0) {
        Animation fadeout;
        if (this.scanView.restarting) {
            fadeout = AnimationUtils.loadAnimation(this.scanView.context, R.anim.r);
            fadeout.setInterpolator(new LinearInterpolator());
            this.scanView.iconView.setAnimation(fadeout);
            PrivacyScanAnimationView privacyScanAnimationView = this.scanView.animationView;
            try {
                privacyScanAnimationView.state = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (this.scanView.finishing) {
            // Switches the animation view to its finish sequence.
            fadeout = AnimationUtils.loadAnimation(this.scanView.context, R.anim.r);
            fadeout.setInterpolator(new LinearInterpolator());
            this.scanView.iconView.setAnimation(fadeout);
            this.scanView.animationView.state = 3;
        } else {
            // Rotates around the icon's own center, since type 1 is RELATIVE_TO_SELF at 0.5.
            // Reusing this listener starts the next turn when this one ends.
            Animation animation = new RotateAnimation(0.0f, 359.0f, 1, 0.5f, 1, 0.5f);
            animation.setDuration((long) this.scanView.rotateDuration);
            animation.setInterpolator(new LinearInterpolator());
            animation.setAnimationListener(this);
            this.scanView.iconView.setAnimation(animation);
        }
    }

    @Override
    public final void onAnimationRepeat(Animation arg0) {
    }
}
