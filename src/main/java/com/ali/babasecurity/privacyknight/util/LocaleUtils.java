/*
 * Reports whether the device language contains "en" after lowercasing, except that channel
 * "212200" always answers false.
 */
package com.ali.babasecurity.privacyknight.util;

import android.content.Context;

import com.ali.babasecurity.util.DeviceUtils;

public final class LocaleUtils {

    public static boolean isEnglishUser(Context context) {
        String channel = DeviceUtils.getChannel(context);
        if("212200".equals(channel)) {
            return false;
        }

        return DeviceUtils.getLanguage(context).toLowerCase().contains("en");
    }
}
