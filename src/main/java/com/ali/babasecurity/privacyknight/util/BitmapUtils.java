/*
 * Bitmap helpers for views and share cards. createAppCard builds a portrait card from a
 * screenshot. When PackageContainer knows the package, the card has a coloured title bar with the
 * app's icon, a small badge, its label and a timestamp. The screenshot sits inset below, and faded
 * footer text with a scaled logo goes in the bottom-right corner. overlayCorner and createAppCard
 * recycle bitmaps they are given, so callers must not draw those inputs afterwards. The rest
 * convert between drawables and bitmaps, decode files smaller with EXIF rotation applied, measure
 * bitmap memory, tint icons and flatten pixels to grayscale bytes.
 */
package com.ali.babasecurity.privacyknight.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.packages.PackageContainer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class BitmapUtils {

    /**
     * Formats card timestamps as year-month-day hour:minute, in the default locale captured when
     * the class loads.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    /**
     * setBackground exists from API 16; older releases take the deprecated setBackgroundDrawable
     * to the same effect. A null view is ignored.
     */
    @SuppressLint("NewApi")
    public static void setViewBackground(View view, Drawable background) {
        if (view != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(background);
            } else {
                //noinspection deprecation
                view.setBackgroundDrawable(background);
            }
        }
    }

    /**
     * A BitmapDrawable hands back its own bitmap, so recycling the result also empties that
     * drawable. Other drawables are drawn into a new ARGB_8888 bitmap at their intrinsic size. A
     * drawable with no intrinsic size reports -1, so createBitmap throws and null is returned
     * after logging.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }
        try {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable
                    .getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap); 
            drawable.setBounds(0, 0, canvas.getWidth(),canvas.getHeight());	

            drawable.draw(canvas);
        } catch (Exception e) {
            LogUtil.error("BitmapUtils", e.getMessage());
        }

        return bitmap;
    }

    public static Drawable bitmapToDrawable(Context context, Bitmap bitmap) {
        BitmapDrawable bd =  new BitmapDrawable(context.getResources(), bitmap);
        return bd;
    }

    /**
     * inSampleSize is the downscale factor; for example, 4 keeps about a quarter of each
     * dimension. The result is then rotated by the EXIF angle. An empty path or a failed decode
     * returns null without rotating.
     */
    public static Bitmap decodeSampledBitmap(String bitmapPath, int inSampleSize) {
        Bitmap returnBitmap = null;
        if(TextUtils.isEmpty(bitmapPath)){
            return returnBitmap;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        returnBitmap = BitmapFactory.decodeFile(bitmapPath, options);
        int rotation = readExifRotation(bitmapPath);
        if(rotation != 0 && returnBitmap != null) {
            Matrix matrixRoate = new Matrix();
            matrixRoate.setRotate(rotation, returnBitmap.getWidth()/2, returnBitmap.getHeight()/2);
            // The filtered rotated copy swaps width and height for 90 and 270 degrees. The decoded
            // original is recycled only once the copy exists.
            Bitmap bitmap = Bitmap.createBitmap(returnBitmap, 0, 0, returnBitmap.getWidth(),
                    returnBitmap.getHeight(), matrixRoate, true);

            returnBitmap.recycle();
            returnBitmap = bitmap;
        }
        return returnBitmap;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees. Mirrored orientations, a missing tag and
     * an unreadable file all give 0, so no rotation is applied.
     */
    private static int readExifRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            LogUtil.warn("BitmapUtils", e.toString());
        }
        return 0;
    }

    /**
     * Draws foreground over the bottom-right of a copy of background. With a 120x120 background
     * and a 30x30 foreground, the top-left lands at 120-40=80 and 120-30-10=80, leaving a gap of a
     * third of the foreground width to the right and bottom edges. Both inputs are recycled; a
     * null background returns null before either is touched.
     */
    public static Bitmap overlayCorner(Bitmap background, Bitmap foreground) {
        if (background == null) {
            return null;
        }
        
        int bgWidth = background.getWidth();
        int bgHeight = background.getHeight();
        int fgWidth = foreground.getWidth();
        int fgHeight = foreground.getHeight();
        Bitmap newmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newmap);
        canvas.drawBitmap(background, 0, 0, null);
        canvas.drawBitmap(foreground, bgWidth - fgWidth * 4 / 3, bgHeight - fgHeight - fgWidth / 3, null);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        // 内存回收
        background.recycle();
        foreground.recycle();
        return newmap;
    }
    
    /**
     * The card takes the screenshot's size, swapped to portrait when the screenshot is wider than
     * tall. Sizes scale from appIconSize, the card height divided by 9.5. At 1900 pixels high the
     * icon is 200, the title bar 346, the icon offset 73, the badge 140 at (195,195), and the
     * title starts at x 346. screenshot and logo are recycled; appIcon is not.
     */
    public static Bitmap createAppCard(Bitmap screenshot,Bitmap logo, Bitmap appIcon, String packageName, long timestamp) {
        int bitmapWidth ;
        int bitmapHeight;
        Rect srcRect;
        Rect dstRect;
        Bitmap bitmap =null;

        if (screenshot == null) {
            return null;
        } 
        
        Paint paint = new Paint();
        Rect bounds = new Rect();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        int titleColor = PrivacyShieldApplication.getInstance().getResources().getColor(R.color.as);
        boolean rotated = false;

        int screenshotWidth = screenshot.getWidth();
        int screenshotHeight = screenshot.getHeight();
        
        if(screenshotWidth > screenshotHeight) {
            rotated = true;
            bitmapWidth = screenshot.getHeight();
            bitmapHeight = screenshot.getWidth();
        } else {
            rotated = false;
            bitmapWidth = screenshot.getWidth();
            bitmapHeight = screenshot.getHeight();
        }

        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();

        int appIconSize = (int) ((float) bitmapHeight / (float) 9.5);

        srcRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
        bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawARGB(255, 255, 255, 255);
        int internalMargin = PrivacyShieldApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.ew);
        Pair<String, Drawable> ss = PackageContainer.getInstance().getLabelAndIcon(packageName);
        // Without a label and icon, the screenshot fills the card inside the R.dimen.ew margin and
        // no title bar or date is drawn. The footer below is still added.
        if (ss == null || ss.second == null) {
            dstRect = new Rect(internalMargin, internalMargin , 
                    bitmapWidth - internalMargin,bitmapHeight - internalMargin);
            canvas.drawBitmap(screenshot, srcRect, dstRect, null);

        } else {
        
            String appName = ss.first;
            Drawable appIconDrawable = ss.second;
            int appTitleBarHeight = appIconSize * 2 * 13 / 15;
            int appIcon_x = (appTitleBarHeight - appIconSize) / 2;
            int appIcon_y = appIcon_x;
            int shield_x = appIcon_x + 11 * appIconSize / 18;
            int shield_y = appIcon_y + 11 * appIconSize / 18;
            int text_x = appIcon_x * 2 + appIconSize;
            int text_y = appIcon_y;

            Bitmap newAppIcon = Bitmap.createScaledBitmap(drawableToBitmap(appIconDrawable),
                    appIconSize, appIconSize, true);
            Bitmap newAppIcon2 = Bitmap.createScaledBitmap(appIcon,
                    appIconSize * 7 / 10, appIconSize * 7 / 10, true);

            paint.setColor(titleColor);
            canvas.drawRect(0, 0, bitmapWidth, appTitleBarHeight, paint);
            dstRect = new Rect(internalMargin, appTitleBarHeight + internalMargin,
                    bitmapWidth - internalMargin, bitmapHeight - internalMargin);
            if (rotated) {
                Matrix matrix = new Matrix();
                // Rotating by -90 degrees turns a landscape screenshot upright to match srcRect,
                // which uses the swapped portrait size. If making the rotated copy throws, the
                // screenshot is drawn unrotated instead.
                matrix.setRotate(-90, screenshot.getWidth() / 2, screenshot.getHeight() / 2);
                Bitmap bitmapRotate;
                try {
                    bitmapRotate = Bitmap.createBitmap(screenshot, 0, 0,
                            screenshot.getWidth(), screenshot.getHeight(), matrix, true);
                } catch (Exception e) {
                    // fall back to the unrotated screenshot
                    bitmapRotate = null;
                    canvas.drawBitmap(screenshot, srcRect, dstRect, null);
                }
                if (bitmapRotate != null) {
                    canvas.drawBitmap(bitmapRotate, srcRect, dstRect, null);
                }
            } else {
                canvas.drawBitmap(screenshot, srcRect, dstRect, null);
            }
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(newAppIcon, appIcon_x, appIcon_y, paint);
            canvas.drawBitmap(newAppIcon2, shield_x, shield_y, paint);
            paint.setTextSize(appIconSize * 4 / 10);
            String appNameText;
            // The R.string.gb format receives the app name. If formatting throws, or the measured
            // title would run past the card's right edge, the text becomes R.string.hu.
            try {
                appNameText = String.format(PrivacyShieldApplication.getInstance().getResources().getString(R.string.gb), appName);
            } catch (Exception e) {
                e.printStackTrace();
                appNameText = PrivacyShieldApplication.getInstance().getResources().getString(R.string.hu);;
            }
            paint.getTextBounds(appNameText,0,appNameText.length(),bounds);
            if(bounds.width() + text_x > bitmapWidth) {
                appNameText = PrivacyShieldApplication.getInstance().getResources().getString(R.string.hu);;
            }
            // Drops the baseline below the icon's top by seven eighths of the measured text
            // height, so the title's top sits near the icon's top.
            text_y += bounds.height() * 7 / 8;

            canvas.drawText(appNameText,text_x,text_y,paint);
            paint.setColor(PrivacyShieldApplication.getInstance().getResources().getColor(R.color.bm));
            paint.setTextSize(appIconSize * 10 / 40);
            // The date line sits half an icon below the title baseline, in R.color.bm and a
            // smaller size (50 px at icon size 200).
            text_y += appIconSize / 2;
            canvas.drawText(DATE_FORMAT.format(new Date(timestamp)),text_x,text_y,paint);
        }
        paint.setColor(Color.WHITE);
        // Alpha 125 of 255 draws the footer text and logo at about half opacity.
        paint.setAlpha(125);
        paint.setTextSize(appIconSize * 13 / 40);

        String advText = PrivacyShieldApplication.getInstance().getResources().getString(R.string.aa);
        paint.getTextBounds(advText, 0, advText.length(), bounds);
        int shieldHeight = bounds.height();
        // shieldHeight is the footer text height and becomes the scaled logo's width. shieldWidth
        // keeps the logo's aspect ratio and becomes its height, as the createScaledBitmap argument
        // order below shows.
        int shieldWidth = shieldHeight * logoHeight / logoWidth;
        
        int text_x1 = bitmapWidth - bounds.width() - bounds.height();
        int text_y1 = bitmapHeight - shieldWidth - shieldHeight / 3 + bounds.height() * 4 / 5;
        
        // The text's right edge sits one text height from the card edge. The logo, one text height
        // wide, ends half a text height before the text starts.
        int shield_x1 = bitmapWidth - shieldHeight - bounds.width() - bounds.height() * 3 / 2;

        int shield_y1 = bitmapHeight - shieldWidth - shieldHeight / 3;
        
        canvas.drawText(advText,text_x1,text_y1,paint);

        Bitmap newshield = Bitmap.createScaledBitmap(logo, shieldHeight,
                shieldWidth, true);
        canvas.drawBitmap(newshield, shield_x1, shield_y1, paint);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        
        screenshot.recycle();
        logo.recycle();
        return bitmap;
    }

    /**
     * Returns bytes: getByteCount from API 12, or row bytes times height before it, and 0 for
     * null. A 100x100 ARGB_8888 bitmap gives 40000.
     */
    public static int getBitmapSize(Bitmap bitmap) {
        int mb = 0;
        if (bitmap != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                int size = bitmap.getByteCount();
                mb = size;
            } else {
                int size = bitmap.getRowBytes() * bitmap.getHeight();
                mb = size;
            }
        }
        return mb;
    }

    /**
     * Tints the view's current drawable with the colour state list R.drawable.am.
     * DrawableCompat.wrap returns a drawable that takes the tint on every API level, so the
     * wrapped one must be set back on the view.
     */
    public static void tintImageView(ImageView view){
        final int iconColorResId = R.drawable.am;
        ColorStateList colors = ContextCompat.getColorStateList(view.getContext(),iconColorResId);

        //Apply theming to icons
        Drawable drawable = DrawableCompat.wrap(view.getDrawable());
        DrawableCompat.setTintList(drawable, colors);
        view.setImageDrawable(drawable);

    }

    /**
     * Returns one gray byte per pixel in row order, weighting red, green and blue 30, 59 and 11
     * percent and ignoring alpha. Red 200, green 100, blue 50 gives (6000+5900+550)/100 = 124.
     * Java bytes are signed, so levels above 127 read back negative, with white 255 as -1.
     */
    public static byte[] toGrayscaleBytes(Bitmap bmpOriginal) {
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();

        int[] pixels = new int[width * height];
        byte[] grayBytes = new byte[width * height];
        int red, green, blue;
        byte gray;

        bmpOriginal.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int clr = pixels[i];
            red = (clr & 0xff0000) >> 16;
            green = (clr & 0xff00) >> 8;
            blue = clr & 0xff;
            gray = (byte) ((30 * red + 59 * green + 11 * blue) / 100);
            grayBytes[i] = gray;
        }
        return grayBytes;
    }
}
