package com.ali.babasecurity.privacyknight.sticky.dimension;

/**
 * The header view provider StickyDecorationState keeps.
 */
public final class DimensionCalculator {
}
