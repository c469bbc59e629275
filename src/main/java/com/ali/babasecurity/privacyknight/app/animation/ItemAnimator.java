/*
 * Drives removals and additions with ViewCompat property animations on the row view, each with a
 * linear interpolator and a listener that reports start and finish back to the animator. Any
 * running animation on the view is cancelled before a new one starts. A finished or cancelled
 * removal resets the view's properties, and a cancelled addition does too, so a recycled holder
 * starts from defaults.
 */
package com.ali.babasecurity.privacyknight.app.animation;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Removed rows slide right by the root view's width; added rows slide back to translation 0.
 * Moves and changes are DefaultItemAnimator's.
 */
public final class ItemAnimator extends DefaultItemAnimator {
    private final Interpolator interpolator = new LinearInterpolator();

    @Override public final boolean animateRemove(final RecyclerView.ViewHolder holder) {
        // Cancelling first stops a running slide, so two animations never drive the same view at
        // once.
        ViewCompat.animate(holder.itemView).cancel();
        ViewCompat.animate(holder.itemView)
            .translationX(holder.itemView.getRootView().getWidth())
            .setDuration(getRemoveDuration())
            .setInterpolator(interpolator)
            .setListener(new RemoveListener(holder))
            .start();
        // Under the RecyclerView contract, false means no later runPendingAnimations call is
        // requested; the animation has already started.
        return false;
    }

    private void prepareRemove(RecyclerView.ViewHolder holder) {
        ViewCompat.setTranslationX(holder.itemView, holder.itemView.getRootView().getWidth());
    }

    @Override public final boolean animateAdd(final RecyclerView.ViewHolder holder) {
        ViewCompat.animate(holder.itemView).cancel();
        // Places the row one root-view width to the right so the add animation slides it in from
        // off screen.
        prepareRemove(holder);
        ViewCompat.animate(holder.itemView)
            .translationX(0)
            .setDuration(getAddDuration())
            .setInterpolator(interpolator)
            .setListener(new AddListener(holder))
            .start();
        return false;
    }

    private final class RemoveListener implements ViewPropertyAnimatorListener {
        private final RecyclerView.ViewHolder holder;

        RemoveListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override public void onAnimationStart(View view) {
            dispatchRemoveStarting(holder);
        }

        @Override public void onAnimationEnd(View view) {
            // Clears the listener so later animations on this reused view do not call back for
            // this holder.
            ViewCompat.animate(view).setListener(null);
            // Moves the view back from its off-screen translation before the holder is reported
            // finished and can be reused.
            ViewResetUtils.resetView(view);
            dispatchRemoveFinished(holder);
        }

        @Override public void onAnimationCancel(View view) {
            // Only resets the view; no finish is dispatched from this path.
            ViewResetUtils.resetView(view);
        }
    }

    private final class AddListener implements ViewPropertyAnimatorListener {
        private final RecyclerView.ViewHolder holder;

        AddListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override public void onAnimationStart(View view) {
            dispatchAddStarting(holder);
        }

        /**
         * No reset is needed here, since the animation already ends at translation 0.
         */
        @Override public void onAnimationEnd(View view) {
            ViewCompat.animate(view).setListener(null);
            dispatchAddFinished(holder);
        }

        @Override public void onAnimationCancel(View view) {
            ViewResetUtils.resetView(view);
        }
    }
}
