/*
 * Tries a JPEG round trip first: YuvImage compresses the frame at quality 90 and BitmapFactory
 * decodes the bytes. Any failure along that path falls back to drawing raw bytes as grey.
 */
package com.yunos.faceunlock.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

/**
 * Turns a camera preview frame into a bitmap. NV21 and YUY2 go through YuvImage; any other format
 * is read as its luminance plane in grey.
 */
public final class BitmapConverter {
    private BitmapConverter() {
    }

    public static Bitmap toBitmap(byte[] data, Camera.Size size, int format) {
        int w = size.width, h = size.height;
        if (format == ImageFormat.NV21 || format == ImageFormat.YUY2) {
            try {
                YuvImage image = new YuvImage(data, format, w, h, null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // A false compress, a null decode or a RuntimeException from YuvImage all lead to
                // the grey path.
                if (image.compressToJpeg(new Rect(0, 0, w, h), 90, out)) {
                    byte[] jpeg = out.toByteArray();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                    if (bitmap != null) {
                        return bitmap;
                    }
                }
            } catch (RuntimeException e) {
                // read the luminance below
            }
        }
        int[] pixels = new int[w * h];
        // Stops at whichever is shorter, the pixel count or the data. Pixels with no data stay 0,
        // which is transparent black.
        for (int i = 0; i < pixels.length && i < data.length; i++) {
            int y = data[i] & 0xff;
            // Copies the unsigned byte into R, G and B with full alpha; for example, byte -1 gives
            // y 255 and the pixel 0xffffffff, white.
            pixels[i] = 0xff000000 | (y << 16) | (y << 8) | y;
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
