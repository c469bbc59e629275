/*
 * Holds the state a sticky decoration shares: one reusable bounds Rect, the orientation source it
 * was built with, and a dimension calculator.
 */
package com.ali.babasecurity.privacyknight.decoration;

import android.graphics.Rect;

import com.ali.babasecurity.privacyknight.sticky.dimension.DimensionCalculator;
import com.ali.babasecurity.privacyknight.orientation.OrientationProvider;

/**
 * 对 Sticky Decoration 内部状态的封装。
 */
public final class StickyDecorationState {

    /**
     * 装饰区域使用的 Rect。
     */
    public final Rect bounds = new Rect();

    /**
     * OrientationProvider 用于确定 RecyclerView 的 orientation。
     */
    public final OrientationProvider orientationProvider;

    /**
     * 默认创建的尺寸计算辅助对象。
     */
    public final DimensionCalculator headerViewProvider;

    /**
     * Only the public constructor calls this, and it always passes a freshly created calculator.
     */
    private StickyDecorationState(OrientationProvider orientationProvider,
                                  DimensionCalculator headerViewProvider) {
        this.orientationProvider = orientationProvider;
        this.headerViewProvider = headerViewProvider;
    }

    public StickyDecorationState(OrientationProvider orientationProvider) {
        // Each state built this way gets its own DimensionCalculator, so calculators are not
        // shared between states.
        this(orientationProvider, new DimensionCalculator());
    }
}
