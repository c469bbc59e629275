/*
 * Shows one translucent view pinned to the bottom of the screen as a system alert window, then
 * removes it after three seconds or when hide is called. Static fields are shared by show and
 * hide. show sets isShowing, schedules a Timer task that posts hide onto the main looper, and adds
 * the view. hide removes the view, clears the state and cancels the timer. A second show while the
 * view is up does nothing, so only one overlay exists at a time.
 */
package com.ali.babasecurity.privacyknight.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ali.babasecurity.privacyknight.R;

import java.util.Timer;
import java.util.TimerTask;

/**  
* @Description: 浮窗
*/
public final class FloatingOverlay {

    private static View overlayView = null;
    private static WindowManager windowManager = null;
    private static android.content.Context appContext = null;
    public static Boolean isShowing = false;
    private static Timer dismissTimer = null;

    public static void show(android.content.Context context) {
        if (isShowing || context == null) {
            return;
        }

        // The window manager comes from the application context, but inflation below still uses
        // the caller's context.
        appContext = context.getApplicationContext();
        FloatingOverlay.dismissTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on the Timer's own background thread, so the removal is posted
                // to the main looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        FloatingOverlay.hide();
                    }
                });
            }
        };

        // Auto-dismiss delay: 3 * 1000 = 3000 ms.
        FloatingOverlay.dismissTimer.schedule(task, 3 * 1000);

        // Set before addView, so a repeated show is ignored even if addView fails; the scheduled
        // hide then resets it.
        isShowing = true;
        windowManager = (WindowManager) appContext.getSystemService(android.content.Context.WINDOW_SERVICE);
        overlayView = LayoutInflater.from(context).inflate(R.layout.dh, null);
        overlayView.setOnKeyListener(new BackKeyListener());
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        localLayoutParams.format = PixelFormat.TRANSLUCENT;
        localLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        localLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        localLayoutParams.gravity = Gravity.BOTTOM;
        try {
            windowManager.addView(overlayView, localLayoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void hide() {
        // Guarded so hide does nothing to the window when no view is shown, for example when the
        // timer fires after a back-key hide.
        if (isShowing && overlayView != null) {
            try {
                windowManager.removeView(overlayView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            overlayView = null;
            isShowing = false;
        }
        // Cancelled on every call, which drops a pending dismiss task when the overlay is hidden
        // early.
        if (FloatingOverlay.dismissTimer != null) {
            FloatingOverlay.dismissTimer.cancel();
        }
    }
}
