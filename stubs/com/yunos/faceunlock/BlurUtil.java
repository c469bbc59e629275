package com.yunos.faceunlock;

import android.graphics.Bitmap;

/**
 * Stand-in for YunOS's native blur (part of the yunosfacelock_jni library): a box blur of the given
 * radius over rows and columns. The native code blurs the pixels in place; a Java bitmap that is
 * not mutable cannot be written, so then a blurred mutable copy is returned instead.
 */
public final class BlurUtil {
    private BlurUtil() {
    }

    public static Bitmap blur(Bitmap bitmap, int radius) {
        if (bitmap == null || bitmap.isRecycled() || radius < 1) {
            return bitmap;
        }
        Bitmap target = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = target.getWidth(), h = target.getHeight();
        int[] px = new int[w * h];
        target.getPixels(px, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        pass(px, tmp, w, h, radius, 1, w);
        pass(tmp, px, h, w, radius, w, 1);
        target.setPixels(px, 0, w, 0, 0, w, h);
        return target;
    }

    /** One box pass along lines of length len (step apart), lines lineStep apart. */
    private static void pass(int[] in, int[] out, int len, int lines, int r, int step, int lineStep) {
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, red = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
                    int c = in[base + k * step];
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    count++;
                }
                out[base + i * step] = (a / count) << 24 | (red / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}
