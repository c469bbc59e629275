package com.ali.babasecurity.privacyknight.widget;

import android.view.View;
import android.view.animation.Animation;

final class PrivacyScanView$3 implements Animation.AnimationListener {
    final PrivacyScanView scanView;

    PrivacyScanView$3(PrivacyScanView this$0) {
        this.scanView = this$0;
    }

    /**
     * Shows the pulse only as it begins scaling from zero.
     */
    @Override
    public final void onAnimationStart(Animation animation) {
        this.scanView.pulseView.setVisibility(View.VISIBLE);
    }

    /**
     * Forwards the end to the listener set through setAnimationListener, if there is one.
     */
    @Override
    public final void onAnimationEnd(Animation animation) {
        if (this.scanView.animationListener != null) {
            this.scanView.animationListener.onAnimationEnd(animation);
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
