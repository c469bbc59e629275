/*
 * Draws a thin horizontal line under RecyclerView rows and reserves that line's height below every
 * row. An optional filter can suppress the line for chosen rows. The line's thickness and colour
 * are read from resources once, in the constructor.
 */
package com.ali.babasecurity.privacyknight.app.decoration;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ali.babasecurity.privacyknight.R;

public final class DividerDecoration extends RecyclerView.ItemDecoration {
    private int dividerHeight;
    private Paint paint;
    private int dividerPadding;
    private int dividerInset;

    /**
     * When this is null, every child gets a line. When set, skipped children still keep the
     * reserved gap, because getItemOffsets does not consult it.
     */
    public ItemFilter filter;

    public interface ItemFilter {
        boolean shouldSkip(RecyclerView parent, View child);
    }

    public DividerDecoration(Resources resources) {
        // Rounding up keeps a fractional dimension such as 0.5 px from becoming a zero-height gap.
        dividerHeight = (int) Math.ceil(resources.getDimension(R.dimen.dj));
        dividerPadding = (int) resources.getDimension(R.dimen.dl);
        dividerInset = (int) resources.getDimension(R.dimen.dk);

        paint = new Paint();
        paint.setStrokeWidth(dividerHeight);
        paint.setColor(resources.getColor(R.color.r));
    }

    @Override public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, dividerHeight);
    }

    @Override public final void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int childCount = parent.getChildCount();
        // Lines start dividerPadding in from the left padding and run to the right padding edge.
        final int l = parent.getPaddingLeft() + dividerPadding;
        final int r = parent.getWidth() - parent.getPaddingRight();

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (filter != null && filter.shouldSkip(parent, child)) {
                continue;
            }

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // y is the top of the gap reserved by getItemOffsets, just below the child's bottom
            // margin.
            final int y = child.getBottom() + params.bottomMargin;
            c.drawLine(l, y, r, y, paint);
        }
    }
}
