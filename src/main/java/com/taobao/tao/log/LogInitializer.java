/*
 * Holds the process-wide static state of the logging library: application context, log directory,
 * debug flag, the remote-command channel table, and identifiers fetched lazily from a
 * LogInfoProvider and then cached. init must run before the directory getters return anything but
 * null. When external storage is available, init also registers a connectivity receiver, a
 * memory-trim callback and a page-switch logger. The receiver cancels an upload in progress when
 * WiFi is not connected. When the active network type differs from the one in the broadcast, it
 * restarts an upload whose file list and parameters were saved in default shared preferences.
 * cleanLogFiles stops the LogCache writer and empties the log directory.
 */
package com.taobao.tao.log;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.taobao.tao.log.cache.LogCache;
import com.taobao.tao.log.cache2.AssistLogCache;
import com.taobao.tao.log.cache2.PageSwitchLogger;
import com.taobao.tao.log.upload.UploadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LogInitializer {
    private static Context appContext = null;
    private static String logDir = null;
    private static String logSubDir = null;
    private static int logLevel = LogMode.DEFAULT;
    private static String appKey;
    private static String deviceId;
    private static String userId;
    private static String channelId;
    /**
     * Maps a channel name to its handler; a Hashtable rejects null keys, so findChannel checks for
     * null first.
     */
    private static Map<String, LogConfigBase> channels = new Hashtable();

    static {
        // The "tlog" channel is the log switch itself: command 65526 with commandID 1 turns
        // logging on, 0 off; any other value is refused.
        channels.put("tlog", new LogConfigBase() {
            @Override
            public boolean isEnabled() {
                // maxSize, inherited from LogConfigBase, carries the requested value here; with no
                // LogController set, nothing is toggled and the command is reported as failed.
                if (callback == null || (maxSize != 0 && maxSize != 1)) {
                    return false;
                }
                callback.setEnabled(maxSize == 1);
                return true;
            }
        });
    }
    private static boolean debugMode = false;
    private static LogController callback = null;
    private static LogInfoProvider infoProvider = null;
    private static String appVersion;
    /**
     * -1 marks the offset as not yet computed, so getTimeOffset fills it on first use.
     */
    private static long timeOffset = -1;
    /**
     * Keeps a reference to the receiver registered in init.
     */
    private static BroadcastReceiver connectionReceiver;

    @TargetApi(14)
    public static void init(Context context) {
        try {
            if (context != null) {
                appContext = context.getApplicationContext();
                debugMode = checkDebuggable(appContext);
                // getExternalFilesDir(null) returns null when external storage is unavailable;
                // logDir then stays null and none of the listeners below are registered.
                if (appContext.getExternalFilesDir(null) != null) {
                    logDir = appContext.getExternalFilesDir(null).getAbsolutePath();
                    String platformName = null;
                    String subDir;
                    if (TextUtils.isEmpty(platformName)) {
                        subDir = "logs";
                    } else {
                        subDir = null;
                    }
                    // With the subdirectory "logs", getLogDir yields "<external files dir>/logs".
                    logSubDir = subDir;
                    if (!TextUtils.isEmpty(platformName)) {
                        TLogConstants.platformName = platformName;
                    }
                    connectionReceiver = new ConnectionChangeReceiver();
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                    // Registered on the application context, so the receiver is tied to the
                    // application rather than to an activity.
                    appContext.registerReceiver(connectionReceiver, intentFilter);
                    context.registerComponentCallbacks(new MemoryTrimListener());
                    // The page-switch logger is attached only when the caller passed the
                    // Application itself; passing an Activity skips it.
                    if (context instanceof Application) {
                        ((Application) context).registerActivityLifecycleCallbacks(new PageSwitchLogger());
                    }
                } else {
                    logDir = null;
                }
            }
        } catch (NullPointerException e) {
            logDir = null;
        }
    }

    @TargetApi(14)
    static final class MemoryTrimListener implements ComponentCallbacks2 {
        public final void onConfigurationChanged(Configuration configuration) {
        }

        public final void onLowMemory() {
        }

        public final void onTrimMemory(int i) {
            // 20 == TRIM_MEMORY_UI_HIDDEN
            if (i == 20) {
                // The assist cache is flushed before the main LogCache.
                AssistLogCache.getInstance().flush();
                LogCache.getInstance().flush();
            }
        }
    }

    /**
     * Reacts to connectivity broadcasts by cancelling uploads when WiFi is not connected, or by
     * resuming a saved upload when WiFi is up.
     */
    static final class ConnectionChangeReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, final Intent intent) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                // type 1 is the WiFi network
                NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getNetworkInfo(1) : null;
                // Without a connected WiFi network, an upload in progress is cancelled only if its
                // handler thread is still alive; the method returns in every case, so no saved
                // upload is started.
                if (networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTED) {
                    Log.i("TLog.TLogInitializer", "The network is not WiFi and cancel the upload Task!");
                    UploadManager instance = UploadManager.getInstance(context);
                    if (instance.uploading) {
                        if (instance.handler.getLooper().getThread().isAlive()) {
                            // 3 cancels the running upload
                            instance.handler.sendEmptyMessage(3);
                            TLog.logi(UploadManager.TAG, " The thread isAlive!");
                        }
                        TLog.logi(UploadManager.TAG, "The ConnectionChangeReceiver to sendEmptyMessage(UPLOAD_CANCEL)");
                    }
                    return;
                }
                // The broadcast's "networkInfo" extra is compared with the active network, and a
                // saved upload resumes only when their types differ. A missing extras bundle
                // throws, and the catch at the end absorbs it.
                NetworkInfo networkInfo2 = (NetworkInfo) intent.getExtras().get("networkInfo");
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null && networkInfo2 != null && activeNetworkInfo.getType() != networkInfo2.getType()) {
                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // The pending upload's file list, ids, extra data and type persist in default
                    // shared preferences, so an upload can be restarted after a connectivity
                    // change.
                    if (defaultSharedPreferences.contains("tlog_upload_files")) {
                        Set<String> stringSet = defaultSharedPreferences.getStringSet("tlog_upload_files", null);
                        if (stringSet != null && stringSet.size() != 0) {
                            UploadManager uploadManager = UploadManager.getInstance(context);
                            // Returns without starting anything while an upload is running,
                            // leaving the saved task in preferences.
                            if (uploadManager.uploading) {
                                Log.i("TLog.TLogInitializer", "There is upload task doing now !");
                                return;
                            }
                            Iterator<String> it = stringSet.iterator();
                            ArrayList files = new ArrayList();
                            while (it.hasNext()) {
                                files.add(it.next());
                            }
                            uploadManager.setFiles(files);
                            HashMap extraParams = new HashMap();
                            String userId = defaultSharedPreferences.getString("userId", null);
                            String serviceId = defaultSharedPreferences.getString("serviceId", null);
                            String serialNumber = defaultSharedPreferences.getString("serialNumber", null);
                            String taskId = defaultSharedPreferences.getString("taskId", null);
                            // extData stays null when no extra data was saved or the stored string
                            // is null.
                            com.alibaba.fastjson.JSONObject extData = null;
                            if (defaultSharedPreferences.contains("tlog_upload_extdata")) {
                                String extDataJson = defaultSharedPreferences.getString("tlog_upload_extdata", null);
                                if (extDataJson != null) {
                                    extData = com.alibaba.fastjson.JSON.parseObject(extDataJson);
                                }
                            }
                            // When no type was saved, the type defaults to "server".
                            String uploadType = defaultSharedPreferences.getString("tlog_upload_type", "server");
                            extraParams.put("userId", userId);
                            extraParams.put("serviceId", serviceId);
                            extraParams.put("serialNumber", serialNumber);
                            extraParams.put("taskId", taskId);
                            // The file list, parameters, extra data and type are all assigned
                            // before startUpload is called.
                            uploadManager.extraParams = extraParams;
                            uploadManager.extData = extData;
                            uploadManager.uploadType = uploadType;
                            uploadManager.startUpload();
                            Log.i("TLog.TLogInitializer", "upload the log files!");
                        }
                    }
                }
            } catch (Throwable th) {
            }
        }
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setCallback(LogController logController) {
        callback = logController;
    }

    public static LogController getCallback() {
        return callback;
    }

    public static Context getContext() {
        return appContext;
    }

    public static String getLogDir() {
        // Returns null until init has found external storage; otherwise returns "<external files
        // dir>/logs".
        if (logDir != null) {
            return logDir + File.separator + logSubDir;
        }
        return null;
    }

    public static String getExtDataDir() {
        if (logDir != null) {
            // Returns "<external files dir>/logs/ext_data", or null before init succeeds.
            return logDir + File.separator + logSubDir + File.separator + "ext_data";
        }
        return null;
    }

    public static String getAssistDataDir() {
        if (logDir != null) {
            // Returns "<external files dir>/logs/assist_data", or null before init succeeds.
            return logDir + File.separator + logSubDir + File.separator + "assist_data";
        }
        return null;
    }

    public static void cleanLogFiles() {
        // The writer is stopped first: it is marked not started, its queued what==1 messages are
        // removed, its looper is quit, and its open file is flushed before the directory is
        // emptied.
        LogCache instance = LogCache.getInstance();
        instance.started = false;
        if (instance.handler != null) {
            instance.handler.removeMessages(1);
            instance.handler.getLooper().quit();
        }
        if (instance.currentFile != null) {
            instance.currentFile.flush();
        }
        if (logDir != null) {
            File file = new File(logDir + File.separator + logSubDir);
            if (file.exists() && file.isDirectory()) {
                File[] listFiles = file.listFiles();
                int i = 0;
                while (listFiles != null && i < listFiles.length) {
                    // File.delete removes only files and empty directories, so non-empty
                    // subdirectories such as ext_data remain; failed deletions are ignored.
                    listFiles[i].delete();
                    i++;
                }
            }
        }
    }

    private static boolean checkDebuggable(Context context) {
        // Reads FLAG_DEBUGGABLE from the app's manifest flags; any exception yields false.
        boolean debuggable = false;
        try {
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                debuggable = true;
            }
            return debuggable;
        } catch (Exception e) {
            return false;
        }
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static String getAppKey() {
        // The key is cached after the first lookup. Without a provider, or if the provider throws,
        // the result is "". If the provider returns null, null is returned and the provider is
        // asked again on the next call.
        String str = "";
        try {
            if (appKey != null) {
                return appKey;
            }
            if (infoProvider != null) {
                appKey = infoProvider.getAppKey();
                str = appKey;
            }
            return str;
        } catch (Throwable th) {
            return str;
        }
    }

    public static String getDeviceId() {
        // Cached after the first non-null provider result; without a provider the result is "".
        // Unlike getAppKey, exceptions from the provider propagate to the caller.
        if (deviceId != null) {
            return deviceId;
        }
        if (infoProvider != null) {
            deviceId = infoProvider.getDeviceId(appContext);
            return deviceId;
        }
        return "";
    }

    public static String getChannelId() {
        // Caches whatever infoProvider.getUserId(appContext) returns; without a provider the
        // result is "".
        if (channelId != null) {
            return channelId;
        }
        if (infoProvider != null) {
            channelId = infoProvider.getUserId(appContext);
            return channelId;
        }
        return "";
    }

    public static String getAppVersion() {
        // Cached like getDeviceId, from the provider's getAppVersion(appContext).
        if (appVersion != null) {
            return appVersion;
        }
        if (infoProvider != null) {
            appVersion = infoProvider.getAppVersion(appContext);
            return appVersion;
        }
        return "";
    }

    public static void setInfoProvider(LogInfoProvider logInfoProvider) {
        // Values already cached are not refreshed when a new provider is set.
        infoProvider = logInfoProvider;
    }

    public static String getUserId() {
        // Null until setUserId is called; there is no provider fallback.
        return userId;
    }

    /** The user the remote log commands come from (set by TLogCommandParser). */
    public static void setUserId(String user) {
        userId = user;
    }

    public static long getTimeOffset() {
        // Computed from LogUtils.getNextRotateTime while negative, so passing a negative value to
        // setTimeOffset forces a recompute on the next call.
        if (timeOffset < 0) {
            timeOffset = LogUtils.getNextRotateTime();
        }
        return timeOffset;
    }

    public static LogConfigBase findChannel(String str) {
        // Hashtable.get(null) would throw, so a null name returns null, as an unknown name does.
        if (str == null) {
            return null;
        }
        return (LogConfigBase) channels.get(str);
    }

    public static void setTimeOffset(long j) {
        timeOffset = j;
    }
}
