/*
 * Holds one petal's bitmap, position, transform and random motion values. Petals sort by the order
 * given when they are built.
 */
package com.ali.babasecurity.privacyknight.app.view.effect;

import android.graphics.Bitmap;
import android.graphics.Matrix;

final class Petal implements Comparable {
    Bitmap bitmap;
    Matrix matrix;
    private int order;
    int x;
    int y;
    int offsetX;
    int offsetY;
    float speed;
    float drift;
    int size;

    public Petal(int x, int y, Bitmap bitmap, int order) {
        this.bitmap = bitmap;
        this.x = x;
        this.y = y;
        this.order = order;

        // With a null bitmap the matrix stays null, and speed, offsets, drift and size stay zero.
        if (bitmap != null) {
            matrix = new Matrix();
            matrix.postTranslate(x, y);

            speed = EffectUtils.randomScale();
            offsetX = EffectUtils.randomBelow(bitmap.getWidth());
            // The offsets fall inside the bitmap, so both of its sides must be at least one pixel.
            offsetY = EffectUtils.randomBelow(bitmap.getHeight());

            drift = EffectUtils.randomDrift() * (EffectUtils.randomBoolean() ? 1 : -1);

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            size = w > h ? w : h;
            // Size is the longer side plus the shared padding: a 40x30 bitmap with padding 8 gives
            // 48.
            size = size + EffectUtils.sizePadding;
        }
    }

    @Override
    public final int compareTo(Object o) {
        // Sorts by ascending order. The argument must be a Petal, or the cast throws
        // ClassCastException.
        return order - ((Petal) o).order;
    }
}
