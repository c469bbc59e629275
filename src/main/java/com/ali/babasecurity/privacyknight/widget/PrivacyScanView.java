/*
 * Runs the scan screen: start spins the icon one turn at a time, and the end of each turn decides
 * whether to spin again or to end. After setStage marks the scan as finishing, the next turn end
 * puts the animation view into its finish sequence. When that view reports done, the pulse image
 * scales up, may swap to a stage image, and the status text is revealed. The nested listeners and
 * runnables keep a reference to this view and read or change its fields directly, so finishing,
 * restarting and stage are the state that steers them.
 */
package com.ali.babasecurity.privacyknight.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;

/**
 * Hosts the rotating icon, the scan animation, the pulse image and the text. Its fields are read
 * directly by its nested listeners and runnables.
 */
public class PrivacyScanView extends RelativeLayout {

    public ImageView iconView;
    public PrivacyScanAnimationView animationView;
    public TextView messageView;
    /**
     * Set by setStage and cleared by start; read at every turn end.
     */
    public boolean finishing = false;
    /**
     * Result stage from setStage: values above 1 and above 2 each add a pulse image swap.
     */
    public int stage = 0;
    public Context context;
    ImageView pulseView;
    TextView statusView;
    Animation.AnimationListener animationListener;
    /**
     * Checked before finishing at each turn end; when true, the animation view goes to state 0
     * instead of 3. start clears it.
     */
    boolean restarting = false;
    /**
     * Turn length in ms, replaced in the constructor by the integer resource.
     */
    int rotateDuration = 1000;
    private View contentView;

    public PrivacyScanView(Context context) {
        this(context, null);
    }

    public PrivacyScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrivacyScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Inflates with attach set to true, so the lookups below search this view's own children.
        contentView = LayoutInflater.from(context).inflate(R.layout.e9, this, true);
        iconView = (ImageView) contentView.findViewById(R.id.vh);
        animationView = (PrivacyScanAnimationView) contentView.findViewById(R.id.m9);
        pulseView = (ImageView) contentView.findViewById(R.id.m_);
        statusView = (TextView) contentView.findViewById(R.id.vi);
        messageView = (TextView) contentView.findViewById(R.id.vj);
        rotateDuration = context.getResources().getInteger(R.integer.f);
    }

    /**
     * Receives onAnimationEnd only when the pulse scale animation in PulseScaleListener ends. Null
     * is allowed.
     */
    public void setAnimationListener(Animation.AnimationListener listener) {
        animationListener = listener;
    }

    /**
     * Starts the scan: the icon turns (IconRotationListener chains each next turn) and the
     * animation view reports its finished ring to ScanFinishedListener.
     */
    public void start() {
        finishing = false;
        restarting = false;
        // A fresh listener for each start, since the animation view drops its listener after
        // calling it once.
        animationView.setScanAnimationListener(new ScanFinishedListener(this));
        // Constant 1 is Animation.RELATIVE_TO_SELF, so each turn pivots on the icon's centre.
        Animation animation = new RotateAnimation(0.0f, 359.0f, 1, 0.5f, 1, 0.5f);
        animation.setDuration((long) rotateDuration);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new IconRotationListener(this));
        iconView.startAnimation(animation);
    }

    /**
     * Ends the scan with the given result stage (0 to 3): the current turn finishes, the
     * animation view plays its finish sequence and the pulse image follows the stage.
     */
    public void setStage(int stage) {
        this.stage = stage;
        // Only raises the flag; nothing changes until the current turn ends and
        // IconRotationListener reads it.
        finishing = true;
    }

    /**
     * Chains the icon's turns and, when a turn ends, either starts another or switches the
     * animation view's state.
     */
    public static final class IconRotationListener implements Animation.AnimationListener {
        final PrivacyScanView scanView;

        public IconRotationListener(PrivacyScanView scanView) {
            this.scanView = scanView;
        }

        @Override
        public final void onAnimationStart(Animation arg0) {
        }

        @Override
        public final void onAnimationEnd(Animation arg0) {
            Animation fadeout;
            // restarting is checked first, so it wins over finishing.
            if (this.scanView.restarting) {
                // Both ending branches give the icon the animation loaded from R.anim.r, which
                // carries no listener, so this method is not called again.
                fadeout = AnimationUtils.loadAnimation(this.scanView.context, R.anim.r);
                fadeout.setInterpolator(new LinearInterpolator());
                this.scanView.iconView.setAnimation(fadeout);
                PrivacyScanAnimationView privacyScanAnimationView = this.scanView.animationView;
                try {
                    privacyScanAnimationView.state = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (this.scanView.finishing) {
                fadeout = AnimationUtils.loadAnimation(this.scanView.context, R.anim.r);
                fadeout.setInterpolator(new LinearInterpolator());
                this.scanView.iconView.setAnimation(fadeout);
                this.scanView.animationView.state = 3;
            } else {
                // Still scanning: a new one-turn rotation that reuses this listener, so its end
                // runs this method again.
                Animation animation = new RotateAnimation(0.0f, 359.0f, 1, 0.5f, 1, 0.5f);
                animation.setDuration((long) this.scanView.rotateDuration);
                animation.setInterpolator(new LinearInterpolator());
                animation.setAnimationListener(this);
                this.scanView.iconView.setAnimation(animation);
            }
        }

        @Override
        public final void onAnimationRepeat(Animation arg0) {
        }
    }

    public static final class ScanFinishedListener implements PrivacyScanAnimationView.ScanAnimationListener {
        final PrivacyScanView scanView;

        public ScanFinishedListener(PrivacyScanView scanView) {
            this.scanView = scanView;
        }

        @Override
        public final void onScanFinished() {
            // The pulse image grows from 0 to full size about its centre over 500 ms;
            // PulseScaleListener makes it visible when the growth starts.
            ScaleAnimation mScaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 1, 0.5f, 1, 0.5f);
            mScaleAnimation.setDuration(500L);
            mScaleAnimation.setAnimationListener(new PulseScaleListener(this.scanView));
            // Stage 2 swaps the pulse image once at 166 ms, and stage 3 swaps again at 332 ms to
            // its own image, both within the 500 ms scale. Stages 0 and 1 keep the image the
            // layout gives.
            if (this.scanView.stage > 1) {
                this.scanView.pulseView.postDelayed(new StageTwoPulseSwap(this.scanView), 166);
            }
            if (this.scanView.stage > 2) {
                this.scanView.pulseView.postDelayed(new StageThreePulseSwap(this.scanView), 332);
            }
            // The status text gets the animation from R.anim.q, and StatusRevealListener makes it
            // visible when that animation starts.
            Animation mAlphaAnimation = AnimationUtils.loadAnimation(this.scanView.context, R.anim.q);
            mAlphaAnimation.setAnimationListener(new StatusRevealListener(this.scanView));
            this.scanView.statusView.setAnimation(mAlphaAnimation);
            this.scanView.pulseView.setAnimation(mScaleAnimation);
        }
    }

    static final class PulseScaleListener implements Animation.AnimationListener {
        final PrivacyScanView scanView;

        PulseScaleListener(PrivacyScanView scanView) {
            this.scanView = scanView;
        }

        @Override
        public final void onAnimationStart(Animation animation) {
            // Shown only as the scale begins from size 0, so it appears growing.
            this.scanView.pulseView.setVisibility(View.VISIBLE);
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // Forwards the end of the pulse scale to the listener passed to setAnimationListener,
            // if one is set.
            if (this.scanView.animationListener != null) {
                this.scanView.animationListener.onAnimationEnd(animation);
            }
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }
    }

    static final class StageTwoPulseSwap implements Runnable {
        final PrivacyScanView scanView;

        StageTwoPulseSwap(PrivacyScanView scanView) {
            this.scanView = scanView;
        }

        @Override
        public final void run() {
            // Runs 166 ms after the finish report, and only when stage is above 1.
            this.scanView.pulseView.setImageResource(R.mipmap.o);
        }
    }

    static final class StageThreePulseSwap implements Runnable {
        final PrivacyScanView scanView;

        StageThreePulseSwap(PrivacyScanView scanView) {
            this.scanView = scanView;
        }

        /**
         * Swaps in the stage-3 pulse image, replacing the one from StageTwoPulseSwap.
         */
        @Override
        public final void run() {
            this.scanView.pulseView.setImageResource(R.mipmap.p);
        }
    }

    static final class StatusRevealListener implements Animation.AnimationListener {
        final PrivacyScanView scanView;

        StatusRevealListener(PrivacyScanView scanView) {
            this.scanView = scanView;
        }

        @Override
        public final void onAnimationStart(Animation animation) {
            // The status text becomes visible only when its animation starts.
            this.scanView.statusView.setVisibility(View.VISIBLE);
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }
    }
}
