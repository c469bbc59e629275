/*
 * Converts a length in density-independent pixels to pixels using the resources' display density.
 */
package com.ali.babasecurity.privacyknight.util;

import android.content.res.Resources;
import android.util.TypedValue;

public final class DensityUtil {

    public static float dpToPx(Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
