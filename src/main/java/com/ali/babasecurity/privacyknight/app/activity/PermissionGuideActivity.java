package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.util.DensityUtil;
import com.ali.babasecurity.util.IntentChecker;
import com.b.a.c;
import com.b.a.g;
import com.pnf.dex2jar0;

public class PermissionGuideActivity extends BaseActivity {
    View maskView;
    View tipView;
    private View detailView;
    private View iconView;
    View labelView;
    View subLabelView;
    View arrowView;
    View targetView;
    View cursorView;
    View pulseView;
    View highlightView;
    View hintPanel;
    View guideButton;
    private FrameLayout container;
    private LayoutInflater inflater;
    private View guideLayout;
    Handler handler = new Handler();


    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        dex2jar0.b(dex2jar0.a() ? 1 : 0);
        if (!IntentChecker.isIntentValid(getIntent())) {
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad);
        inflater = LayoutInflater.from(this);
        container = (FrameLayout) findViewById(R.id.d3);
        initViews();

        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                dex2jar0.b(dex2jar0.a() ? 1 : 0);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startGuideAnimation(PermissionGuideActivity.this);
                    }
                });
            }
        });
    }

    final void initViews() {
        dex2jar0.b(dex2jar0.a() ? 1 : 0);
        container.removeAllViews();
        guideLayout = inflater.inflate(R.layout.db, container, true);

        maskView = findViewById(R.id.c_);
        maskView.setEnabled(false);

        tipView = maskView.findViewById(R.id.ui);
        detailView = maskView.findViewById(R.id.ul);
        labelView = maskView.findViewById(R.id.tj);
        arrowView = maskView.findViewById(R.id.uk);
        iconView = maskView.findViewById(R.id.uj);
        subLabelView = maskView.findViewById(R.id.ti);

        targetView = findViewById(R.id.r0);
        cursorView = findViewById(R.id.qx);
        pulseView = findViewById(R.id.qz);
        highlightView = findViewById(R.id.qy);
        hintPanel = findViewById(R.id.qw);
        guideButton = findViewById(R.id.uh);
        findViewById(R.id.nb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsFacade.trackEvent("click_usage_access_mask_got_it");
                PermissionGuideActivity.this.finish();
            }
        });
    }

    static void startGuideAnimation(final PermissionGuideActivity activity) {
        activity.pulseView.setVisibility(View.VISIBLE);
        g pulseScaleAnimatorX = g.a(activity.pulseView, "scaleX", 0f, 1f);
        pulseScaleAnimatorX.b(300L);
        g pulseScaleAnimatorY = g.a(activity.pulseView, "scaleY", 0f, 1f);
        pulseScaleAnimatorY.b(300L);
        c animatorSetPulseIn = new c();
        animatorSetPulseIn.a(pulseScaleAnimatorX, pulseScaleAnimatorY);

        float offset = DensityUtil.dpToPx(activity.getResources(), 110f);
        g cursorShrinkUpAnimator = g
                .a(activity.cursorView, "translationY", 0f, -offset);
        cursorShrinkUpAnimator.b(400L);
        g msgShrinkUpAnimator = g
                .a(activity.hintPanel, "translationY", 0f, -offset);
        msgShrinkUpAnimator.b(400L);
        c animatorSetShrinkHintUp = new c();
        animatorSetShrinkHintUp.a(cursorShrinkUpAnimator, msgShrinkUpAnimator);


        g pulseShrinkAnimatorX = g
                .a(activity.pulseView, "scaleX", 1f, 0f);
        pulseShrinkAnimatorX.b(200L);
        g pulseShrinkAnimatorY = g
                .a(activity.pulseView, "scaleY", 1f, 0f);
        pulseShrinkAnimatorY.b(200L);
        g pulseFadeoutAnimator = g
                .a(activity.pulseView, "alpha", 1f, 0f);
        pulseFadeoutAnimator.b(200L);
        c animatorSetPulseOut = new c();
        animatorSetPulseOut.a(pulseScaleAnimatorX, pulseScaleAnimatorY, pulseFadeoutAnimator);

        final float toYOffset = DensityUtil.dpToPx(activity.getResources(), 65f);
        final float toXOffset = DensityUtil.dpToPx(activity.getResources(), 120f);
        g animatorCursorMoveUp = g
                .a(activity.cursorView, "translationY", -offset, -toYOffset);
        animatorCursorMoveUp.b(400L);
        g animatorCursorMoveLeft = g
                .a(activity.cursorView, "translationX", 0f, -toXOffset);
        animatorCursorMoveLeft.b(400L);
        final c animatorSetCursorMove = new c();
        animatorSetCursorMove.b = 200L;
        animatorSetCursorMove.a(animatorCursorMoveUp, animatorCursorMoveLeft);
        animatorSetCursorMove.a(new PermissionGuideActivity$3(activity, animatorSetCursorMove));

        final float offsetCursor2 = DensityUtil.dpToPx(activity.getResources(), 200f);
        final float offsetCursor3 = DensityUtil.dpToPx(activity.getResources(), 4f);
        g animatorCursorMoveUp2 = g
                .a(activity.cursorView, "translationY", -toYOffset, -offsetCursor2);
        animatorCursorMoveUp2.b(400L);
        g animatorCursorMoveLeft2 = g
                .a(activity.cursorView, "translationX", -toXOffset, offsetCursor3);
        animatorCursorMoveLeft2.b(400L);
        c animatorSetCursorMoveToLabel = new c();
        animatorSetCursorMoveToLabel.a(animatorCursorMoveUp2, animatorCursorMoveLeft2);
        animatorSetCursorMoveToLabel.b = 600L;

        g animatorHighlightScaleX = g
                .a(activity.highlightView, "scaleX", 0f, 1f);
        animatorHighlightScaleX.b(200L);
        g animatorHighlightScaleY = g
                .a(activity.highlightView, "scaleY", 0f, 1f);
        animatorHighlightScaleY.b(200L);
        g animatorHighlightFadeout = g
                .a(activity.highlightView, "alpha", 1f, 0f);
        animatorHighlightFadeout.b(200L);
        c animatorSetHighlightTarget = new c();
        animatorSetHighlightTarget.a(animatorHighlightScaleX, animatorHighlightScaleY, animatorHighlightFadeout);
        animatorSetHighlightTarget.a(new PermissionGuideActivity$4(activity));

        final float arrowHiddenOffset = DensityUtil.dpToPx(activity.getResources(), 19f);
        g dietaryFragmentFadeout = g
                .a(activity.targetView, "alpha", 1f, 0f);
        dietaryFragmentFadeout.b(300L);
        g animatorArrowHideRight = g
                .a(activity.arrowView, "translationX", 0f, arrowHiddenOffset);
        animatorArrowHideRight.b(300L);
        g animatorLabelFadeout = g
                .a(activity.labelView, "alpha", 1f, 0f);
        animatorLabelFadeout.b(300L);
        g animatorSubLableFadeout = g
                .a(activity.subLabelView, "alpha", 1f, 0f);
        animatorSubLableFadeout.b(300L);
        c animatorSetDismissView = new c();
        animatorSetDismissView
                .a(dietaryFragmentFadeout, animatorLabelFadeout, animatorSubLableFadeout,
                        animatorArrowHideRight);

        c animatorSetMain = new c();
        animatorSetMain.b(animatorSetPulseIn, animatorSetShrinkHintUp, animatorSetPulseOut, animatorSetCursorMove,
                animatorSetCursorMoveToLabel,
                animatorSetHighlightTarget, animatorSetDismissView);
        animatorSetMain.a(new PermissionGuideActivity$5(activity));
        animatorSetMain.a();
    }
}
