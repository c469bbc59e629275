package com.ali.babasecurity.privacyknight.stickyheader;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * An adapter whose rows fall into groups, each group drawn under one sticky header.
 */
public interface StickyHeaderAdapter {
    /**
     * The header id of the row at position; rows with the same id share a header.
     */
    long getStableId(int position);

    RecyclerView.ViewHolder createViewHolder(ViewGroup parent);

    void bindTitle(RecyclerView.ViewHolder viewHolder, int position);

    int getItemCount();
}
