package com.ali.babasecurity.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.ali.babasecurity.config.AppConfig;
import com.ali.babasecurity.log.LogUtil;

/**
 * Intent helpers: a guard for intents that came from outside, and the screens the app opens.
 */
public final class IntentChecker {

    private static final String TAG = "IntentChecker";

    /** The intent is there and its extras can be read (a foreign Parcelable would throw). */
    public static boolean isValid(Intent intent) {
        if (intent == null) {
            return false;
        }
        try {
            intent.getExtras();
            intent.hasExtra("");
            return true;
        } catch (Throwable e) {
            LogUtil.error(TAG, "bad intent: " + e);
            return false;
        }
    }

    /**
     * Opens the given web page screen with WEBVIEW_URL and WEBVIEW_TITLE; a url starting with "/"
     * (the official pages) is on the app's server.
     */
    public static void startWebActivity(Context context, Class<?> webActivity, String url, String title) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, webActivity);
        intent.putExtra("WEBVIEW_URL", url != null && url.startsWith("/") ? AppConfig.server() + url : url);
        intent.putExtra("WEBVIEW_TITLE", title);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        start(context, intent);
    }

    /** The system screen where the user grants usage access. */
    @TargetApi(21)
    public static void openUsageAccessSettings(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!start(context, intent)) {
            start(context, new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** The system's details page of an installed app. */
    public static void openAppDetails(Context context, String packageName) {
        if (context == null || packageName == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(context, intent);
    }

    /** Leaves the locked app for the home screen. */
    public static void exitLockedApp(Context context) {
        if (context == null) {
            return;
        }
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(context, home);
    }

    /** Starts an installed app from its launcher entry. */
    public static void launchApp(Context context, String packageName) {
        if (context == null || packageName == null) {
            return;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            start(context, intent);
        }
    }

    private static boolean start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            LogUtil.error(TAG, "cannot start " + intent + ": " + e);
            return false;
        }
    }
}
