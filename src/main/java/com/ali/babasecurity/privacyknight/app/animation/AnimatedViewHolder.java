/*
 * Base view holder for rows that start and end their own animation; the two static hooks are empty
 * no-ops.
 */
package com.ali.babasecurity.privacyknight.app.animation;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class AnimatedViewHolder extends RecyclerView.ViewHolder {
    public abstract void startAnimation();
    public static void onAnimationStart() {}
    public abstract void endAnimation();
    public static void onAnimationEnd() {}

    protected AnimatedViewHolder(View itemView) {
        super(itemView);
    }
}
