/*
 * Plays a looping guide animation until the user dismisses it. initViews re-inflates the item
 * layout into the container and stores the views in fields. playIntro then chains six animator
 * sets on those views. When a run ends it schedules a delayed statistics event reporting whether
 * usage access is still required. Unless the activity is finishing, it then calls initViews and
 * playIntro again. A click on one view records an event chosen by the intent action and finishes.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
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

/**
 * Usage Access guide activity
 *
 */
public class Permission23GuideActivity extends BaseActivity {

    /**
     * Package-private so the static playIntro can reach them through the activity; initViews
     * reassigns them before each run, so every replay animates the views just found.
     */
    View pulseView;
    View iconView;
    View cardView;
    View bubbleView;
    View hintView;
    View handView;

    View checkView;
    View overlayView;

    private View itemRoot;
    private View itemIcon;
    private View itemLabel;
    private View itemBadge;

    /**
     * Built during construction on the main thread; it carries the first animation start and every
     * delayed statistics report.
     */
    Handler handler = new Handler();

    private LayoutInflater inflater;

    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run even on the early-exit path, or Android throws when the activity
        // is created.
        if (!IntentChecker.isValid(getIntent())) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac);

        inflater = LayoutInflater.from(this);

        container = (FrameLayout) findViewById(R.id.d3);

        initViews();

        // prepare do the animation after view layout.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The decor view's runnable runs once it is attached; posting again to the handler
                // queues playIntro behind messages already pending on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        playIntro(Permission23GuideActivity.this);
                    }
                });
            }
        });
    }

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return false;
    }

    final void initViews() {
        // Clearing first means each replay inflates a fresh item layout with no scale, translation
        // or alpha left from the previous run; attachToRoot true adds it straight to the
        // container.
        container.removeAllViews();
        inflater.inflate(R.layout.da, container, true);

        itemRoot = findViewById(R.id.c_);
        itemRoot.setEnabled(false);

        itemIcon = itemRoot.findViewById(R.id.ui);
        itemIcon.setVisibility(View.VISIBLE);
        itemLabel = itemRoot.findViewById(R.id.ul);

        checkView = itemRoot.findViewById(R.id.tj);
        handView = itemRoot.findViewById(R.id.uk);
        itemBadge = itemRoot.findViewById(R.id.uj);
        overlayView = itemRoot.findViewById(R.id.ti);

        // These are looked up in the whole window rather than inside itemRoot.
        hintView = findViewById(R.id.r0);
        cardView = findViewById(R.id.qx);
        pulseView = findViewById(R.id.qz);
        bubbleView = findViewById(R.id.qy);
        iconView = findViewById(R.id.qw);

        // Read once per initViews; "usage_stats".equals also handles a null action, which falls to
        // the notification event.
        final String action = getIntent().getAction();

        findViewById(R.id.nb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ("usage_stats".equals(action)) {
                    StatisticsFacade.trackEvent("click_usage_access_mask_got_it");
                } else {
                    StatisticsFacade.trackEvent("click_notification_mask");
                }

                finish();
            }
        });
    }

    /**
     * The sets run one after another: 300 + 400 + 200 + (300 delay + 400) + 200 + 300 gives about
     * 2100 ms per run.
     */
    private static void playIntro(final Permission23GuideActivity activity) {
        activity.pulseView.setVisibility(View.VISIBLE);

        final ObjectAnimator pulseX1 = ObjectAnimator.ofFloat(activity.pulseView, "scaleX", 0, 1);
        pulseX1.setDuration(300);
        final ObjectAnimator pulseY1 = ObjectAnimator.ofFloat(activity.pulseView, "scaleY", 0, 1);
        pulseY1.setDuration(300);
        final AnimatorSet set1 = new AnimatorSet();
        set1.playTogether(pulseX1, pulseY1);

        // Distances are given in dp and converted to pixels so the movement scales with screen
        // density.
        float iconMove = DensityUtil.dpToPx(activity.getResources(), 240);
        float cardMove = DensityUtil.dpToPx(activity.getResources(), 160);

        final ObjectAnimator cardMoveUp = ObjectAnimator.ofFloat(activity.cardView,
                "translationY", 0, -1 * cardMove);
        cardMoveUp.setDuration(400);
        final ObjectAnimator iconMoveUp = ObjectAnimator.ofFloat(activity.iconView,
                "translationY", 0, -1 * iconMove);
        iconMoveUp.setDuration(400);
        final AnimatorSet set2 = new AnimatorSet();
        set2.playTogether(cardMoveUp, iconMoveUp);

        final ObjectAnimator pulseX0 = ObjectAnimator.ofFloat(activity.pulseView, "scaleX", 1, 0);
        pulseX0.setDuration(200);
        final ObjectAnimator pulseY0 = ObjectAnimator.ofFloat(activity.pulseView, "scaleY", 1, 0);
        pulseY0.setDuration(200);
        final ObjectAnimator pulseAlpha0 = ObjectAnimator.ofFloat(activity.pulseView,
                "alpha", 1, 0);
        pulseAlpha0.setDuration(200);
        final AnimatorSet set3 = new AnimatorSet();
        set3.playTogether(pulseX0, pulseY0, pulseAlpha0);

        float cardMoveRight = DensityUtil.dpToPx(activity.getResources(), 22);
        float cardMoveUpMore = DensityUtil.dpToPx(activity.getResources(), 200);

        // Starts at -cardMove, where set2 left the card, so it does not jump, then rises a further
        // 40 dp (200 minus 160) while shifting 22 dp right.
        final ObjectAnimator cardMoveUp2 = ObjectAnimator.ofFloat(activity.cardView,
                "translationY", -1 * cardMove, -1 * cardMoveUpMore);
        cardMoveUp2.setDuration(400);
        final ObjectAnimator cardMoveRight1 = ObjectAnimator.ofFloat(activity.cardView,
                "translationX", 0, cardMoveRight);
        cardMoveRight1.setDuration(400);
        final AnimatorSet set4 = new AnimatorSet();
        set4.playTogether(cardMoveUp2, cardMoveRight1);
        // start delay
        set4.setStartDelay(300L);

        // The bubble scales from 0 to 1 while its alpha falls from 1 to 0 within the same 200 ms.
        final ObjectAnimator bubbleX3 = ObjectAnimator.ofFloat(activity.bubbleView, "scaleX", 0, 1);
        bubbleX3.setDuration(200);
        final ObjectAnimator bubbleY3 = ObjectAnimator.ofFloat(activity.bubbleView, "scaleY", 0, 1);
        bubbleY3.setDuration(200);
        final ObjectAnimator bubbleAlpha3 = ObjectAnimator.ofFloat(activity.bubbleView,
                "alpha", 1, 0);
        bubbleAlpha3.setDuration(200);
        final AnimatorSet set5 = new AnimatorSet();
        set5.playTogether(bubbleX3, bubbleY3, bubbleAlpha3);
        // The bubble is visible only while set5 runs and is GONE before and after it.
        set5.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                activity.bubbleView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                activity.bubbleView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        float handMove = DensityUtil.dpToPx(activity.getResources(), 19);
        final ObjectAnimator textAlpha2 = ObjectAnimator.ofFloat(activity.hintView, "alpha", 1, 0);
        textAlpha2.setDuration(300);
        final ObjectAnimator handMoveRight = ObjectAnimator.ofFloat(activity.handView,
                "translationX", 0, handMove);
        handMoveRight.setDuration(300);
        final ObjectAnimator checkAlpha = ObjectAnimator.ofFloat(activity.checkView, "alpha", 1, 0);
        checkAlpha.setDuration(300);
        final ObjectAnimator overlayHide = ObjectAnimator.ofFloat(activity.overlayView,
                "alpha", 1, 0);
        overlayHide.setDuration(300);

        final AnimatorSet set6 = new AnimatorSet();
        // The last step fades the hint, check and overlay and slides the hand 19 dp right, all
        // over the same 300 ms.
        set6.playTogether(textAlpha2, checkAlpha, overlayHide, handMoveRight);

        final AnimatorSet finalSet = new AnimatorSet();
        finalSet.playSequentially(set1, set2, set3, set4, set5, set6);
        finalSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A new report is posted at the end of every run, before the finishing check, so
                // with runs of about 2.1 s several 10-second reports can be pending at once.
                activity.handler.postDelayed(new Runnable() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.KITKAT)
                    public void run() {
                        HashMap<String, String> map = new HashMap<>(1);
                        // Checked 10 seconds after the run ends, so "true" means usage access was
                        // no longer required by then.
                        if (AppLockManager.getInstance().isUsageAccessRequired()) {
                            map.put("usage_access_success", "false");
                        } else {
                            map.put("usage_access_success", "true");
                        }

                        StatisticsFacade.trackEvent("usage_access_on", map);
                    }
                }, 10000L);

                if (activity.isFinishing()) {
                    return;
                }
                // rebuild the views and replay the animation
                activity.initViews();
                // Started from the end listener, so each run begins after the previous one ends
                // instead of nesting calls. The loop stops once the activity is finishing.
                playIntro(activity);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        // Each call builds new animators bound to the views from the latest initViews before
        // starting.
        finalSet.start();
    }

}
