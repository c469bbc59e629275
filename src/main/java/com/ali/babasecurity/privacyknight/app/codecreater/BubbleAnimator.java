/*
 * Plays a step-by-step reveal on a four-dot layout: a bubble view slides from dot to dot while
 * each dot, label and hint is shown in turn. The constructor looks up every view once.
 * toggleAnimation builds a fresh chain of property animators sized from the first dot and starts
 * it. When the chain ends, the chain schedules a call back into toggleAnimation 500 ms later. The
 * cycle field is shared between toggleAnimation and that delayed callback, and it decides whether
 * a call hides everything and starts a run or only resets the count.
 */
package com.ali.babasecurity.privacyknight.app.codecreater;

import android.view.View;
import android.widget.ImageView;

import com.ali.babasecurity.privacyknight.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public final class BubbleAnimator {
    View rootView;
    View bubble;
    /**
     * These are revealed in index order, one at each bubble stop, and only dots[0]'s width and
     * height are used to set every translation target.
     */
    ImageView dots[] = new ImageView[4];
    View label1;
    View hint1;
    View label2;
    View hint2;
    View label3;
    View hint3;

    /**
     * Holds the top-level set of the latest run, and each run that starts replaces it with a new
     * set.
     */
    AnimatorSet animatorSet;

    public BubbleAnimator(View rootView) {
        this.rootView = rootView;

        bubble = this.rootView.findViewById(R.id.qv);
        // Registering a listener, even an empty one, makes the root clickable, so the root handles
        // taps on it instead of letting them pass on.
        this.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
            }
        });
        dots[0] = (ImageView) this.rootView.findViewById(R.id.qj);
        dots[1] = (ImageView) this.rootView.findViewById(R.id.qk);
        dots[2] = (ImageView) this.rootView.findViewById(R.id.ql);
        dots[3] = (ImageView) this.rootView.findViewById(R.id.qm);

        label1 = this.rootView.findViewById(R.id.qp);
        hint1 = this.rootView.findViewById(R.id.qr);

        label2 = this.rootView.findViewById(R.id.qq);
        hint2 = this.rootView.findViewById(R.id.qs);

        label3 = this.rootView.findViewById(R.id.qt);
        hint3 = this.rootView.findViewById(R.id.qu);
    }

    /**
     * Zero means the next call hides every view and starts a run, and above zero means the next
     * call only resets the count to zero; the delayed callback below increments it after each run.
     */
    int cycle = 0;
    public final void toggleAnimation() {
        // A positive count is cleared and nothing is animated or hidden.
        if (cycle > 0) {
            cycle = 0;
            return;
        } else if (cycle == 0) {
            // Hiding comes first because the later steps only ever set views to VISIBLE, so each
            // run starts from a blank state.
            bubble.setVisibility(View.INVISIBLE);
            for (ImageView dot : dots) {
                dot.setVisibility(View.INVISIBLE);
            }
            label1.setVisibility(View.INVISIBLE);
            hint1.setVisibility(View.INVISIBLE);
            label2.setVisibility(View.INVISIBLE);
            hint2.setVisibility(View.INVISIBLE);
            label3.setVisibility(View.INVISIBLE);
            hint3.setVisibility(View.INVISIBLE);
        }

        // Single-value ofFloat animates from the property's current value to this target. With a
        // 40 px dot, m1 and m2 move the bubble to (20, 20). If the dots are not laid out yet,
        // their size is 0 and every target is 0.
        ObjectAnimator m1 = ObjectAnimator.ofFloat(bubble, "translationX", new float[]{dots[0].getWidth() * 0.5f});
        ObjectAnimator m2 = ObjectAnimator.ofFloat(bubble, "translationY", new float[]{dots[0].getHeight() * 0.5f});
        m2.addListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationRepeat(Animator animation) {}

            @Override
            public final void onAnimationEnd(Animator animation) {
                dots[0].setVisibility(View.VISIBLE);
            }

            @Override
            public final void onAnimationStart(Animator animation) {}

            @Override
            public final void onAnimationCancel(Animator animation) {}
        });

        // h1 moves x one dot width further, to 60 in the same example. label1 appears at its
        // start, and dots[1] and hint1 appear at its end.
        ObjectAnimator h1 = ObjectAnimator.ofFloat(bubble, "translationX", new float[]{dots[0].getWidth() * 1.5f});
        h1.addListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationRepeat(Animator animation) {}

            @Override
            public final void onAnimationEnd(Animator animation) {
                dots[1].setVisibility(View.VISIBLE);
                hint1.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onAnimationStart(Animator animation) {
                label1.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onAnimationCancel(Animator animation) {}
        });

        // v2 and v3 each step y down by one dot height, to 60 and then 100 for a 40 px dot; each
        // shows its label on start and its dot and hint on end.
        ObjectAnimator v2 = ObjectAnimator.ofFloat(bubble, "translationY", new float[]{dots[0].getHeight() * 1.5f});
        v2.addListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationRepeat(Animator animation) {}

            @Override
            public final void onAnimationEnd(Animator animation) {
                dots[2].setVisibility(View.VISIBLE);
                hint2.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onAnimationStart(Animator animation) {
                label2.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onAnimationCancel(Animator animation) {}
        });

        ObjectAnimator v3 = ObjectAnimator.ofFloat(bubble, "translationY", new float[]{dots[0].getHeight() * 2.5f});
        v3.addListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationRepeat(Animator animation) {}

            @Override
            public final void onAnimationEnd(Animator animation) {
                dots[3].setVisibility(View.VISIBLE);
                hint3.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onAnimationStart(Animator animation) {
                label3.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onAnimationCancel(Animator animation) {}
        });

        // a1 places the bubble on the first stop in 200 ms while the reset still keeps it hidden.
        // a2 walks the other three stops, and each child gets 300 ms because the set's duration is
        // applied to its children.
        AnimatorSet a1 = new AnimatorSet();
        AnimatorSet a2 = new AnimatorSet();
        a1.playTogether(m1, m2);
        a1.setDuration(200L);

        a2.addListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationRepeat(Animator animation) {}

            @Override
            public final void onAnimationEnd(Animator animator) {
                // The 500 ms pause keeps the finished state on screen before the restart logic
                // below runs.
                rootView.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        if (cycle == 0) {
                            bubble.setVisibility(View.INVISIBLE);
                            for (ImageView dot : dots) {
                                dot.setVisibility(View.INVISIBLE);
                            }
                            label1.setVisibility(View.INVISIBLE);
                            hint1.setVisibility(View.INVISIBLE);
                            label2.setVisibility(View.INVISIBLE);
                            hint2.setVisibility(View.INVISIBLE);
                            label3.setVisibility(View.INVISIBLE);
                            hint3.setVisibility(View.INVISIBLE);
                        }
                        // The call must come before the increment. From 0 it starts a new run and
                        // the count becomes 1. On the next pass it finds 1, resets to 0 and
                        // returns, and the increment leaves 1. So each time a2's end runs, one
                        // external start plays the sequence twice, and the next external call only
                        // clears the count.
                        toggleAnimation();
                        cycle++;
                    }
                }, 500);
            }
            @Override
            public final void onAnimationStart(Animator animation) {
                // The bubble becomes visible only when a2 starts, after a1 has already moved it
                // onto the first stop.
                bubble.setVisibility(View.VISIBLE);
            }
            @Override
            public final void onAnimationCancel(Animator animation) {}
        });
        a2.playSequentially(h1, v2, v3);
        a2.setDuration(300L);

        animatorSet = new AnimatorSet();
        // a2 starts only after a1 ends, so dots[0] is already showing when the bubble appears.
        animatorSet.playSequentially(a1, a2);
        animatorSet.start();
    }

    public final void setRootVisible(boolean visible) {
        // INVISIBLE keeps the root's layout space, and running animators are not stopped by this.
        rootView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
