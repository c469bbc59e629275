/*
 * Decodes the wallpaper, drawable resources and image files into bitmaps. The resource and file
 * forms decode twice. A bounds-only pass fills outWidth and outHeight without allocating pixels,
 * then sampleSize picks a power-of-two reduction against the view's laid-out size or the screen,
 * and the second pass decodes with it. Each form catches Throwable, which includes
 * OutOfMemoryError, logs it and returns null.
 */
package com.ali.babasecurity.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.ali.babasecurity.log.LogUtil;

import java.io.File;

/**
 * Bitmap decoding sized to where it is shown. Every form gives null on failure.
 */
public final class BitmapLoader {

    private static final String TAG = "BitmapLoader";

    /** The device wallpaper, for the lock screens' background. */
    public static Bitmap loadBitmap(Context context) {
        try {
            Drawable drawable = WallpaperManager.getInstance(context).getDrawable();
            if (drawable == null) {
                return null;
            }
            // A bitmap-backed wallpaper gives its own bitmap directly. Any other drawable is
            // rendered into a new ARGB_8888 bitmap.
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : metrics.widthPixels;
            int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : metrics.heightPixels;
            // A drawable without an intrinsic size takes the screen size. The floor of 1 stops
            // createBitmap from rejecting a zero dimension.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Throwable e) {
            LogUtil.error(TAG, "wallpaper: " + e);
            return null;
        }
    }

    /** A drawable resource, no larger than the view (or the screen) needs. */
    public static Bitmap loadBitmap(Context context, ImageView view, int resId) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), resId, options);
            options.inSampleSize = sampleSize(context, view, options);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(context.getResources(), resId, options);
        } catch (Throwable e) {
            LogUtil.error(TAG, "resource " + resId + ": " + e);
            return null;
        }
    }

    /** An image file, no larger than the view (or the screen) needs. */
    public static Bitmap loadBitmap(Context context, ImageView view, File file) {
        // A null or missing file returns null before any decode is tried.
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            options.inSampleSize = sampleSize(context, view, options);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (Throwable e) {
            LogUtil.error(TAG, "file " + file + ": " + e);
            return null;
        }
    }

    private static int sampleSize(Context context, ImageView view, BitmapFactory.Options options) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A view not yet laid out reports a width or height of 0, so the screen size is used
        // instead.
        int wantWidth = view != null && view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int wantHeight = view != null && view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        int sample = 1;
        // The sample doubles only while the image, halved again, would still cover both wanted
        // sides. Example: a 4000x4000 image for a 1000x1000 view passes at 2 (2000) and at 4
        // (1000), then fails at 8 (500), giving 4. When the bounds pass failed, the dimensions are
        // negative, the loop never runs and 1 is returned.
        while (wantWidth > 0 && wantHeight > 0
                && options.outWidth / (sample * 2) >= wantWidth && options.outHeight / (sample * 2) >= wantHeight) {
            sample *= 2;
        }
        return sample;
    }
}
