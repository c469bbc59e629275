/*
 * Places sticky group headers over a vertical list. getItemOffsets opens a gap of header height
 * above each row that starts a group, and onDrawOver paints the header into that gap. The topmost
 * visible child always gets its group's header, held at the top padding, and the next group's
 * first row pushes that header up as it arrives. Header views come from the cached provider by
 * adapter position, and the one bounds rectangle in the shared state is reused for every draw.
 */
package com.ali.babasecurity.privacyknight.stickyheader;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ali.babasecurity.privacyknight.decoration.StickyDecorationState;
import com.ali.babasecurity.privacyknight.header.CachedHeaderViewProvider;
import com.ali.babasecurity.privacyknight.orientation.LinearOrientationProvider;

/**
 * Gives the first row of each header group room for its header, draws the headers there, and keeps
 * the current group's header pinned at the top until the next group's header pushes it up.
 * Vertical LinearLayoutManager lists only.
 */
public final class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    private final StickyHeaderAdapter adapter;
    private final StickyDecorationState state = new StickyDecorationState(new LinearOrientationProvider());
    private final CachedHeaderViewProvider headers;

    public StickyHeaderDecoration(StickyHeaderAdapter adapter) {
        this.adapter = adapter;
        this.headers = new CachedHeaderViewProvider(adapter, state.orientationProvider);
    }

    private boolean startsGroup(int position) {
        return position == 0 || adapter.getStableId(position) != adapter.getStableId(position - 1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State s) {
        int position = parent.getChildAdapterPosition(view);
        // Rows being removed report NO_POSITION, and positions past the adapter's count are
        // skipped, so neither gets a gap.
        if (position != RecyclerView.NO_POSITION && position < adapter.getItemCount() && startsGroup(position)) {
            outRect.set(0, headers.getHeaderView(parent, position).getHeight(), 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State s) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= adapter.getItemCount()) {
                continue;
            }
            // Below the first child, only rows that start a group get a header. The first child is
            // drawn even in the middle of a group, and that is the pinned header.
            if (i != 0 && !startsGroup(position)) {
                continue;
            }
            View header = headers.getHeaderView(parent, position);
            // Normally the header sits in its row's gap. The padding bound stops it from scrolling
            // above the list.
            int top = Math.max(parent.getPaddingTop(), child.getTop() - header.getHeight());
            if (i == 0) {
                // the pinned header is pushed up by the next group's first row
                for (int j = 1; j < count; j++) {
                    View next = parent.getChildAt(j);
                    int nextPosition = parent.getChildAdapterPosition(next);
                    if (nextPosition != RecyclerView.NO_POSITION && nextPosition < adapter.getItemCount()
                            && startsGroup(nextPosition)) {
                        int nextHeaderTop = next.getTop() - headers.getHeaderView(parent, nextPosition).getHeight();
                        // Example: header height 40, padding 0, first child top -100 gives max(0,
                        // -140) = 0, so the header is pinned. If the next group's row sits at 60,
                        // its header top is 20, and the pinned top becomes min(0, 20 - 40) = -20.
                        top = Math.min(top, nextHeaderTop - header.getHeight());
                        break;
                    }
                }
            }
            state.bounds.set(parent.getPaddingLeft(), top, parent.getPaddingLeft() + header.getWidth(),
                    top + header.getHeight());
            canvas.save();
            canvas.translate(state.bounds.left, state.bounds.top);
            header.draw(canvas);
            canvas.restore();
        }
    }
}
