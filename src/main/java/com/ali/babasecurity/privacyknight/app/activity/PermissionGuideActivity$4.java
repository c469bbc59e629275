package com.ali.babasecurity.privacyknight.app.activity;

import android.view.View;

import com.nineoldandroids.animation.Animator;

final class PermissionGuideActivity$4 implements Animator.AnimatorListener {
    final PermissionGuideActivity activity;

    PermissionGuideActivity$4(PermissionGuideActivity activity) {
        this.activity = activity;
    }

    public void onAnimationStart(Animator animator) {
        this.activity.highlightView.setVisibility(View.VISIBLE);
    }

    public void onAnimationEnd(Animator animator) {
        this.activity.highlightView.setVisibility(View.GONE);
    }

    public void onAnimationRepeat(Animator animator) {
    }

    public void onAnimationCancel(Animator animator) {
    }
}
