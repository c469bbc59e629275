package com.ut.mini;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.ut.mini.core.sign.UTSecuritySDKRequestAuthentication;

/**
 * Stand-in for the UT analytics SDK entry (Alibaba's own, not fetched): keeps the settings it is
 * given and hands out one default tracker, which keeps and logs each hit.
 */
public class UTAnalytics {
    private static final UTAnalytics INSTANCE = new UTAnalytics();
    private final UTTracker defaultTracker = new UTTracker();
    Context context;
    String channel;
    boolean crashHandlerOn = true;
    boolean debug;
    UTSecuritySDKRequestAuthentication authentication;

    public static UTAnalytics getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAppApplicationInstance(Application application) {
        if (context == null) {
            context = application;
        }
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void turnOffCrashHandler() {
        crashHandlerOn = false;
    }

    public void setRequestAuthentication(UTSecuritySDKRequestAuthentication authentication) {
        this.authentication = authentication;
    }

    public void turnOnDebug() {
        debug = true;
        Log.i("UTAnalytics", "debug on");
    }

    public UTTracker getDefaultTracker() {
        return defaultTracker;
    }
}
