package com.ali.babasecurity.privacyknight.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.util.DeviceUtils;

public final class AppStoreUtils {

    /**
     * Returns the first account of type "com.google" in the order AccountManager lists them, or
     * null when the device has none.
     */
    public static Account getGoogleAccount() {
        AccountManager accountManager = AccountManager.get(PrivacyShieldApplication.getInstance());
        Account[] accounts = accountManager.getAccountsByType("com.google");
        Account account = null;
        if (accounts.length > 0) {
            account = accounts[0];
        }
        return account;
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a name that is not installed; the catch
     * leaves the result false.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        boolean installed = false;
        PackageManager pm = context.getPackageManager();
        try {
            Object appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA );
            if (appInfo != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    public static void openAppStore(Context context) {
        String url = "market://details?id=";
        String channel = DeviceUtils.getChannel(context);
        if("10005474".equalsIgnoreCase(channel)) {
            url = "amzn://apps/android?p=";
        }

        // This branch returns on its own, so the ActivityNotFoundException fallback below never
        // applies to it.
        if("212200".equalsIgnoreCase(channel)
                && !isPackageInstalled(context, "play.google.com")) {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="
                    + context.getPackageName());
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            try {
                context.startActivity(i);
            } catch (Exception e) {
                LogUtil.error("AccountUtils", e.toString());
            }
            return;
        }
        Uri uri = Uri.parse(url + context.getPackageName());
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            LogUtil.error("AccountUtils", e.toString());
            String suburl = "https://play.google.com/store/apps/details?id=";
            if("10005474".equalsIgnoreCase(channel)) {
                suburl = "http://www.amazon.com/gp/mas/dl/android?p=";
            }
            uri = Uri.parse(suburl + context.getPackageName());
            Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                context.startActivity(webIntent);
            } catch (Exception webError) {
                LogUtil.error("AccountUtils", webError.toString());
            }
        } catch (Exception e) {
            LogUtil.error("AccountUtils", e.toString());
        }
    }

    public static boolean isAmazonStore(Context context) {
        String channel = DeviceUtils.getChannel(context);
        if("10005474".equalsIgnoreCase(channel)) {
            return true;
        }
        return false;
    }
}
