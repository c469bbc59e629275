/*
 * Supplies the sticky header for StickyHeaderDecoration from a SectionIndexer. It inflates a
 * header view, fills it with a row's section name, and tells the decoration, child by child,
 * whether and where to draw it. With no indexer set, every offset query hides the header and
 * binding does nothing.
 */
package com.ali.babasecurity.privacyknight.app.decoration;

import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;

public final class SectionHeaderAdapter implements StickyHeaderDecoration.HeaderAdapter {
    public SectionIndexer sectionIndexer;

    @Override
    public final View createHeader(RecyclerView parent) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext().getApplicationContext());
        // Passing the parent with attachToRoot false gives the view layout params without adding
        // it to the list, and the decoration reads those params when it measures the header.
        return inflater.inflate(R.layout.at, parent, false);
    }

    @Override public final void bindHeader(View header, int position) {
        final SectionIndexer indexer = sectionIndexer;
        if (indexer != null) {
            final int section = indexer.getSectionForPosition(position);
            // A row outside any section leaves the header's text unchanged, and only a TextView
            // header is filled.
            if (section != -1) {
                final Object[] sections = indexer.getSections();
                if (header instanceof TextView) {
                    ((TextView) header).setText(sections[section].toString());
                }
            }
        }
    }

    @Override public final int getHeaderOffset(RecyclerView parent, View child, int position, View header, Point outOffset) {
        final SectionIndexer indexer = sectionIndexer;
        if (indexer != null) {
            int section = indexer.getSectionForPosition(position);
            if (section != -1) {
                // This child is the first row of its section, so its position decides whether that
                // row pushes the header off.
                if (indexer.getPositionForSection(section) == position) {
                    final int top = child.getTop();
                    final int paddingTop = parent.getPaddingTop();
                    // A row scrolled under the top padding, or lying a full header height below
                    // it, returns 0 so the decoration tries the next child. A row exactly at the
                    // padding falls through to -1 and hides the header.
                    if (top < paddingTop) {
                        return 0;
                    } else if (top != paddingTop) {
                        final int headerHeight = header.getMeasuredHeight();
                        if (top < paddingTop + headerHeight) {
                            // A first row within headerHeight of the padding pushes the header up. With
                            // padding 0, height 48 and top 30, y is -18.
                            outOffset.set(parent.getPaddingLeft(), top - headerHeight);
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                } else {
                    // For a row inside a section, the header is pinned at the top padding once
                    // this row's bottom is below the header's bottom. The header's bottom equals
                    // its measured height because it is laid out at 0. A shorter row returns 0.
                    if (header.getBottom() < child.getBottom()) {
                        outOffset.set(parent.getPaddingLeft(), parent.getPaddingTop());
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        }

        return -1;
    }
}
