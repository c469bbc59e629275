/*
 * Static helpers that read device and app facts from an Android Context. They cover a hashed
 * device identifier, locale country and language, a model/release/version string, and the app's
 * version name. They also read the "channel" and "environment" manifest meta-data, and run a
 * region check built on channel and locale. No state is shared; each method queries the system on
 * every call and logs failures rather than rethrowing the ones it catches.
 */
package com.ali.babasecurity.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import com.ali.babasecurity.log.LogUtil;

/**
 * 设备相关工具类.
 *
 */
public final class DeviceUtils {

    /**
     * 获取设备标识.
     *
     * @param context context
     * @return 设备标识
     */
    public static String getDeviceUniqueId(Context context) {
        // A null context yields an empty identifier instead of throwing.
        if (context == null) {
            return "";
        }
        try {
            //IMEI码
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            // Each identifier part falls back to "" when access is denied (SecurityException,
            // logged) or the value is null, so the hash is still computed from whatever parts
            // remain.
            String deviceId = null;
            try {
                deviceId = tm.getDeviceId();
            } catch (SecurityException s) {
                LogUtil.warn("DeviceUtils", s.toString());
            }
            if (deviceId == null) {
                deviceId = "";
            }

            String macAddress = null;
            WifiManager wm = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            try {
                WifiInfo wifiInfo = wm.getConnectionInfo();
                if (wifiInfo != null) {
                    macAddress = wifiInfo.getMacAddress();
                }
            } catch (SecurityException s) {
                LogUtil.warn("DeviceUtils", s.toString());
            }
            if (macAddress == null) {
                macAddress = "";
            }

            // The Android ID needs no runtime permission here, but it is still null-guarded like
            // the other parts.
            String androidID = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (androidID == null) {
                androidID = "";
            }

            StringBuilder sb = new StringBuilder();
            // The order is Android ID, then device ID, then MAC; reordering changes the hashed
            // result, so identifiers produced earlier would no longer match.
            sb.append(androidID).append(deviceId).append(macAddress);
            return SecurityUtils.md5Decimal(sb.toString());
        } catch (Throwable e) {
            LogUtil.error("DeviceUtils", e.getMessage());
        }
        return "";
    }

    public static String getCountry(Context context) {
        // The context must be non-null; the country code comes from the configuration's default
        // locale.
        return context.getResources().getConfiguration().locale.getCountry();
    }

    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /** Model, Android release and app version, e.g. "Pixel 4 / Android 10 / 1.2.0". */
    public static String getDeviceInfo(Context context) {
        // With a null context the version part is empty, leaving a trailing " / ".
        return android.os.Build.MODEL + " / Android " + android.os.Build.VERSION.RELEASE + " / "
                + (context == null ? "" : getAppVersionName(context));
    }

    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            // Flags 0 asks only for basic package info; "" is returned when the package lookup
            // fails.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.error("DeviceUtils", e.toString());
        }
        return versionName;
    }

    public static String getChannel(Context context) {
        if (null == context) {
            return "";
        }
        String channel = "";
        try {
            // The value is converted with toString, so a numeric meta-data entry comes back as its
            // digits.
            Object objChannel = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .get("channel");
            if (objChannel != null) {
                channel = objChannel.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.error("DeviceUtils", "Could not found metaData channel");
        }
        return channel;
    }

    public static int getEnvironment(Context context) {
        String env = "";
        // The default is 2 unless the meta-data reads exactly "0" or "1"; for example, "3" or a
        // missing entry both give 2.
        int nEnv = 2;
        try {
            Object objEnv = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .get("environment");
            if (objEnv != null) {
                env = objEnv.toString();
            }
            if ("0".equals(env)) {
                nEnv = 0;
            } else if ("1".equals(env)) {
                nEnv = 1;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.error("DeviceUtils", "Could not found metaData environment");
        }
        return nEnv;
    }

    public static boolean isRegionAllowed(Context context) {
        // Access is allowed by default, including for a null context; every branch below only ever
        // denies.
        boolean isAllowed = true;
        String channel;
        if(context != null) {
            channel = getChannel(context);
            // Language codes come from Locale.getLanguage, so they are compared in lower case.
            if ("10005923".equals(channel) ||
                    "ru".equals(getLanguage(context))) {
                isAllowed = false;
            } else if("10005612".equals(channel)) {
                isAllowed = false;
            }else if("de".equals(getLanguage(context)) ||
                    "ko".equals(getLanguage(context)) ||
                    "ja".equals(getLanguage(context)) ||
                    "it".equals(getLanguage(context)) ||
                    "fr".equals(getLanguage(context))) {
                isAllowed = false;
            } else if("GB".equals(getCountry(context))){
                isAllowed = false;
            }
        }
        return isAllowed;
    }
}
