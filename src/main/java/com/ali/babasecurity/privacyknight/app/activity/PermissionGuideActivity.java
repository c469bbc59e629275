/*
 * Plays a self-running demonstration over a guide layout that loops. A pulse appears, the cursor
 * and hint panel slide up, the cursor travels to a target, a synthetic tap goes to the guide
 * button, a highlight flashes and the labels fade out. onCreate validates the intent, builds the
 * views through initViews and defers startGuideAnimation to the message queue. The static
 * animation method and three nested listeners all work on the view fields that initViews fills.
 * The last listener reports usage-access state ten seconds later and rebuilds the views to replay,
 * stopping once the activity is finishing, for example after the got-it view is clicked.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.util.DensityUtil;
import com.ali.babasecurity.util.IntentChecker;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.HashMap;

public class PermissionGuideActivity extends BaseActivity {
    /**
     * The non-private view fields are read directly by the static animation method and the nested
     * listeners. initViews reassigns every one of them on each replay, so the animators of a new
     * pass always target freshly inflated views.
     */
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
    /**
     * Created during activity construction on the main thread, so the delayed usage report and the
     * deferred animation start both run on the main looper.
     */
    Handler handler = new Handler();


    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A rejected intent still goes through super.onCreate before finish, because Android
        // requires onCreate to call through to the superclass.
        if (!IntentChecker.isValid(getIntent())) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad);
        inflater = LayoutInflater.from(this);
        container = (FrameLayout) findViewById(R.id.d3);
        initViews();

        // The two posts push the first animation start behind the work already queued, so it runs
        // after the content view has been set and attached rather than inside onCreate.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startGuideAnimation(PermissionGuideActivity.this);
                    }
                });
            }
        });
    }

    /**
     * Clearing the container before inflating keeps replays from stacking copies of the guide
     * layout. Each view is then looked up again: the mask's children are searched under maskView,
     * and the rest are searched across the whole window.
     */
    final void initViews() {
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
        // The got-it click logs an event and finishes the activity. The resulting finishing state
        // is what makes GuideReplayListener stop replaying.
        findViewById(R.id.nb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsFacade.trackEvent("click_usage_access_mask_got_it");
                PermissionGuideActivity.this.finish();
            }
        });
    }

    /**
     * Seven stages play back to back, and with their start delays one pass lasts 300 + 400 + 200 +
     * (200 + 400) + (600 + 400) + 200 + 300 = 3000 ms. Each stage starts a view from the value the
     * previous stage left it at. The cursor's translationY goes 0 to -110, back to -65 while X
     * goes 0 to -120, then to -200 while X goes to +4 (each value passed through
     * DensityUtil.dpToPx).
     */
    static void startGuideAnimation(final PermissionGuideActivity activity) {
        activity.pulseView.setVisibility(View.VISIBLE);
        ObjectAnimator pulseScaleAnimatorX = ObjectAnimator.ofFloat(activity.pulseView, "scaleX", 0f, 1f);
        pulseScaleAnimatorX.setDuration(300L);
        ObjectAnimator pulseScaleAnimatorY = ObjectAnimator.ofFloat(activity.pulseView, "scaleY", 0f, 1f);
        pulseScaleAnimatorY.setDuration(300L);
        AnimatorSet animatorSetPulseIn = new AnimatorSet();
        animatorSetPulseIn.playTogether(pulseScaleAnimatorX, pulseScaleAnimatorY);

        // The cursor and the hint panel rise by the same offset at the same time, so they stay
        // aligned.
        float offset = DensityUtil.dpToPx(activity.getResources(), 110f);
        ObjectAnimator cursorShrinkUpAnimator = ObjectAnimator.ofFloat(activity.cursorView, "translationY", 0f, -offset);
        cursorShrinkUpAnimator.setDuration(400L);
        ObjectAnimator msgShrinkUpAnimator = ObjectAnimator.ofFloat(activity.hintPanel, "translationY", 0f, -offset);
        msgShrinkUpAnimator.setDuration(400L);
        AnimatorSet animatorSetShrinkHintUp = new AnimatorSet();
        animatorSetShrinkHintUp.playTogether(cursorShrinkUpAnimator, msgShrinkUpAnimator);


        ObjectAnimator pulseShrinkAnimatorX = ObjectAnimator.ofFloat(activity.pulseView, "scaleX", 1f, 0f);
        pulseShrinkAnimatorX.setDuration(200L);
        ObjectAnimator pulseShrinkAnimatorY = ObjectAnimator.ofFloat(activity.pulseView, "scaleY", 1f, 0f);
        pulseShrinkAnimatorY.setDuration(200L);
        ObjectAnimator pulseFadeoutAnimator = ObjectAnimator.ofFloat(activity.pulseView, "alpha", 1f, 0f);
        pulseFadeoutAnimator.setDuration(200L);
        AnimatorSet animatorSetPulseOut = new AnimatorSet();
        animatorSetPulseOut.playTogether(pulseShrinkAnimatorX, pulseShrinkAnimatorY, pulseFadeoutAnimator);

        final float toYOffset = DensityUtil.dpToPx(activity.getResources(), 65f);
        final float toXOffset = DensityUtil.dpToPx(activity.getResources(), 120f);
        // This leg starts at -offset, where the shrink-up stage left the cursor; reordering the
        // stages would make the cursor jump.
        ObjectAnimator animatorCursorMoveUp = ObjectAnimator.ofFloat(activity.cursorView, "translationY", -offset, -toYOffset);
        animatorCursorMoveUp.setDuration(400L);
        ObjectAnimator animatorCursorMoveLeft = ObjectAnimator.ofFloat(activity.cursorView, "translationX", 0f, -toXOffset);
        animatorCursorMoveLeft.setDuration(400L);
        final AnimatorSet animatorSetCursorMove = new AnimatorSet();
        animatorSetCursorMove.setStartDelay(200L);
        animatorSetCursorMove.playTogether(animatorCursorMoveUp, animatorCursorMoveLeft);
        // When this leg ends, the cursor rests over the target, and CursorTapListener fires its
        // tap at that point.
        animatorSetCursorMove.addListener(new CursorTapListener(activity, animatorSetCursorMove));

        final float offsetCursor2 = DensityUtil.dpToPx(activity.getResources(), 200f);
        final float offsetCursor3 = DensityUtil.dpToPx(activity.getResources(), 4f);
        ObjectAnimator animatorCursorMoveUp2 = ObjectAnimator.ofFloat(activity.cursorView, "translationY", -toYOffset, -offsetCursor2);
        animatorCursorMoveUp2.setDuration(400L);
        ObjectAnimator animatorCursorMoveLeft2 = ObjectAnimator.ofFloat(activity.cursorView, "translationX", -toXOffset, offsetCursor3);
        animatorCursorMoveLeft2.setDuration(400L);
        AnimatorSet animatorSetCursorMoveToLabel = new AnimatorSet();
        animatorSetCursorMoveToLabel.playTogether(animatorCursorMoveUp2, animatorCursorMoveLeft2);
        animatorSetCursorMoveToLabel.setStartDelay(600L);

        // The highlight grows from zero scale while fading from full alpha to none, a 200 ms
        // ripple. Its listener makes it visible only while this stage runs.
        ObjectAnimator animatorHighlightScaleX = ObjectAnimator.ofFloat(activity.highlightView, "scaleX", 0f, 1f);
        animatorHighlightScaleX.setDuration(200L);
        ObjectAnimator animatorHighlightScaleY = ObjectAnimator.ofFloat(activity.highlightView, "scaleY", 0f, 1f);
        animatorHighlightScaleY.setDuration(200L);
        ObjectAnimator animatorHighlightFadeout = ObjectAnimator.ofFloat(activity.highlightView, "alpha", 1f, 0f);
        animatorHighlightFadeout.setDuration(200L);
        AnimatorSet animatorSetHighlightTarget = new AnimatorSet();
        animatorSetHighlightTarget.playTogether(animatorHighlightScaleX, animatorHighlightScaleY, animatorHighlightFadeout);
        animatorSetHighlightTarget.addListener(new HighlightVisibilityListener(activity));

        // The arrow slides right while the target and both labels fade out, which clears the guide
        // before GuideReplayListener rebuilds it.
        final float arrowHiddenOffset = DensityUtil.dpToPx(activity.getResources(), 19f);
        ObjectAnimator dietaryFragmentFadeout = ObjectAnimator.ofFloat(activity.targetView, "alpha", 1f, 0f);
        dietaryFragmentFadeout.setDuration(300L);
        ObjectAnimator animatorArrowHideRight = ObjectAnimator.ofFloat(activity.arrowView, "translationX", 0f, arrowHiddenOffset);
        animatorArrowHideRight.setDuration(300L);
        ObjectAnimator animatorLabelFadeout = ObjectAnimator.ofFloat(activity.labelView, "alpha", 1f, 0f);
        animatorLabelFadeout.setDuration(300L);
        ObjectAnimator animatorSubLableFadeout = ObjectAnimator.ofFloat(activity.subLabelView, "alpha", 1f, 0f);
        animatorSubLableFadeout.setDuration(300L);
        AnimatorSet animatorSetDismissView = new AnimatorSet();
        animatorSetDismissView.playTogether(dietaryFragmentFadeout, animatorLabelFadeout, animatorSubLableFadeout,
                        animatorArrowHideRight);

        AnimatorSet animatorSetMain = new AnimatorSet();
        animatorSetMain.playSequentially(animatorSetPulseIn, animatorSetShrinkHintUp, animatorSetPulseOut, animatorSetCursorMove,
                animatorSetCursorMoveToLabel,
                animatorSetHighlightTarget, animatorSetDismissView);
        // When the whole sequence ends, this listener restarts it on freshly inflated views.
        animatorSetMain.addListener(new GuideReplayListener(activity));
        animatorSetMain.start();
    }

    /**
     * Acts only when the ending animator is the cursor-move set it was built with; any other
     * animator is ignored. It sends a down/up pair directly to guideButton's onTouchEvent, at
     * targetView's left and top plus 20 px in targetView's parent coordinates. It then installs a
     * click listener that hides the hint panel and shows the mask and tip.
     */
    static final class CursorTapListener implements Animator.AnimatorListener {
        final PermissionGuideActivity activity;
        final AnimatorSet animatorSet;

        CursorTapListener(PermissionGuideActivity activity, AnimatorSet animatorSet) {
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
                // The listener is set after the synthetic events have been delivered. Each replay
                // inflates a new guideButton, so the listener is installed again on every pass.
                this.activity.guideButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        CursorTapListener.this.activity.hintPanel.setVisibility(View.GONE);
                        CursorTapListener.this.activity.maskView.setVisibility(View.VISIBLE);
                        CursorTapListener.this.activity.tipView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        public void onAnimationRepeat(Animator animator) {
        }

        public void onAnimationCancel(Animator animator) {
        }
    }

    /**
     * Shows the highlight at the start of its stage and hides it with GONE at the end, so it stays
     * hidden between passes.
     */
    static final class HighlightVisibilityListener implements Animator.AnimatorListener {
        final PermissionGuideActivity activity;

        HighlightVisibilityListener(PermissionGuideActivity activity) {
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

    /**
     * Each completed pass schedules a usage-access report 10 s later and, unless the activity is
     * finishing, rebuilds the views and starts the next pass. As a result, every pass adds one
     * more delayed report.
     */
    static final class GuideReplayListener implements Animator.AnimatorListener {
        final PermissionGuideActivity activity;

        GuideReplayListener(PermissionGuideActivity activity) {
            this.activity = activity;
        }

        public void onAnimationStart(Animator animator) {
        }

        public void onAnimationEnd(Animator animator) {
            this.activity.handler.postDelayed(new Runnable() {
                @TargetApi(value=19) public void run() {
                    HashMap<String, String> map = new HashMap<String, String>(1);
                    // The report records usage_access_success as false while AppLockManager still
                    // says usage access is required, and as true otherwise.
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
                // Reached only while the activity is not finishing. After the got-it click, no new
                // pass is built.
                this.activity.initViews();
                PermissionGuideActivity.startGuideAnimation(this.activity);
            }
        }

        public void onAnimationRepeat(Animator animator) {
        }

        public void onAnimationCancel(Animator animator) {
        }
    }
}
