package com.ali.babasecurity.privacyknight.orientation;

import android.support.v7.widget.RecyclerView;

/**
 * 获取 RecyclerView 的布局方向。
 */
public interface OrientationProvider {

    /**
     * 获取 {@link RecyclerView.LayoutManager} 的布局方向。
     *
     * @param recyclerView RecyclerView
     * @return HORIZONTAL 或 VERTICAL
     */
    int getOrientation(RecyclerView recyclerView);

    /**
     * 获取 {@link RecyclerView.LayoutManager} 是否反序展示。
     *
     * @return If the {@link RecyclerView.LayoutManager} lays out in reverse order.
     */
    boolean isReverseLayout(RecyclerView recyclerView);

}
