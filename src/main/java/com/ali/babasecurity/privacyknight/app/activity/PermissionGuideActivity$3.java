package com.ali.babasecurity.privacyknight.app.activity;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;

final class PermissionGuideActivity$3 implements Animator.AnimatorListener {
    final PermissionGuideActivity activity;
    final AnimatorSet animatorSet;

    PermissionGuideActivity$3(PermissionGuideActivity activity, AnimatorSet animatorSet) {
        this.activity = activity;
        this.animatorSet = animatorSet;
    }

    public void onAnimationStart(Animator animator) {
    }

    public void onAnimationEnd(Animator animator) {
        if (animator == this.animatorSet) {
            // Simulate a tap on the guide button at the target view's position
            MotionEvent downEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN, this.activity.targetView.getLeft() + 20, this.activity.targetView.getTop
                            () + 20, 0);
            MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_UP, this.activity.targetView.getLeft() + 20, this.activity.targetView.getTop() +
                            20, 0);
            this.activity.guideButton.onTouchEvent(downEvent);
            this.activity.guideButton.onTouchEvent(upEvent);
            this.activity.guideButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    PermissionGuideActivity$3.this.activity.hintPanel.setVisibility(View.GONE);
                    PermissionGuideActivity$3.this.activity.maskView.setVisibility(View.VISIBLE);
                    PermissionGuideActivity$3.this.activity.tipView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public void onAnimationRepeat(Animator animator) {
    }

    public void onAnimationCancel(Animator animator) {
    }
}
