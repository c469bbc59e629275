package com.ali.babasecurity.privacyknight.widget;

import com.ali.babasecurity.privacyknight.R;

final class PrivacyScanView$5 implements Runnable {
    final PrivacyScanView scanView;

    PrivacyScanView$5(PrivacyScanView this$0) {
        this.scanView = this$0;
    }

    /**
     * Swaps in the stage-3 pulse image, replacing the one from PrivacyScanView$4.
     */
    @Override
    public final void run() {
        this.scanView.pulseView.setImageResource(R.mipmap.p);
    }
}
