/*
 * Singleton that drives the app's self-upgrade: it parses cached update JSON from preferences,
 * checks connectivity, and in startUpgrade does one of three things. It opens the app store for
 * one channel, reopens a previously verified APK whose stored md5 matches, or downloads the APK,
 * asking first when not on Wi-Fi. Downloading runs on a MultiThreadDownloader thread, which splits
 * the file into byte ranges for DownloadThread instances and posts progress Messages to a Handler
 * made in downloadAndInstall. At 100% that Handler checks the file's MD5, stores the md5 and path
 * in preferences for startUpgrade to reuse, and launches the package installer.
 */
package com.ali.babasecurity.privacyknight.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.view.MessageDialog;
import com.ali.babasecurity.privacyknight.util.AppStoreUtils;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.ali.babasecurity.util.DeviceUtils;
import com.ali.babasecurity.util.StorageUtils;
import com.taobao.wireless.security.sdk.securesignature.ISecureSignatureComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * APP更新操作辅助类
 */
public final class UpgradeHelper {

    /**
     * Eagerly created singleton, returned by getInstance.
     */
    private static final UpgradeHelper INSTANCE = new UpgradeHelper();
    /**
     * Relative directory that getUpgradeDir appends to either the external storage path or the
     * app's files directory.
     */
    private static final String UPGRADE_PATH = ".upgrade" + File.separatorChar + "apk";
    /**
     * 签名组件
     */
    public ISecureSignatureComponent signatureComponent;
    /**
     * Upgrade switch returned by isNetworkReady; it starts as true.
     */
    boolean enabled = true;
    /**
     * Last parsed upgrade info; getUpgradeInfo replaces it only when the cached JSON reports an
     * update, and otherwise returns the previous value.
     */
    UpgradeInfo upgradeInfo = new UpgradeInfo();

    private UpgradeHelper() {
    }

    public final UpgradeInfo getUpgradeInfo() {
        // read the cached upgrade data.
        String cachedData = PrefsUtils.getRawString("pref_key_upgrade_data_str");
        // A missing or empty cache skips parsing and returns the current upgradeInfo unchanged.
        if (cachedData != null && cachedData.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(cachedData);
                // optBoolean gives false when the key is missing, which also leaves upgradeInfo
                // untouched.
                boolean hasAvailableUpdate = jsonObject.optBoolean("hasAvailableUpdate");
                if (hasAvailableUpdate) {
                    // getJSONObject throws JSONException when updateInfo is missing or is not an
                    // object; the exception is caught below and the old value is kept.
                    JSONObject updateInfo = jsonObject.getJSONObject("updateInfo");
                    if (updateInfo != null && !JSONObject.NULL.equals(updateInfo)) {
                        upgradeInfo = UpgradeInfo.fromJson(updateInfo);
                    }
                }
            } catch (JSONException exJSON) {
                LogUtil.error("UpgradeProcessHelper", exJSON.getMessage());
            } catch (Exception ex) {
                LogUtil.error("UpgradeProcessHelper", ex.getMessage());
            }
        }
        return upgradeInfo;
    }

    /**
     * 检查网络是否可用，并返回升级开关状态
     */
    public final boolean isNetworkReady(boolean force) {
        boolean ready = false;
        // Without force, no connectivity check is done and no toast is shown; the switch is
        // returned directly.
        if (!force) {
            return this.enabled;
        } else {
            PrivacyShieldApplication application;
            ConnectivityManager connectivityManager = (ConnectivityManager) (application = PrivacyShieldApplication.getInstance()).getSystemService("connectivity");
            // Types 1 and 0 are ConnectivityManager.TYPE_WIFI and TYPE_MOBILE; either one being
            // connected or connecting counts as online.
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(1);
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(0);
            boolean netOk = false | (wifiInfo != null && wifiInfo.isConnectedOrConnecting())
                    | (mobileInfo != null && mobileInfo.isConnectedOrConnecting());
            // When offline, a toast is shown and false is returned whatever the switch holds.
            if (!netOk) {
                Toasts.showLongRes(application, R.string.ht);
            } else {
                ready = this.enabled;
            }
        }
        return ready;
    }

    public static UpgradeHelper getInstance() {
        return INSTANCE;
    }

    public static boolean isSpecialChannel() {
        // Compares the device channel with a fixed id; a match makes startUpgrade open the app
        // store instead of downloading.
        return "212200".equals(DeviceUtils.getChannel(PrivacyShieldApplication.getInstance()));
    }

    public static String getUpgradeDir() {
        String storePath = StorageUtils.getExternalStoragePath();
        // External storage is preferred; an empty path falls back to the files directory plus
        // /.upgrade/apk.
        return !TextUtils.isEmpty(storePath) ?
                storePath + File.separatorChar + UPGRADE_PATH :
                PrivacyShieldApplication.getInstance().getFilesDir().getAbsolutePath() + File.separatorChar + UPGRADE_PATH;
    }

    /**
     * 开始升级
     */
    public final boolean startUpgrade(final Activity activity,
                                      final String url,
                                      final String md5,
                                      final boolean finishAfter) {
        // The result is true only when an upgrade path is taken at once: the app store is opened,
        // the cached md5 matches, or a Wi-Fi download starts. A null activity, the non-Wi-Fi
        // dialog path and any exception give false.
        boolean versionOk = false;
        if (activity != null) {
            try {
                if (isSpecialChannel()) {
                    AppStoreUtils.openAppStore(activity);
                    versionOk = true;
                }else{
                    String cachedApkMd5 = PrefsUtils.getRawString("PRE_KEY_CURRENT_LOADED_APK_MD5");
                    // A matching stored md5 means a download for this version was verified
                    // earlier. The saved file is hashed again before the installer opens, and if
                    // it is gone or altered nothing is launched, though true is still returned.
                    if (cachedApkMd5 != null && cachedApkMd5.equals(md5)) {
                        String cachedApkPath = PrefsUtils.getRawString("PRE_KEY_CURRENT_LAODED_PAK_PATH");
                        if(cachedApkPath != null) {
                            File apkFile = new File(cachedApkPath);
                            if (apkFile.exists() && matchesMd5(apkFile, md5)) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                // NEW_TASK is required because the application context, not the
                                // activity, starts the installer.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                                PrivacyShieldApplication.getInstance().startActivity(intent);
                                StatisticsFacade.trackEvent("show_install_page");
                            }
                        }
                        versionOk = true;
                    } else {
                        NetworkInfo networkInfo = ((ConnectivityManager) PrivacyShieldApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                        // No active network also counts as not Wi-Fi, so the user is asked before
                        // downloading.
                        boolean isWifi = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
                        if (!isWifi) {
                            MessageDialog.AlertDialogBuilder builder = new MessageDialog.AlertDialogBuilder(activity);
                            builder.setMessage(R.string.nq);
                            // The download starts only from the positive button, while all three
                            // dialog outcomes finish the activity when finishAfter is set.
                            MessageDialog.AlertDialogBuilder positiveBuilder = builder.setPositiveButton(R.string.bk, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    UpgradeHelper.this.downloadAndInstall(url, md5);
                                    if (finishAfter) {
                                        activity.finish();
                                    }
                                }
                            });
                            positiveBuilder.title = activity.getResources().getString(R.string.c4);
                            positiveBuilder.icon = activity.getResources().getDrawable(R.drawable.m6);
                            builder.setNegativeButton(new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    if (finishAfter) {
                                        activity.finish();
                                    }

                                }
                            });
                            builder.onCancelListener = new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    if (finishAfter) {
                                        activity.finish();
                                    }

                                }
                            };
                            // show() returns at once, so versionOk stays false on this path even
                            // if the user later accepts.
                            builder.create().show();
                        } else {
                            this.downloadAndInstall(url, md5);
                            if (finishAfter) {
                                activity.finish();
                            }
                            versionOk = true;
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception, including one from building the dialog or looking up the network,
                // is logged and reported as false.
                LogUtil.error("UpgradeProcessHelper", ex.getMessage());
                versionOk = false;
            }
        }
        return versionOk;
    }


    /**
     * 下载安装
     */
    private void downloadAndInstall(final String url, final String md5) {
        Toasts.showLong(PrivacyShieldApplication.getInstance(), PrivacyShieldApplication.getInstance().getResources().getString(R.string.m2));
        // The Handler binds to the calling thread's Looper, so this method must run on a thread
        // that has one, such as the main thread; handleMessage runs there while the downloader
        // thread posts to it.
        Handler progressHandler = new Handler() {
            // The downloader keeps posting 100% messages until its threads end, so this flag makes
            // the verification and install run once.
            private boolean installHandled;

            @Override
            public final void handleMessage(Message msg) {
                if (msg != null) {
                    Bundle data = msg.getData();
                    if (data != null) {
                        int fileSize = data.getInt("fileSize");
                        int downloadedSize = data.getInt("downloadedSize");
                        if (fileSize != 0) {
                            // The percentage is truncated to an int and must equal exactly 100;
                            // for example, 999 of 1000 bytes gives 99 and waits, while 1000 of
                            // 1000 goes ahead. A zero fileSize never reaches this check.
                            if (!installHandled && Double.valueOf(downloadedSize * 1.0D / fileSize * 100.0D).intValue() == 100) {
                                installHandled = true;
                                String fileName = data.getString("downloadFileName");
                                if (fileName != null) {
                                    File apkFile = new File(fileName);
                                    // A failed md5 check still uses up installHandled, so later
                                    // messages do not retry the install.
                                    if (apkFile.exists() && matchesMd5(apkFile, md5)) {
                                        // startUpgrade reads these keys to reuse the verified file
                                        // instead of downloading it again.
                                        PrefsUtils.putString("PRE_KEY_CURRENT_LOADED_APK_MD5", md5).apply();
                                        PrefsUtils.putString("PRE_KEY_CURRENT_LAODED_PAK_PATH", fileName).apply();
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                                        PrivacyShieldApplication.getInstance().startActivity(intent);
                                        Toasts.showLongRes(PrivacyShieldApplication.getInstance(), R.string.ng);
                                        StatisticsFacade.trackEvent("show_install_page");
                                        StatisticsFacade.trackEvent("download_succeed");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        File upgradeDir = new File(getUpgradeDir());
        // The directory is created before the downloader writes privacyknight.apk into it.
        if (!upgradeDir.exists()) {
            upgradeDir.mkdirs();
        }

        (new MultiThreadDownloader(url, getUpgradeDir() + "/privacyknight.apk", progressHandler)).start();
    }

    /**
     * 校验文件的 MD5 是否与期望值一致
     */
    private static boolean matchesMd5(File file, String md5) {
        // An empty expected md5 never matches, so a download without an md5 is never installed.
        if (TextUtils.isEmpty(md5)) {
            return false;
        }
        FileInputStream input = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            input = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            // Each digest byte becomes two lowercase hex digits, giving a 32-character string that
            // is compared case-insensitively with the trimmed expected value.
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString().equalsIgnoreCase(md5.trim());
        } catch (Exception e) {
            LogUtil.error("UpgradeProcessHelper", e.getMessage());
            return false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 下载线程
     */
    public final class MultiThreadDownloader extends Thread {
        String url;
        String savePath;
        Handler progressHandler;
        /**
         * The constructor replaces the initializer's 5 with 1, so each download uses a single
         * thread covering the whole file.
         */
        private int threadCount = 5;
        private int blockSize;
        /**
         * Bytes left over by the integer split; they are not assigned to any thread, but they are
         * added to the progress count from the start.
         */
        private int remainder;

        public MultiThreadDownloader(String url, String savePath, Handler progressHandler) {
            this.url = url;
            this.threadCount = 1;
            this.savePath = savePath;
            this.progressHandler = progressHandler;
        }

        @Override
        public final void run() {
            DownloadThread[] threads = new DownloadThread[this.threadCount];

            try {
                URL downloadUrl = new URL(this.url);
                // A separate probe connection only reads the content length; each DownloadThread
                // opens its own connection.
                URLConnection probe = downloadUrl.openConnection();
                int contentLength = probe.getContentLength();
                if (probe instanceof HttpURLConnection) {
                    ((HttpURLConnection) probe).disconnect();
                }
                // With 1 thread and a 1003-byte file, blockSize is 1003 and remainder is 0; with 5
                // threads they would be 200 and 3.
                this.blockSize = contentLength / this.threadCount;
                this.remainder = contentLength % this.threadCount;
                File saveFile = new File(this.savePath);
                // The threads write into the file in place, so an earlier, longer download would
                // leave its tail behind.
                saveFile.delete();

                for (int i = 0; i < this.threadCount; ++i) {
                    // Thread i gets the inclusive range blockSize*i to (i+1)*blockSize-1, which is
                    // 0 to 1002 in the single-thread example.
                    DownloadThread thread = new DownloadThread(downloadUrl, saveFile, this.blockSize * i, (i + 1) * this.blockSize - 1);
                    thread.setName("Thread" + i);
                    thread.start();
                    threads[i] = thread;
                }

                // The loop polls without sleeping and posts one message per pass. It ends after a
                // pass finds every thread finished or no longer alive, so a thread that stopped on
                // an IOException also ends it.
                int isFinished = 0;
                // report progress until every download thread has ended
                while (isFinished == 0) {
                    int downloaded = this.remainder;
                    isFinished = 1;
                    for (int j = 0; j < threads.length; ++j) {
                        downloaded += threads[j].downloadedBytes;
                        if (!threads[j].finished && threads[j].isAlive()) {
                            isFinished = 0;
                        }
                    }

                    Handler handler = this.progressHandler;

                    if (handler != null) {
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putInt("downloadedSize", downloaded);
                        bundle.putInt("fileSize", contentLength);
                        // The file name is rebuilt from getUpgradeDir rather than taken from
                        // savePath; the handler reads it under downloadFileName.
                        bundle.putString("downloadFileName", UpgradeHelper.getUpgradeDir() + "/privacyknight.apk");
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                }
            } catch (Exception e) {
                // A failure here, such as a malformed URL, is only logged; the handler gets no
                // message, so no install happens.
                Log.e("UpgradeProcessHelper", e.getMessage());
            }
        }
    }
}
