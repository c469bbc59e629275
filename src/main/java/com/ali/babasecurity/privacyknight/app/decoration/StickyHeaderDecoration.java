/*
 * Draws one header view over the top of a RecyclerView; the header stays pinned while rows scroll
 * and is pushed up as the next section arrives. A HeaderAdapter supplies the view once and binds
 * it to the first visible child's position. For each child, the adapter reports whether to hide
 * the header, stop at an offset, or go on. onDrawOver walks the children from top to bottom on
 * every frame. The offset and whether the header was drawn carry over between frames, so a frame
 * with children out of order repeats the previous result.
 */
package com.ali.babasecurity.privacyknight.app.decoration;

import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public final class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    /**
     * This point is reused every frame, and the adapter writes into it only when it returns 1.
     */
    private Point headerOffset;
    public HeaderAdapter callbacks;

    private View header;
    /**
     * Records whether the last full frame drew the header, and is replayed when children are out
     * of order.
     */
    private boolean headerDrawn;

    public interface HeaderAdapter {
        View createHeader(RecyclerView recyclerView);
        void bindHeader(View header, int position);
        // -1 hides the header, 1 stops at this child with the offset set, 0 goes on to the next child
        int getHeaderOffset(RecyclerView recyclerView, View child, int position, View header, Point offset);
    }

    @Override public final void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        final int childCount = parent.getChildCount();
        if (childCount == 0) return;

        final HeaderAdapter h = callbacks;
        if (h == null) return;

        View header = this.header;
        // The header is created, measured and laid out only once, using the parent's size at that
        // moment, and its layout params must not be null.
        if (header == null) {
            header = h.createHeader(parent);
            this.header = header;

            // A header whose params ask to match the parent gets the parent's width less
            // horizontal padding. Height is left unconstrained, so the header takes its own
            // height.
            final int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

            final ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
            final int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                    parent.getPaddingLeft() + parent.getPaddingRight(),
                    layoutParams.width);
            final int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                    parent.getPaddingTop() + parent.getPaddingBottom(),
                    layoutParams.height);

            header.measure(childWidthSpec, childHeightSpec);
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        }

        if (headerOffset == null) {
            headerOffset = new Point();
        }

        // When tops are not in order the per-child walk cannot be trusted. The header is then
        // drawn at the last offset, or not drawn if the last frame hid it.
        if (hasMisorderedChildren(parent)) {
            if (headerDrawn) {
                drawHeader(c, header, headerOffset);
            }
            return;
        }

        boolean headerHasChanged = false;
        headerOffset.set(0, 0);
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int childAdapterPosition = parent.getChildAdapterPosition(child);
            int headerVisibility = h.getHeaderOffset(parent, child, childAdapterPosition, header, headerOffset);
            if (headerVisibility == -1) {
                headerDrawn = false;
                return;
            }
            // Binding happens once, with the first child the walk reaches, before any stop; when
            // children are in order, that is the topmost row.
            if (!headerHasChanged) {
                h.bindHeader(header, childAdapterPosition);
                headerHasChanged = true;
            }
            if (headerVisibility == 1) {
                drawHeader(c, header, headerOffset);
                headerDrawn = true;
                return;
            }
        }
        // If every child returned 0, the header is drawn at the canvas origin rather than inside
        // the top padding.
        drawHeader(c, header, headerOffset);
        headerDrawn = true;
    }

    private static void drawHeader(Canvas c, View header, Point offset) {
        boolean drawn = false;
        // Before API 14 the header is clipped so nothing is drawn above the canvas top. With
        // offset y -18, the clip starts at 18 in translated coordinates, which is canvas y 0.
        if (Build.VERSION.SDK_INT < 14) {
            if (offset.x == 0 && offset.y == 0) {
                c.save();
                c.clipRect(0, 0, header.getWidth(), header.getHeight());
                header.draw(c);
                c.restore();
                drawn = true;
            } else {
                c.save();
                c.translate(offset.x, offset.y);
                c.clipRect(0, -offset.y, header.getWidth(), header.getHeight());
                header.draw(c);
                c.restore();
                drawn = true;
            }
        }

        if (!drawn) {
            if (offset.x == 0 && offset.y == 0) {
                header.draw(c);
            } else {
                // Only save/translate/restore if we're actually going to translate.
                c.save();
                c.translate(offset.x, offset.y);
                header.draw(c);
                c.restore();
            }
        }
    }

    private static boolean hasMisorderedChildren(RecyclerView parent) {
        int childCount = parent.getChildCount();
        int top = Integer.MIN_VALUE;
        int i = 0;
        boolean res = false;
        while (i < childCount) {
            View child = parent.getChildAt(i);
            // The check is strictly greater, so equal tops count as ordered. Tops 0, 100, 50 stop
            // at the third child and return true.
            if (top > child.getTop()) {
                res = true;
                break;
            }
            top = child.getTop();
            i++;
        }

        return res;
    }
}
