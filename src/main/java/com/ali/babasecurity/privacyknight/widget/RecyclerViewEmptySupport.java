/*
 * Keeps one data observer registered on whichever adapter is current. After each adapter swap,
 * empty-view change, or item insert, remove or full change, it recounts the content, then shows
 * either the list or the empty view and hides the other.
 */
package com.ali.babasecurity.privacyknight.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.ali.babasecurity.privacyknight.app.adapter.HeaderFooterAdapter;

/**
 * A RecyclerView that shows an empty view, in its own place, while its adapter has no content.
 * For a HeaderFooterAdapter the content count decides, so a footer alone still counts as empty.
 */
public class RecyclerViewEmptySupport extends RecyclerView {
    private View emptyView;

    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public RecyclerViewEmptySupport(Context context) {
        super(context);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        // The observer is moved off the old adapter, so the old adapter's later changes no longer
        // toggle this view.
        if (old != null) {
            old.unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        // The count is checked at once because an observer only hears later changes.
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    private void updateEmptyView() {
        Adapter adapter = getAdapter();
        // Nothing happens until both an empty view and an adapter are set, so they may be set in
        // either order.
        if (emptyView == null || adapter == null) {
            return;
        }
        // Range-changed and moved events are not observed, since neither changes the count.
        int count = adapter instanceof HeaderFooterAdapter
                ? ((HeaderFooterAdapter) adapter).getContentCount() : adapter.getItemCount();
        emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        setVisibility(count == 0 ? View.GONE : View.VISIBLE);
    }
}
