package com.ali.babasecurity.privacyknight.app.activity;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.pnf.dex2jar0;

final class PermissionGuideActivity$4 implements Animator.AnimatorListener {
    final PermissionGuideActivity activity;

    PermissionGuideActivity$4(PermissionGuideActivity activity) {
        this.activity = activity;
    }

    public void onAnimationStart(Animator animator) {
        dex2jar0.b(dex2jar0.a() ? 1 : 0);
        this.activity.highlightView.setVisibility(View.VISIBLE);
    }

    public void onAnimationEnd(Animator animator) {
        dex2jar0.b(dex2jar0.a() ? 1 : 0);
        this.activity.highlightView.setVisibility(View.GONE);
    }

    public void onAnimationRepeat(Animator animator) {
    }

    public void onAnimationCancel(Animator animator) {
    }
}
