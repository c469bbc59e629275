package com.ali.babasecurity.privacyknight.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;

/**
 * Hosts the rotating icon, the scan animation, the pulse image and the text. Its fields are read
 * directly by the PrivacyScanView$N listeners.
 */
public class PrivacyScanView extends RelativeLayout {

    public ImageView iconView;
    public PrivacyScanAnimationView animationView;
    public TextView messageView;
    public boolean finishing = false;
    public int stage = 0;
    public Context context;
    ImageView pulseView;
    TextView statusView;
    Animation.AnimationListener animationListener;
    boolean restarting = false;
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
        // With attachToRoot true, inflate returns this view, so the lookups below search its own
        // children.
        contentView = LayoutInflater.from(context).inflate(R.layout.e9, this, true);
        iconView = (ImageView) contentView.findViewById(R.id.vh);
        animationView = (PrivacyScanAnimationView) contentView.findViewById(R.id.m9);
        pulseView = (ImageView) contentView.findViewById(R.id.m_);
        statusView = (TextView) contentView.findViewById(R.id.vi);
        messageView = (TextView) contentView.findViewById(R.id.vj);
        // This resource value replaces the 1000 ms default used for each rotation.
        rotateDuration = context.getResources().getInteger(R.integer.f);
    }

    /**
     * Receives onAnimationEnd only when the pulse scale animation in PrivacyScanView$3 ends. Null
     * is allowed.
     */
    public void setAnimationListener(Animation.AnimationListener listener) {
        animationListener = listener;
    }

    /**
     * Starts the scan: the icon turns (PrivacyScanView$1 chains each next turn) and the animation
     * view reports its finished ring to PrivacyScanView$2.
     */
    public void start() {
        finishing = false;
        restarting = false;
        animationView.setScanAnimationListener(new PrivacyScanView$2(this));
        Animation animation = new RotateAnimation(0.0f, 359.0f, 1, 0.5f, 1, 0.5f);
        animation.setDuration((long) rotateDuration);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new PrivacyScanView$1(this));
        iconView.startAnimation(animation);
    }

    /**
     * Ends the scan with the given result stage (0 to 3): the current turn finishes, the
     * animation view plays its finish sequence and the pulse image follows the stage.
     */
    public void setStage(int stage) {
        this.stage = stage;
        finishing = true;
    }
}
