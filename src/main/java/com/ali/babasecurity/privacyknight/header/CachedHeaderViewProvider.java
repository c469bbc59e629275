/*
 * Builds, measures and lays out header views through the adapter, and keeps each one keyed by the
 * adapter's stable id, so positions with the same id get back the same View. Orientation decides
 * which axis is measured exactly: the cross axis gets the parent's size and the scrolling axis is
 * left unconstrained.
 */
package com.ali.babasecurity.privacyknight.header;

import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.ali.babasecurity.privacyknight.stickyheader.StickyHeaderAdapter;
import com.ali.babasecurity.privacyknight.orientation.OrientationProvider;

/**
 * 通过 cache 来实现创建 Header View 的 HeaderViewProvider。
 */
public final class CachedHeaderViewProvider implements HeaderViewProvider {

    /**
     * Entries are never removed here, so a cached view keeps the size and binding it got when it
     * was first created.
     */
    private final LongSparseArray<View> cache = new LongSparseArray<>();
    private final StickyHeaderAdapter headerAdapter;
    private final OrientationProvider orientationProvider;

    public CachedHeaderViewProvider(
            StickyHeaderAdapter adapter,
            OrientationProvider orientationProvider) {
        this.headerAdapter = adapter;
        this.orientationProvider = orientationProvider;
    }

    /**
     * 获取指定位置的 Header View，未缓存时创建、测量并缓存。
     */
    @Override
    public final View getHeaderView(RecyclerView parent, int position) {
        long headerId = headerAdapter.getStableId(position);
        View header = cache.get(headerId);

        if (header == null) {
            RecyclerView.ViewHolder viewHolder = headerAdapter.createViewHolder(parent);
            // Binding happens only when the view is created, so a later position that maps to the
            // same id gets the view bound for the first position.
            headerAdapter.bindTitle(viewHolder, position);
            header = viewHolder.itemView;
            // if the bound header view has no LayoutParams, use wrap_content ones.
            if (header.getLayoutParams() == null) {
                header.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            int widthSpec, heightSpec;
            // A vertical list fixes the width to the parent's width and leaves the height
            // unspecified, and a horizontal list does the reverse; for example, a 1080-wide
            // vertical list starts the header at exactly 1080.
            if (orientationProvider.getOrientation(parent) == RecyclerView.VERTICAL) {
                widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
                heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
            } else {
                widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.UNSPECIFIED);
                heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.EXACTLY);
            }

            // getChildMeasureSpec subtracts the parent's padding and applies the header's
            // LayoutParams, so with 16px padding on each side the exact 1080 becomes an exact 1048
            // for MATCH_PARENT and an at-most 1048 for WRAP_CONTENT.
            widthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(),
                    header.getLayoutParams().width);
            heightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(),
                    header.getLayoutParams().height);

            // measure and layout header view.
            header.measure(widthSpec, heightSpec);
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());

            cache.put(headerId, header);
        }

        return header;
    }

}
