/*
 * Keeps one SharedPreferences handle, built from the application context and rebuilt when a
 * different context arrives; saveBoolean writes one key through it with apply.
 */
package com.yunos.faceunlock.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The face code's handle on the app's "prefs.default" file.
 */
public final class PrefsStore {
    private static PrefsStore instance;

    public final SharedPreferences prefs;
    private final Context context;

    private PrefsStore(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("prefs.default", Context.MODE_PRIVATE);
    }

    public static synchronized PrefsStore getInstance(Context context) {
        // Uses the given context when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // An identity check, so the cached handle always belongs to the context just passed.
        if (instance == null || instance.context != app) {
            instance = new PrefsStore(app);
        }
        return instance;
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        getInstance(context).prefs.edit().putBoolean(key, value).apply();
    }
}
