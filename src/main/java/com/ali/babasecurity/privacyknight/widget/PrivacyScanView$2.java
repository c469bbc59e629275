package com.ali.babasecurity.privacyknight.widget;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;

import com.ali.babasecurity.privacyknight.R;

public final class PrivacyScanView$2 implements PrivacyScanAnimationView.ScanAnimationListener {
    final PrivacyScanView scanView;

    public PrivacyScanView$2(PrivacyScanView this$0) {
        this.scanView = this$0;
    }

    /**
     * Runs when the animation view reports the scan finished. It pops in the pulse image and
     * animates the status text.
     */
    @Override
    public final void onScanFinished() {
        // Grows the pulse from nothing to full size about its center over 500 ms.
        ScaleAnimation mScaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 1, 0.5f, 1, 0.5f);
        mScaleAnimation.setDuration(500L);
        mScaleAnimation.setAnimationListener(new PrivacyScanView$3(this.scanView));
        // Stage 2 and above swap the pulse image after 166 ms. Stage 3 and above post a second
        // swap at 332 ms, which lands last and wins.
        if (this.scanView.stage > 1) {
            this.scanView.pulseView.postDelayed(new PrivacyScanView$4(this.scanView), 166);
        }
        if (this.scanView.stage > 2) {
            this.scanView.pulseView.postDelayed(new PrivacyScanView$5(this.scanView), 332);
        }
        Animation mAlphaAnimation = AnimationUtils.loadAnimation(this.scanView.context, R.anim.q);
        mAlphaAnimation.setAnimationListener(new PrivacyScanView$6(this.scanView));
        this.scanView.statusView.setAnimation(mAlphaAnimation);
        this.scanView.pulseView.setAnimation(mScaleAnimation);
    }
}
