/*
 * Lazily creates one shared PushManager that holds the application context, a content resolver and
 * the system NotificationManager, which NotificationIconTarget uses to post notifications.
 */
package com.ali.babasecurity.privacyknight.app.push;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;

public class PushManager {
    private static PushManager instance = null;
    public final Context context;
    public final ContentResolver contentResolver;
    public NotificationManager notificationManager;

    private PushManager(Context context) {
        this.context = context.getApplicationContext();
        this.contentResolver = context.getContentResolver();
        this.notificationManager = (NotificationManager) context.getSystemService("notification");
    }

    public static PushManager getInstance(Context context) {
        synchronized (PushManager.class) {
            // Only the first caller's context is used; later calls return the same instance
            // whatever context they pass.
            if (instance == null) {
                synchronized (PushManager.class) {
                    instance = new PushManager(context);
                }
            }
        }
        return instance;
    }
}
