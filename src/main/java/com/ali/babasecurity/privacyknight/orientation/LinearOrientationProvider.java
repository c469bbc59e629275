/*
 * Reads the orientation and reverse-layout flag from the RecyclerView's current
 * LinearLayoutManager, and fails with IllegalStateException for any other layout manager,
 * including none.
 */
package com.ali.babasecurity.privacyknight.orientation;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * 仅支持 LinearLayoutManager 的 OrientationProvider。
 */
public final class LinearOrientationProvider implements OrientationProvider {

    @Override
    public final int getOrientation(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        checkLayoutManager(layoutManager);

        // The cast is valid only because checkLayoutManager throws for anything else; the value is
        // LinearLayoutManager's HORIZONTAL or VERTICAL.
        return ((LinearLayoutManager) layoutManager).getOrientation();
    }

    @Override
    public final boolean isReverseLayout(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        checkLayoutManager(layoutManager);

        return ((LinearLayoutManager) layoutManager).getReverseLayout();
    }

    /**
     * check if LayoutManager is VALID LinearLayoutManager.
     *
     * @param layoutManager LayoutManager
     */
    private static void checkLayoutManager(RecyclerView.LayoutManager layoutManager) {
        // A null layout manager also fails this test, so a list without one throws rather than
        // getting a default.
        if (!(layoutManager instanceof LinearLayoutManager)) {
            throw new IllegalStateException(
                    "StickyListHeadersDecoration can only be used with a LinearLayoutManager.");
        }
    }

}
