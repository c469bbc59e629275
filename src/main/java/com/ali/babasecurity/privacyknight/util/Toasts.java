/*
 * Static wrappers that show Android toasts; each skips its work when the context is null, except
 * showTopToast. showShortRes reuses one static Toast built from the application context, so
 * successive messages update that toast rather than creating new ones. The other methods build a
 * new toast on each call. Variants cover short and long durations, a custom inflated layout, and a
 * long toast placed near the top.
 */
package com.ali.babasecurity.privacyknight.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ali.babasecurity.privacyknight.R;

public final class Toasts {

    /**
     * Used only by showShortRes; created on first use and then kept in this static field.
     */
    static Toast lastToast;

    public static void showShort(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showShortRes(Context context, int strRes) {
        if (context != null) {
            if (lastToast == null) {
                lastToast = Toast.makeText(context.getApplicationContext(), strRes, Toast.LENGTH_SHORT);
                lastToast.show();
            } else {
                // Reuses the existing toast, changing its text instead of creating another.
                lastToast.setText(strRes);
                lastToast.setDuration(Toast.LENGTH_SHORT);
                lastToast.show();
            }
        }
    }

    public static void showCustomToast(Context context) {
        if (context != null) {
            Toast toast = new Toast(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.e5, null);
            TextView text = (TextView) view
                    .findViewById(R.id.v2);
            ImageView imageView = (ImageView) view.findViewById(R.id.v1);
            imageView.setImageResource(R.mipmap.a);
            text.setText(R.string.gm);
            toast.setView(view);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    public static void showLong(Context context, String message) {
        // Null or empty messages are skipped, unlike in showShort.
        if (!TextUtils.isEmpty(message) && context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static void showLongRes(Context context, int strRes) {
        // Resource id 0 is treated as no resource and skipped.
        if (strRes != 0 && context != null) {
            Toast.makeText(context, strRes, Toast.LENGTH_LONG).show();
        }
    }

    public static void showTopToast(Context context, String message) {
        Toast toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
        toast.setText(message);
        // Offset of 100 dp from the top, converted to pixels for the display's density.
        toast.setGravity(Gravity.TOP, 0, (int) DensityUtil.dpToPx(context.getResources(), 100));
        toast.show();
    }

}
