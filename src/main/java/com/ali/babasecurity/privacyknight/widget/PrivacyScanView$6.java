package com.ali.babasecurity.privacyknight.widget;

import android.view.View;
import android.view.animation.Animation;

final class PrivacyScanView$6 implements Animation.AnimationListener {
    final PrivacyScanView scanView;

    PrivacyScanView$6(PrivacyScanView this$0) {
        this.scanView = this$0;
    }

    /**
     * Makes the status text visible as its animation begins, so it is not shown earlier.
     */
    @Override
    public final void onAnimationStart(Animation animation) {
        this.scanView.statusView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
