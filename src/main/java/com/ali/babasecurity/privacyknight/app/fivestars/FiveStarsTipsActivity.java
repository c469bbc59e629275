/*
 * Shows the guide overlay that goes with the app-store jump. Type 5 gives a transparent screen
 * that opens the store, then after one second relaunches this activity as type 6, but only while
 * the show_gp_cover preference is true. Type 6 plays an entry animation on the cover view, then a
 * handler chain lights five points at 200 ms intervals and finally reveals three tip layouts.
 * Tapping the third tip turns the cover off for the future, and tapping the overlay stops the
 * chain. Either tap finishes the screen.
 */
package com.ali.babasecurity.privacyknight.app.fivestars;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.BaseActivity;
import com.ali.babasecurity.privacyknight.util.AppStoreUtils;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.util.IntentChecker;

public class FiveStarsTipsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so the step survives across instances. It returns to 0 when the chain passes
     * step 5 or when the overlay is tapped.
     */
    public static int animStep = 0;
    private View overLayView;
    private Handler mAnimHandler;
    /**
     * Any type other than 5 and 6 only shows the layout and waits for the overlay tap.
     */
    private int guideTipsType = STEP_TOAST;

    private static final int STEP_TOAST = 1;
    // if show gp cover
    private static final int FIRST_GP_COVER = 6;

    @Override
    protected final boolean shouldCheckLock(Intent newIntent) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (!IntentChecker.isValid(intent)) {
            // super.onCreate must run even on this early exit, or Android throws
            // SuperNotCalledException.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        guideTipsType = intent.getIntExtra("for_guide_tips", STEP_TOAST);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c0);

        overLayView = findViewById(R.id.cx);
        overLayView.setOnClickListener(this);
        final View tip_layout_one = findViewById(R.id.kv);
        final View tip_layout_two = findViewById(R.id.ku);
        final View tip_layout_three = findViewById(R.id.kw);
        final ImageView ivTipsPoint1 = (ImageView) findViewById(R.id.kp);
        final ImageView ivTipsPoint2 = (ImageView) findViewById(R.id.kq);
        final ImageView ivTipsPoint3 = (ImageView) findViewById(R.id.kr);
        final ImageView ivTipsPoint4 = (ImageView) findViewById(R.id.ks);
        final ImageView ivTipsPoint5 = (ImageView) findViewById(R.id.kt);

        // The no-argument Handler binds to the looper of the thread running onCreate, which is the
        // main thread, so the step code can touch views.
        mAnimHandler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                // Each what-1 message runs one step and schedules the next. Steps 0 to 4 raise one
                // point's drawable to level 2, and step 5 shows the tips. Traced from the
                // animation's end, seven messages arrive at 200, 400 through 1400 ms, and the
                // seventh hits default and stops.
                if (msg.what == 1) {
                    switch (animStep) {
                        case 0:
                            ivTipsPoint1.getDrawable().setLevel(2);
                            break;
                        case 1:
                            ivTipsPoint2.getDrawable().setLevel(2);
                            break;
                        case 2:
                            ivTipsPoint3.getDrawable().setLevel(2);
                            break;
                        case 3:
                            ivTipsPoint4.getDrawable().setLevel(2);
                            break;
                        case 4:
                            ivTipsPoint5.getDrawable().setLevel(2);
                            break;
                        case 5:
                            tip_layout_one.setVisibility(View.VISIBLE);
                            tip_layout_two.setVisibility(View.VISIBLE);
                            tip_layout_three.setVisibility(View.VISIBLE);
                            break;
                        default:
                            // Returning here sends no further message, which ends the chain.
                            animStep = 0;
                            return;
                    }
                    animStep++;
                    this.sendEmptyMessageDelayed(1, 200);
                }

                super.handleMessage(msg);
            }
        };

        // The animation is loaded for every type, but only the type 6 branch uses it.
        Animation am = AnimationUtils.loadAnimation(this, R.anim.am);

        if (guideTipsType == 5) {
            overLayView.setBackgroundColor(Color.TRANSPARENT);
            AppStoreUtils.openAppStore(this);
            // The runnable is posted on the same handler, so onDestroy's
            // removeCallbacksAndMessages cancels it if the activity is destroyed within the
            // second.
            mAnimHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (PrefsUtils.getBoolean("pref.show_gp_cover", true)) {
                        Intent intent = new Intent(FiveStarsTipsActivity.this, FiveStarsTipsActivity.class);
                        intent.putExtra("for_guide_tips", FIRST_GP_COVER);
                        startActivity(intent);
                    }
                    finish();
                }
            }, 1000);
        } else if (guideTipsType == FIRST_GP_COVER) {
            View gpCoverView = findViewById(R.id.ko);
            gpCoverView.setVisibility(View.VISIBLE);
            gpCoverView.startAnimation(am);
            am.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public final void onAnimationStart(Animation animation) {

                }

                @Override
                public final void onAnimationEnd(Animation animation) {
                    // onClick clears mAnimHandler, so an overlay tap during the animation prevents
                    // the chain from starting.
                    if (null != mAnimHandler) {
                        mAnimHandler.sendEmptyMessageDelayed(1, 200);
                    }
                }

                @Override
                public final void onAnimationRepeat(Animation animation) {

                }
            });
            tip_layout_three.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    StatisticsFacade.trackEvent("click_gp_ok_btn");
                    // With this set to false, the type 5 runnable no longer relaunches the cover.
                    PrefsUtils.putBoolean("pref.show_gp_cover", false);
                    PrefsUtils.commitPending();
                    finish();
                }
            });
            StatisticsFacade.trackEvent("display_gp_mask");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // After the first overlay tap mAnimHandler is null, so further taps do nothing.
        if (overLayView != null && mAnimHandler != null) {
            if (id == overLayView.getId()) {
                mAnimHandler.removeMessages(1);
                animStep = 0;
                mAnimHandler = null;
                StatisticsFacade.trackEvent("click_gp_ok_btn");
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pending step messages and the delayed runnable are dropped. animStep keeps its value, so
        // a later instance continues from that step.
        super.onDestroy();
        if (mAnimHandler != null) {
            mAnimHandler.removeCallbacksAndMessages(null);
        }
    }
}
