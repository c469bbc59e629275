/*
 * Holds a fixed set of package names treated as messaging apps, which the app list ranks just
 * after locked apps, and an API-level check for the notification lock feature.
 */
package com.ali.babasecurity.privacyknight.app.notilock;

import android.os.Build;

import java.util.HashSet;

public final class NotificationAppFilter {

    /**
     * Filled once in the static block below and not changed by this class after that.
     */
    private static HashSet<String> messagingApps = new HashSet<>();

    static {
        messagingApps.add("com.facebook.orca");
        messagingApps.add("com.snapchat.android");
        messagingApps.add("com.facebook.katana");
        messagingApps.add("com.instagram.android");
        messagingApps.add("com.whatsapp");
        messagingApps.add("kik.android");
        messagingApps.add("com.google.android.apps.messaging");
        messagingApps.add("com.android.mms");
        messagingApps.add("com.skype.raider");
        messagingApps.add("com.imo.android.imoim");
        messagingApps.add("com.jb.gosms");
        messagingApps.add("com.twitter.android");
        messagingApps.add("com.facebook.moments");
        messagingApps.add("com.tencent.mm");
        messagingApps.add("com.bsb.hike");
        messagingApps.add("jp.naver.line.android");
        messagingApps.add("com.viber.voip");
    }

    public static boolean isMessagingApp(String packageName) {
        // Exact, case-sensitive package-name match; a null name is simply not found.
        return messagingApps.contains(packageName);
    }

    public static boolean isSupported() {
        // True on API level 18 and higher.
        return Build.VERSION.SDK_INT >= 18;
    }
}
