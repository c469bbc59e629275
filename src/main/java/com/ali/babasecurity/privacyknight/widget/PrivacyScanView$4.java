package com.ali.babasecurity.privacyknight.widget;

import com.ali.babasecurity.privacyknight.R;

final class PrivacyScanView$4 implements Runnable {
    final PrivacyScanView scanView;

    PrivacyScanView$4(PrivacyScanView this$0) {
        this.scanView = this$0;
    }

    /**
     * Swaps in the stage-2 pulse image.
     */
    @Override
    public final void run() {
        this.scanView.pulseView.setImageResource(R.mipmap.o);
    }
}
