package com.ali.babasecurity.privacyknight.widget;

import com.ali.babasecurity.privacyknight.R;
import com.pnf.dex2jar0;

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
        dex2jar0.b(dex2jar0.a() ? 1 : 0);
        this.scanView.pulseView.setImageResource(R.mipmap.p);
    }
}
