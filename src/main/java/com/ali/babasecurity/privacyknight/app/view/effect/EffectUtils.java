/*
 * Helpers for the falling-petal effect. They snapshot a view into a bitmap, retry bitmap
 * allocation after out-of-memory errors, convert dp to pixels and draw random values from one
 * shared Random. captureView allocates through createBitmapSafe and draws on one static Canvas, so
 * snapshots should stay on a single thread.
 */
package com.ali.babasecurity.privacyknight.app.view.effect;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;

import java.util.Random;

public final class EffectUtils {
    /**
     * Sizes shared with the effect classes; Petal adds sizePadding to the size of every petal it
     * creates.
     */
    static int baseSize;
    static int sizePadding;

    private static Random random = new Random();
    /**
     * Read once from the system resources when the class loads.
     */
    private final static float density = Resources.getSystem().getDisplayMetrics().density;
    private final static Canvas snapshotCanvas = new Canvas();

    /**
     * 将dp为单位的值转化为像素px。
     * @param dpValue 原始的dp大小。
     * @return 以px表示的数值大小。
     */
    static int dpToPx(int dpValue) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5, which becomes 28 px.
        return Math.round(dpValue * density);
    }

    public static Bitmap captureView(View view) {
        view.clearFocus();

        // Uses the 16-bit ARGB_4444 format and at most two allocation attempts; a null bitmap is
        // returned as is and nothing is drawn.
        Bitmap result = createBitmapSafe(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_4444, 2);
        if (result != null) {
            snapshotCanvas.setBitmap(result);
            // Shifts by the view's scroll offsets so the scrolled content lands at the bitmap's
            // top left.
            snapshotCanvas.translate(-view.getScrollX(), -view.getScrollY());
            view.draw(snapshotCanvas);

            if (Build.VERSION.SDK_INT >= 11) {
                // Detaches the bitmap so the shared canvas no longer refers to it after the call.
                snapshotCanvas.setBitmap(null);
            }
        }

        return result;
    }

    static Bitmap createBitmapSafe(int width, int height, Bitmap.Config config, int retryCount) {
        Bitmap result = null;

        // Returns null without trying when either side is zero or negative. After an
        // OutOfMemoryError it asks for garbage collection and tries again until the count runs
        // out.
        while (retryCount-- > 0 && width > 0 && height > 0) {
            try {
                result = Bitmap.createBitmap(width, height, config);
                break;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                System.gc();
            }
        }

        return result;
    }

    static int randomBetween(int min, int max) {
        // The result runs from the smaller bound up to, but not including, the larger: 3 and 7
        // give 3 to 6. Equal bounds pass 0 to nextInt, which throws IllegalArgumentException.
        return Math.min(min, max) + random.nextInt(Math.abs(max - min));
    }

    /**
     * @return int 在 0 到 max 之间的随机整数.
     */
    static int randomBelow(int max) {
        // max must be positive, and the result never reaches max.
        return random.nextInt(max);
    }

    /**
     * @return float 返回一个 1 到 4 之间的浮点数
     */
    static float randomScale() {
        float start = 1f;
        float stop = 4f;
        return Math.min(start, stop) + random.nextFloat() * Math.abs(start - stop);
    }

    /**
     * @return float 0 到 0.6 之间的浮点数
     */
    static float randomDrift() {
        return random.nextFloat() * 0.6f;
    }

    /**
     * @return boolean 随机生成的boolean数
     */
    static boolean randomBoolean() {
        return random.nextBoolean();
    }
}
