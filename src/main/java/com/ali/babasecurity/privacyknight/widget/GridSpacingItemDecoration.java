/*
 * Reads the span index, span size and row from the GridLayoutManager's layout params and span
 * lookup, then splits the spacing between each cell's left and right sides. A view outside a grid
 * falls back to a full-width row, and only adapter position 0 counts as its first row.
 */
package com.ali.babasecurity.privacyknight.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ali.babasecurity.privacyknight.R;

/**
 * Even spacing (R.dimen.gv) for a 3-column grid, edges included: three cells share the width
 * left after four gaps. Rows spanning the whole width (and rows of a plain list) get the gap on
 * both sides.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private static final int SPAN_COUNT = 3;
    private final int spacing;

    public GridSpacingItemDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelSize(R.dimen.gv);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int spanIndex = 0;
        int spanSize = SPAN_COUNT;
        boolean firstRow = parent.getChildAdapterPosition(view) == 0;
        if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams
                && parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            GridLayoutManager manager = (GridLayoutManager) parent.getLayoutManager();
            spanIndex = params.getSpanIndex();
            spanSize = params.getSpanSize();
            int position = parent.getChildAdapterPosition(view);
            firstRow = position != RecyclerView.NO_POSITION
                    && manager.getSpanSizeLookup().getSpanGroupIndex(position, manager.getSpanCount()) == 0;
        }
        if (spanSize >= SPAN_COUNT) {
            outRect.left = spacing;
            outRect.right = spacing;
        } else {
            // Example with spacing 30: span 0 gets 30 left and 10 right, span 1 gets 20 and 20,
            // and span 2 gets 10 and 30. Each inner gap is then 10 + 20 = 30, and each cell gives
            // up 40.
            outRect.left = spacing - spanIndex * spacing / SPAN_COUNT;
            outRect.right = (spanIndex + 1) * spacing / SPAN_COUNT;
        }
        // Only the first row gets a top gap. Every row's bottom gap supplies the space above the
        // next row.
        outRect.top = firstRow ? spacing : 0;
        outRect.bottom = spacing;
    }
}
