/*
 * Base adapter that wraps the subclass's content rows with an optional header row at position 0
 * and an optional footer row at the end. A header or footer counts as present when its view is set
 * or its layout id is above 0, and every count and position goes through that check. Subclasses
 * supply the content count, view types, holders and binding, all in content positions starting at
 * 0. This class shifts positions by one when a header is present.
 */
package com.ali.babasecurity.privacyknight.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class HeaderFooterAdapter extends RecyclerView.Adapter {
    /**
     * These two view types are reserved. getContentItemViewType must not return them, or content
     * rows would be built and bound as the header or footer.
     */
    private static final int TYPE_HEADER = 0x00008000;
    private static final int TYPE_FOOTER = 0x00010000;
    /**
     * -1 means no layout; only ids greater than 0 count as present.
     */
    private int headerLayoutId = -1;
    public int footerLayoutId = -1;
    private View headerView = null;
    private View footerView = null;
    public LayoutInflater inflater;

    public HeaderFooterAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        switch (viewType) {
            case TYPE_HEADER: {
                // A supplied view takes precedence over the layout id; otherwise a new view is
                // inflated from the id.
                if (headerView != null) {
                    vh = new HeaderViewHolder(headerView);
                } else {
                    vh = new HeaderViewHolder(inflater.inflate(headerLayoutId, parent, false));
                }
                break;
            }
            case TYPE_FOOTER: {
                if (footerView != null) {
                    vh = new FooterViewHolder(footerView);
                } else {
                    vh = new FooterViewHolder(inflater.inflate(footerLayoutId, parent, false));
                }
                break;
            }
            default: {
                vh = onCreateContentViewHolder(parent, viewType);
                break;
            }
        }
        return vh;
    }

    public abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType);

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer rows need no binding; only content rows are passed to the subclass.
        switch (holder.getItemViewType()) {
            case TYPE_HEADER: {
                break;
            }
            case TYPE_FOOTER: {
                break;
            }
            default: {
                // With a header present, adapter position 3 becomes content position 2.
                if (headerView != null || headerLayoutId > 0) {
                    position--;
                }
                onBindContentViewHolder(holder, position);
                break;
            }
        }
    }

    public abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position);

    @Override
    public final int getItemCount() {
        // With 5 content rows plus a header and a footer, the count is 7; with neither, it is 5.
        int count = getContentCount();
        if (headerView != null || headerLayoutId > 0) {
            count++;
        }
        if (footerView != null || footerLayoutId > 0) {
            count++;
        }
        return count;
    }

    public abstract int getContentCount();

    @Override
    public int getItemViewType(int position) {
        int itemViewType;
        if (position == 0 && (headerView != null || headerLayoutId > 0)) {
            itemViewType = TYPE_HEADER;
        } else if ((footerView != null || footerLayoutId > 0) && position == getItemCount() - 1) {
            itemViewType = TYPE_FOOTER;
        } else {
            if (headerView == null && headerLayoutId <= 0) {
                itemViewType = getContentItemViewType(position);
            } else {
                itemViewType = getContentItemViewType(position - 1);
            }
        }
        return itemViewType;
    }

    public abstract int getContentItemViewType(int position);

    private final class FooterViewHolder extends RecyclerView.ViewHolder {
        FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
