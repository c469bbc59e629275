package com.ali.babasecurity.privacyknight.app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Listener to trigger {@link OnItemVisibleListener#onItemVisible} when a  {@link RecyclerView} is on state {@link RecyclerView#SCROLL_STATE_IDLE}.
 * <b>Note:</b> The implementation of {@link OnItemVisibleListener} is responsible for preventing duplicate create UI controllers
 * based on the current visible state of one item.
 */

public final class VisibleScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Held weakly so this listener does not keep its target alive. It must be set before any
     * scroll event, or get() fails on null.
     */
    public WeakReference<OnItemVisibleListener> listenerRef;

    public interface OnItemVisibleListener {
        void onItemVisible(RecyclerView.ViewHolder viewHolder, int index);
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        OnItemVisibleListener l = listenerRef.get();
        if (null != l && newState == RecyclerView.SCROLL_STATE_IDLE) { // Scrolling stop
            // Only child views the RecyclerView currently holds are checked, which is the laid-out
            // rows.
            for (int i = 0, count = recyclerView.getChildCount(); i < count; ++i) { // Check all children
                View child = recyclerView.getChildAt(i);
                int index = recyclerView.getChildAdapterPosition(child);
                // Rows being removed or waiting for layout have no adapter position.
                if (RecyclerView.NO_POSITION == index) { continue; } // Skip invalid item
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
                l.onItemVisible(holder, index);
            }
        }
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // NO-OPERATION
    }
}
