/*
 * Plays a demo of a four-digit PIN being typed: a lock icon moves across four dot images, each dot
 * flashes while the icon is on it, and a text view gains one star per dot. runDotAnimation builds
 * a nested AnimatorSet and keeps it in animatorSet, so LockSetupFragment can cancel it. When the
 * set ends, it posts runDotAnimation to run again 500 ms later, and dotIndex limits these replays.
 * setShown only toggles the root's visibility.
 */
package com.ali.babasecurity.privacyknight.app.codecreater;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * 描述:PIN 输入演示动画
 */
public final class PinDotsView {
    /**
     * The layout the demo lives in. It is also used to post the delayed replay.
     */
    View      root;
    ImageView lockIcon;
    TextView  passwordText;
    /**
     * Four dots, one per PIN digit, filled by the constructor from fixed ids.
     */
    ImageView[] dots      = new ImageView[4];
    /**
     * At 0, runDotAnimation plays. Above 0, the next call only resets it to 0.
     */
    int         dotIndex  = 0;
    
    /**
     * The outermost set of the current run; it is null until runDotAnimation first plays.
     */
    AnimatorSet animatorSet;

    public PinDotsView(View root) {
        this.root = root;
        lockIcon = (ImageView) root.findViewById(R.id.qn);
        // An empty click listener makes the root clickable, so taps on the demo are consumed
        // instead of reaching views beneath it.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
            }
        });
        passwordText = (TextView) root.findViewById(R.id.qi);
        dots[0] = (ImageView) root.findViewById(R.id.qj);
        dots[1] = (ImageView) root.findViewById(R.id.qk);
        dots[2] = (ImageView) root.findViewById(R.id.ql);
        dots[3] = (ImageView) root.findViewById(R.id.qm);
    }

    public final void runDotAnimation() {
        // Trace from 0: the first call plays. Its end posts a replay that plays again and then
        // raises dotIndex to 1. The next end posts a call that finds 1, resets it to 0 and
        // returns, after which it is raised to 1 again. So the demo plays twice and stops with
        // dotIndex at 1, and the next outside call only resets it.
        if (dotIndex > 0) {
            dotIndex = 0;
            return;
        }
        
        // Clears the stars from the previous run, so each run builds up to four again.
        passwordText.setText("");

        // Each dot animator is only a timed step; its start and end listeners do the work, and the
        // int values go unused.
        ValueAnimator dotAnim1 = ValueAnimator.ofInt(0, 1).setDuration(80);
        // The listener's start shows dot 0 and sets icon level 2. Its end hides the dot, sets level 1
        // and appends one star.
        dotAnim1.addListener(new Animator.AnimatorListener() {

            public final void onAnimationRepeat(Animator animation) {
            }

            @Override
            public final void onAnimationStart(Animator animation) {
                PinDotsView.this.dots[0].setVisibility(View.VISIBLE);
                PinDotsView.this.lockIcon.setImageLevel(2);
            }

            @Override
            public final void onAnimationEnd(Animator animation) {
                PinDotsView.this.dots[0].setVisibility(View.INVISIBLE);
                PinDotsView.this.lockIcon.setImageLevel(1);

                PinDotsView.this.passwordText.append("*");
            }

            @Override
            public final void onAnimationCancel(Animator animation) {
            }
        });

        // The next three steps repeat the first for dots 1, 2 and 3.
        ValueAnimator dotAnim2 = ValueAnimator.ofInt(0, 1).setDuration(80);
        dotAnim2.addListener(new Animator.AnimatorListener() {

            public final void onAnimationRepeat(Animator animation) {
            }

            @Override
            public final void onAnimationStart(Animator animation) {
                PinDotsView.this.dots[1].setVisibility(View.VISIBLE);
                PinDotsView.this.lockIcon.setImageLevel(2);
            }

            @Override
            public final void onAnimationEnd(Animator animation) {
                PinDotsView.this.dots[1].setVisibility(View.INVISIBLE);
                PinDotsView.this.lockIcon.setImageLevel(1);

                PinDotsView.this.passwordText.append("*");
            }

            @Override
            public final void onAnimationCancel(Animator animation) {
            }
        });

        ValueAnimator dotAnim3 = ValueAnimator.ofInt(0, 1).setDuration(80);
        dotAnim3.addListener(new Animator.AnimatorListener() {

            public final void onAnimationRepeat(Animator animation) {
            }

            @Override
            public final void onAnimationStart(Animator animation) {
                PinDotsView.this.dots[2].setVisibility(View.VISIBLE);
                PinDotsView.this.lockIcon.setImageLevel(2);
            }

            @Override
            public final void onAnimationEnd(Animator animation) {
                PinDotsView.this.dots[2].setVisibility(View.INVISIBLE);
                PinDotsView.this.lockIcon.setImageLevel(1);

                PinDotsView.this.passwordText.append("*");
            }

            @Override
            public final void onAnimationCancel(Animator animation) {
            }
        });

        ValueAnimator dotAnim4 = ValueAnimator.ofInt(0, 1).setDuration(80);
        dotAnim4.addListener(new Animator.AnimatorListener() {

            public final void onAnimationRepeat(Animator animation) {
            }

            @Override
            public final void onAnimationStart(Animator animation) {
                PinDotsView.this.dots[3].setVisibility(View.VISIBLE);
                PinDotsView.this.lockIcon.setImageLevel(2);
            }

            @Override
            public final void onAnimationEnd(Animator animation) {
                PinDotsView.this.dots[3].setVisibility(View.INVISIBLE);
                PinDotsView.this.lockIcon.setImageLevel(1);

                PinDotsView.this.passwordText.append("*");
            }

            @Override
            public final void onAnimationCancel(Animator animation) {
            }
        });

        // firstMoving has a duration of 0, so the icon jumps to the centre of the first dot. With
        // 40x40 dots it jumps to (20, 20).
        ObjectAnimator firstX      = ObjectAnimator.ofFloat(lockIcon, "translationX"
                , 0.5f * dots[0].getWidth());
        ObjectAnimator firstY      = ObjectAnimator.ofFloat(lockIcon, "translationY"
                , 0.5f * dots[0].getHeight());
        AnimatorSet    firstMoving = new AnimatorSet();
        firstMoving.playTogether(firstX, firstY);
        firstMoving.setDuration(0);

        // X targets of 1.5 and 2.5 dot widths move the icon to the second and third dots. The
        // fourth move goes back to 0.5 widths and one dot width down. With 40 px dots: x 60, then
        // 100, then (20, 40).
        ObjectAnimator secondX       = ObjectAnimator.ofFloat(lockIcon, "translationX"
                , 1.5f * dots[0].getWidth());
        ObjectAnimator thirdX        = ObjectAnimator.ofFloat(lockIcon, "translationX"
                , 2.5f * dots[0].getWidth());
        ObjectAnimator fourthX       = ObjectAnimator.ofFloat(lockIcon, "translationX"
                , 0.5f * dots[0].getWidth());
        ObjectAnimator fourthY       = ObjectAnimator.ofFloat(lockIcon, "translationY"
                , 1f * dots[0].getWidth());
        AnimatorSet    subsequentMoving = new AnimatorSet();
        AnimatorSet    fourthMoving  = new AnimatorSet();
        fourthMoving.playTogether(fourthX, fourthY);
        // The seven steps alternate flash and move, so each star is appended before the icon
        // leaves its dot.
        subsequentMoving.playSequentially(dotAnim1, secondX, dotAnim2, thirdX
                , dotAnim3, fourthMoving, dotAnim4);
        // setDuration on an AnimatorSet applies to every child, so each step, the 80 ms dot
        // animators included, runs for 300 ms. A whole run takes about 2.1 s.
        subsequentMoving.setDuration(300);

        animatorSet = new AnimatorSet();
        // firstMoving runs before the rest so that each run starts with the icon over the first
        // dot.
        animatorSet.playSequentially(firstMoving, subsequentMoving);
        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public final void onAnimationRepeat(Animator animation) {
            }

            @Override
            public final void onAnimationStart(Animator animation) {
            }

            @Override
            public final void onAnimationEnd(Animator animation) {
                // restart the dot animation after a delay
                // Replays the whole set 500 ms after it ends. dotIndex limits how often this
                // repeats.
                PinDotsView.this.root.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PinDotsView.this.runDotAnimation();
                        PinDotsView.this.dotIndex++;
                    }
                }, 500);
            }

            @Override
            public final void onAnimationCancel(Animator animation) {
            }
        });
        animatorSet.start();
    }

    public final void setShown(boolean shown) {
        // INVISIBLE keeps the root's space in the layout while it is hidden.
        root.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    }
}
