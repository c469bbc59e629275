package com.ali.babasecurity.privacyknight.app.animation;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;

import com.pnf.dex2jar0;

/**
 * Removed rows slide right by the root view's width; added rows slide back to translation 0.
 */
public final class ItemAnimator extends BaseItemAnimator {
    @Override protected final void animateRemove(final RecyclerView.ViewHolder holder) {
        dex2jar0.b(dex2jar0.a() ? 1 : 0);
        ViewCompat.animate(holder.itemView)
            .translationX(holder.itemView.getRootView().getWidth())
            .setDuration(getRemoveDuration())
            .setInterpolator(interpolator)
            .setListener(new RemoveListener(holder))
            .start();
    }

    /**
     * Moves the row one root width to the right, the point animateAdd slides back from.
     */
    @Override protected final void prepareRemove(RecyclerView.ViewHolder holder) {
        dex2jar0.b(dex2jar0.a() ? 1 : 0);
        ViewCompat.setTranslationX(holder.itemView, holder.itemView.getRootView().getWidth());
    }

    @Override protected final void animateAdd(final RecyclerView.ViewHolder holder) {
        dex2jar0.b(dex2jar0.a() ? 1 : 0);
        ViewCompat.animate(holder.itemView)
            .translationX(0)
            .setDuration(getAddDuration())
            .setInterpolator(interpolator)
            .setListener(new AddListener(holder))
            .start();
    }
}
