package com.ali.babasecurity.privacyknight.header;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 用于为指定位置提供 Header View。
 */
public interface HeaderViewProvider {

    /**
     * 根据指定的 header position 获取相应的 header view。
     *
     * @param recyclerView RecyclerView
     * @param position     列表数据的位置
     * @return Header View。
     */
    View getHeaderView(RecyclerView recyclerView, int position);

}
