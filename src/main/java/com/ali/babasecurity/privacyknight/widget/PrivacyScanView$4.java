package com.ali.babasecurity.privacyknight.widget;

import com.ali.babasecurity.privacyknight.R;
import com.pnf.dex2jar0;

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
        dex2jar0.b(dex2jar0.a() ? 1 : 0);
        this.scanView.pulseView.setImageResource(R.mipmap.o);
    }
}
