package com.ali.babasecurity.privacyknight.app.activity;

import android.annotation.TargetApi;

import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.analytics.StatisticsFacade;
import com.nineoldandroids.animation.Animator;

import java.util.HashMap;

final class PermissionGuideActivity$5 implements Animator.AnimatorListener {
    final PermissionGuideActivity activity;

    PermissionGuideActivity$5(PermissionGuideActivity activity) {
        this.activity = activity;
    }

    public void onAnimationStart(Animator animator) {
    }

    public void onAnimationEnd(Animator animator) {
        this.activity.handler.postDelayed(new Runnable() {
            @TargetApi(value=19) public void run() {
                HashMap<String, String> map = new HashMap<String, String>(1);
                if(AppLockManager.getInstance().isUsageAccessRequired()) {
                    map.put("usage_access_success", "false");
                }
                else {
                    map.put("usage_access_success", "true");
                }

                StatisticsFacade.trackEvent("usage_access_on", map);
            }
        }, 10000);
        // Rebuild the views and play the guide again
        if (!this.activity.isFinishing()) {
            this.activity.initViews();
            PermissionGuideActivity.startGuideAnimation(this.activity);
        }
    }

    public void onAnimationRepeat(Animator animator) {
    }

    public void onAnimationCancel(Animator animator) {
    }
}
