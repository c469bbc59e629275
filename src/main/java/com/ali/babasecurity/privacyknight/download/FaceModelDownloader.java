/*
 * Drives a Downloader that fetches the face-model zip into the model directory, mirrors its
 * progress on a ProgressButton and on a custom notification, and unpacks the zip once the download
 * is complete. One shared instance from getInstance holds all state: byte counts, status text,
 * dialogs and flags such as nonWifiConfirmed and inForeground. The Downloader reports to handler:
 * 10001 and 10002 mark a network failure or a timeout, 0x101 carries a DownloadProgress snapshot,
 * and any other message carries a byte count in arg1 and an action in arg2. The extraction thread
 * started by unzipModel sends 0x102 when it finishes. onDownloadClicked is the user entry point,
 * and it pauses, resumes, unzips or opens face setup depending on the byte counts and which files
 * exist.
 */
package com.ali.babasecurity.privacyknight.download;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.activity.FaceLockSettingsActivity;
import com.ali.babasecurity.privacyknight.app.activity.MainActivity;
import com.ali.babasecurity.privacyknight.app.fragment.FaceModelDownloadFragment;
import com.ali.babasecurity.privacyknight.app.receiver.NotifyOnClickReceiver;
import com.ali.babasecurity.config.AppConfig;
import com.ali.babasecurity.privacyknight.app.view.MessageDialog;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.ProcessUtils;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.ali.babasecurity.privacyknight.widget.ProgressButton;
import com.ali.babasecurity.util.NetworkUtils;
import com.ali.babasecurity.util.StorageUtils;
import com.yunos.faceunlock.FaceDataStore;
import com.yunos.faceunlock.FaceModelLoader;
import com.yunos.faceunlock.SetupFaceLock;
import com.yunos.faceunlock.util.PrefsStore;
import com.yunos.faceunlock.download.DownloadProgress;
import com.yunos.faceunlock.download.Downloader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Holds the application context, so the instance can outlive activities. progressButton is a
 * public field that stays null until something assigns it, so UI updates check it before use.
 */
public class FaceModelDownloader {
    private static final String TAG = FaceModelDownloader.class.getSimpleName();
    private static FaceModelDownloader instance;
    /**
     * Relative path joined onto the storage root chosen by getModelDirectory, giving a nested
     * ".facemodel/zip" folder.
     */
    private static final String modelDirName = ".facemodel" + File.separatorChar + "zip";
    /**
     * Each path field calls getModelDirectory during construction, which also creates the
     * directory if it is missing.
     */
    private String modelZipPath = getModelDirectory() + File.separatorChar + "faceModel.zip";
    /**
     * midPath and dataPath are the extracted files. onDownloadClicked treats their presence as
     * proof that unzipping finished.
     */
    private String midPath = getModelDirectory() + File.separatorChar + "Face.mid";
    private String dataPath = getModelDirectory() + File.separatorChar + "MN.dat";
    /**
     * Set true by the handler whenever a network-failure or timeout message arrives.
     */
    public boolean downloadFailed = false;
    /**
     * Becomes true once the user accepts the mobile-data dialog. After that the handler no longer
     * pauses the download off Wi-Fi, and the notification shows a different hint text.
     */
    public boolean nonWifiConfirmed = false;
    /**
     * Measures download time for analytics. It is paused whenever the task is paused, and it
     * restarts when startMillis is reset to the current time on each resume.
     */
    DownloadTimer downloadTimer = new DownloadTimer();
    public Context context;
    public Downloader downloadTask;
    /**
     * Last reported byte counts. completeSize only moves forward in the default handler branch.
     * fileSize stays 0 until the Downloader or getProgress reports a size.
     */
    public int completeSize;
    public int fileSize;
    /**
     * Last status text shown. onDownloadClicked compares it with R.string.cx, which the failure
     * branch sets, to count retry clicks.
     */
    public String statusText = null;
    public NotificationManager notificationManager;
    private RemoteViews notificationViews;
    private Notification notification;
    public ProgressButton progressButton;
    private MessageDialog nonWifiDialog;

    /**
     * Wraps each prepared progress snapshot in a 0x101 message, so the button is updated on the
     * handler's thread rather than the caller's thread.
     */
    public Downloader.Callback downloadListener = new Downloader.Callback() {
        @Override
        public final void onPrepared(DownloadProgress progress) {
            Message msg = new Message();
            msg.what = 0x101;
            msg.obj = progress;
            handler.sendMessage(msg);
        }
    };

    MessageDialog faceDialog;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * built the instance. All Downloader messages and the extraction result arrive here.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            int what = msg.what;
            // Failure branch: 10001 logs a network error, and 10002 logs a timeout together with
            // the elapsed time from downloadTimer.stop().
            if (what == 10001 || what == 10002) {
                if (msg.what == 10001) {
                    StatisticsFacade.trackEvent("network_abnormal_when_download_face_model");
                    StatisticsFacade.trackEvent("show_face_model_download_network_abnormal_notification");
                } else {
                    HashMap<String, String> params = new HashMap<String, String>(1);
                    params.put("time_gap", String.valueOf(downloadTimer.stop()));
                    StatisticsFacade.trackEvent("download_face_model_timeout", params);
                }
                // In the background the retry hint goes to the notification, and in the foreground
                // a toast is shown instead. updateNotification itself does nothing while the app
                // is in the foreground, so the two paths never overlap.
                if (!ProcessUtils.isAppInForeground(context)) { // notify user to retry manually
                    String text = context.getString(R.string.cs);
                    statusText = context.getString(R.string.cx);
                    updateNotification(fileSize, completeSize, statusText, text, true);
                    HashMap<String, String> params = new HashMap<String, String>(1);
                    params.put("network_type", NetworkUtils.getNetworkType(context));
                    StatisticsFacade.trackEvent("click_face_model_download_network_abnormal_notification_retry", params);
                } else {
                    Toasts.showShortRes(context, R.string.ct);
                    statusText = context.getString(R.string.cx);
                    if (progressButton != null) {
                        progressButton.setText(statusText);
                    }
                }
                downloadFailed = true;
                return;
            } else if (msg.what == 0x101) {
                // Snapshot branch: the sizes are stored even when no button is attached, so a
                // button attached later can be restored from completeSize and fileSize.
                DownloadProgress progress = (DownloadProgress) msg.obj;
                // The button exists only while the guide is shown; the sizes are kept either way.
                if (null != progress && null == progressButton) {
                    completeSize = progress.completeSize;
                    fileSize = progress.fileSize;
                } else if (null != progress) {
                    completeSize = progress.completeSize;
                    fileSize = progress.fileSize;
                    if (fileSize > 0) {
                        progressButton.setMax(fileSize);
                    }
                    // Finished download, whether by byte count or by the task's complete flag. The
                    // label and background depend on whether any face is already enrolled in
                    // FaceDataStore.
                    if ((completeSize > 0 && completeSize >= fileSize) || downloadTask.complete) {
                        int faceCount = FaceDataStore.getInstance(context).getFaceCount();
                        progressButton.setTextColor(context.getResources().getColor(R.color.h3));
                        if (faceCount > 0) {
                            progressButton.setText(context.getString(R.string.cr));
                        } else {
                            progressButton.setText(context.getString(R.string.cy));
                            progressButton.setBackgroundColor(context.getResources().getColor(R.color.ds));
                        }
                    } else if (completeSize <= 0 && !downloadTask.isDone()) {
                        createNotification(fileSize, completeSize);

                        progressButton.setBackgroundColor(context.getResources().getColor(R.color.ai));
                        progressButton.setTextColor(context.getResources().getColor(R.color.h3));
                        progressButton.setText(context.getString(R.string.cz));
                    } else {
                        progressButton.setBackgroundColor(context.getResources().getColor(R.color.bx));

                        // Partial download: the status text depends on isDone(), the same test
                        // onDownloadClicked uses to choose between pausing and resuming.
                        if (downloadTask.isDone()) {
                            statusText = context.getString(R.string.cv);
                        } else {
                            statusText = context.getString(R.string.cw);
                        }
                        progressButton.setText(statusText);
                        progressButton.setProgress(progress.completeSize);
                        createNotification(fileSize, completeSize);
                    }
                }
                return;
            } else if (msg.what == 0x102) {
                if (null != progressButton && null != context) {
                    progressButton.setText(context.getString(R.string.cy));
                    progressButton.setBackgroundColor(context.getResources().getColor(R.color.bx));
                }

                // 解压完成，未显示下载通知时弹出采集人脸的对话框
                if (null != FaceModelDownloadFragment.attachedContext) {
                    final Context context = FaceModelDownloadFragment.attachedContext;
                    // The enrollment dialog appears only when no face dialog is showing and
                    // inForeground is false, which means no progress notification was requested
                    // through showProgressNotification.
                    if ((null == faceDialog || !faceDialog.isShowing()) && !inForeground && context != null) {
                        MessageDialog.AlertDialogBuilder builder = new MessageDialog.AlertDialogBuilder(context);
                        builder.setTitle(R.string.cn);
                        if (builder.context != null && builder.context.getResources() != null) {
                            builder.icon = builder.context.getResources().getDrawable(R.drawable.md);
                        }
                        builder.setPositiveButton(R.string.cm, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clears the blink preference and registers the sync receiver
                                // before launching SetupFaceLock with request code 110. The result
                                // is delivered to the fragment's activity, and only when that
                                // context is still set.
                                PrefsUtils.putBoolean("facelockBlinkSwitch", false).apply();
                                registerFaceReceiver();
                                Intent intent = new Intent();
                                intent.setClass(context, SetupFaceLock.class);
                                intent.setAction("SET_FIRST_FACE");
                                if (null != FaceModelDownloadFragment.attachedContext) {
                                    ((Activity) FaceModelDownloadFragment.attachedContext).startActivityForResult(intent, 110);
                                }

                                if (null != faceDialog && faceDialog.isShowing()) {
                                    faceDialog.dismiss();
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.cq, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                StatisticsFacade.trackEvent("click_face_dialog_cancel");
                                faceDialog.dismiss();
                            }
                        });
                        faceDialog = builder.create();
                        faceDialog.show();
                    }
                    return;
                }
            }
            // Default branch for byte progress: arg1 is applied only if it does not go backwards.
            // For example, with completeSize at 500 a message with arg1 400 is ignored, while 600
            // is accepted. A null context skips the branch entirely.
            if (msg.arg1 >= completeSize && context != null) {
                completeSize = msg.arg1;
                int action = msg.arg2;
                // All bytes are in: the status text becomes final, success is logged with the
                // elapsed time, and unzipModel is called. unzipModel only extracts when
                // downloadTask.complete is set.
                if (completeSize >= fileSize) {
                    statusText = context.getString(R.string.cz);
                    if (progressButton != null) {
                        progressButton.setForeground(context.getResources().getColor(R.color.ai));
                        progressButton.setTextColor(context.getResources().getColor(R.color.h3));
                        progressButton.setText(statusText);
                    }
                    updateNotification(fileSize, completeSize, statusText, null, true);

                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("download_face_model_succeed", String.valueOf(downloadTimer.stop()));
                    StatisticsFacade.trackEvent("download_face_model_succeed", params);
                    unzipModel();
                } else {
                    // Progress is drawn on the button only while isDone() is true, which is the
                    // state onDownloadClicked treats as running.
                    if (progressButton != null && downloadTask.isDone()) {
                        if (fileSize > 0) {
                            progressButton.setMax(fileSize);
                        }
                        LogUtil.debug("download1", "fileSize = " + fileSize + ";  completeSize = " + completeSize);
                        progressButton.setProgress(completeSize);
                        progressButton.setBackgroundColor(context.getResources().getColor(R.color.bx));
                        statusText = context.getString(R.string.cv);
                        progressButton.setText(statusText);
                    }

                    // An action of 1 refreshes the notification, but only after
                    // showProgressNotification has set inForeground.
                    if (action == 1 && inForeground) {
                        updateNotification(fileSize, completeSize, statusText, null, false);
                    }

                    boolean isWifi = NetworkUtils.isWifiConnected(context);
                    boolean isNetworkAvailable = isNetworkConnected(context);
                    // On a connected non-Wi-Fi network, before the user has confirmed, the task is
                    // put into state 3 (the same value onDownloadClicked uses to pause) and timing
                    // pauses until the user answers the dialog.
                    if (!isWifi && !nonWifiConfirmed && downloadTask.isDone() && isNetworkAvailable) {
                        downloadTask.state = 3;
                        downloadTimer.pause();
                        // Remaining size in MB. For example, fileSize 10485760 and completeSize
                        // 5242880 give 5.0, which is formatted by "##0.0" and shown as "5.0M".
                        float leftSizeFloat = (fileSize - completeSize) / 1024.f / 1024.f;
                        if (nonWifiDialog == null || !nonWifiDialog.isShowing()) {
                            StatisticsFacade.trackEvent("show_non_wifi_dialog");
                            final Context context = FaceModelDownloader.this.context;
                            if (null != context) {
                                MessageDialog.AlertDialogBuilder builder = new MessageDialog.AlertDialogBuilder(context);
                                DecimalFormat format = new DecimalFormat("##0.0");
                                builder.setTitle(R.string.cu);
                                builder.message = context.getString(R.string.ef) + format.format(leftSizeFloat) + "M";
                                // Accepting sets nonWifiConfirmed, so this dialog is not raised
                                // again. It then restarts the task and resets the timer start.
                                builder.setPositiveButton(R.string.bk, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        StatisticsFacade.trackEvent("click_non_wifi_dialog_ok");
                                        if (null != downloadTask) {
                                            nonWifiConfirmed = true;
                                            downloadTask.start();
                                            downloadTimer.startMillis = System.currentTimeMillis();
                                            String text = context.getString(R.string.cv);
                                            if (progressButton != null) {
                                                progressButton.setText(text);
                                            }
                                            updateNotification(fileSize, completeSize, text, null, false);
                                        }
                                    }
                                });
                                // Declining leaves the task in the paused state set above and only
                                // updates the text on the button and in the notification.
                                builder.setNegativeButton(R.string.co, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        statusText = context.getString(R.string.cw);
                                        if (progressButton != null) {
                                            progressButton.setText(statusText);
                                        }
                                        updateNotification(fileSize, completeSize, statusText, null, false);
                                    }
                                });
                                nonWifiDialog = builder.create();
                                nonWifiDialog.show();
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * Set only by showProgressNotification and never cleared here. It enables notification updates
     * and suppresses the post-unzip enrollment dialog.
     */
    public boolean inForeground = false;
    /**
     * Copies "face count > 0" into the facelockSwitch preference on every sync broadcast.
     * faceLockStore is assigned in registerFaceReceiver before this receiver is registered, so it
     * is set whenever this runs.
     */
    private BroadcastReceiver faceSwitchReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (faceLockStore.getFaceCount() > 0) {
                PrefsStore.saveBoolean(context, "facelockSwitch", true);
            } else {
                PrefsStore.saveBoolean(context, "facelockSwitch", false);
            }
        }
    };
    private FaceModelLoader faceUnlockManager;
    private FaceDataStore faceLockStore;
    public int downloadState = 1;
    /**
     * Re-entry guard for unzipModel. It is read and written only inside the instance's monitor.
     */
    private boolean unzipping = false;
    /**
     * Builds the instance from the application context on first use, so the singleton never holds
     * on to an activity. Both blocks lock the same class monitor.
     */
    public static FaceModelDownloader getInstance(Context context) {
        synchronized (FaceModelDownloader.class) {
            if (null == instance) {
                synchronized (FaceModelDownloader.class) {
                    instance = new FaceModelDownloader(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing when there is no task or when isDone() is true. Otherwise it runs the click
     * path, which for a task that is not running resumes it or unzips.
     */
    public final void startDownloadIfNeeded() {
        if (null == downloadTask || downloadTask.isDone()) {
            return;
        }
        onDownloadClicked();
    }

    /**
     * Chooses an action from the byte counts and file state. A complete download leads to
     * unzipping, face setup or settings. An incomplete one toggles between pause (isDone() true)
     * and resume (isDone() false).
     */
    public final void onDownloadClicked() {
        if (null == context) {
            return;
        }
        // The first-click events are sent only once, because the preference is flipped to false on
        // that first call.
        boolean clickStartInit = PrefsUtils.getBoolean("pref_click_start_init", true);
        if (clickStartInit) {
            PrefsUtils.putBoolean("pref_click_start_init", false).apply();
            HashMap<String, String> params = new HashMap<String, String>(1);
            params.put("network_type", NetworkUtils.getNetworkType(context));
            StatisticsFacade.trackEvent("click_face_unlock_start", params);
            StatisticsFacade.trackEvent("start_download_face_model");
        }
        // A missing network is only logged. The method still goes on to start or toggle the task.
        if (!isNetworkConnected(context)) {
            StatisticsFacade.trackEvent("no_network_cannot_download_face_model");
        }
        PrefsUtils.getBoolean("pref_unzip_finished", false);
        if (downloadTask != null) {
            // A download counts as complete only when fileSize is positive. A zero size with zero
            // bytes received falls through to the resume path below.
            if (completeSize > 0 && (completeSize >= fileSize) && fileSize > 0) {
                String faceModelFilePath = PrefsUtils.getStringOrDefault("FACE_MODEL_FILE_PATH", null);
                // Stores the model directory path once, after both extracted files exist and no
                // path was saved before.
                if (allFilesExist(dataPath, midPath) && null == faceModelFilePath) {
                    PrefsUtils.putString("FACE_MODEL_FILE_PATH", getModelDirectory());
                    PrefsUtils.commitPending();
                }
                // Extracted files are missing: unzip if the zip is present. Without the zip,
                // toggle the task the same way as an incomplete download.
                if (!allFilesExist(dataPath, midPath)) {
                    if (allFilesExist(modelZipPath)) {
                        unzipModel();
                    } else if (downloadTask.isDone()) { // 手动点击暂停下载
                        downloadTask.state = 3; // 手动点击暂停下载
                        downloadTimer.pause();
                        statusText = context.getString(R.string.cw);
                        if (progressButton != null) {
                            progressButton.setText(statusText);
                        }
                    } else { // 手动点击继续下载
                        if (progressButton != null)
                            progressButton.setProgress(completeSize);
                        downloadTask.start();
                        downloadTimer.startMillis = System.currentTimeMillis();
                        if (progressButton != null) {
                            progressButton.setBackgroundColor(context.getResources().getColor(R.color.d9));
                        }
                        statusText = context.getString(R.string.cv);
                        if (progressButton != null) {
                            progressButton.setText(statusText);

                            String networkType = NetworkUtils.getNetworkType(context);
                            HashMap<String, String> params = new HashMap<String, String>(1);
                            params.put("network_type", networkType);
                            StatisticsFacade.trackEvent("click_pause_download_face_model", params);
                        }
                    }
                } else { // 解压完成
                    // 如果本地没有采集的人脸，引导用户去设置人脸
                    int faceCount = FaceDataStore.getInstance(context).getFaceCount();
                    if (faceCount <= 0) {
                        PrefsUtils.putBoolean("facelockBlinkSwitch", false).apply();
                        registerFaceReceiver();
                        Intent intent = new Intent();
                        intent.setClass(context, SetupFaceLock.class);
                        if (null != FaceModelDownloadFragment.attachedContext) {
                            ((Activity) FaceModelDownloadFragment.attachedContext).startActivityForResult(intent, 110);
                        }
                        StatisticsFacade.trackEvent("click_face_unlock_page_start_collect_face");

                        if (null != faceDialog && faceDialog.isShowing()) {
                            faceDialog.dismiss();
                        }
                    } else {
                        PrefsUtils.putBoolean("facelockSwitch", true);
                        PrefsUtils.putBoolean("facelockBlinkSwitch", false).apply();
                        Intent intent = new Intent(context, FaceLockSettingsActivity.class);
                        // The stored context is the application context, and starting an activity
                        // from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                        if (!(context instanceof Activity)) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                    }
                }
            } else {
                // When the size is still unknown and the network is up, the size is asked from the
                // Downloader. Any exception is logged, and the toggle below still runs.
                if (fileSize <= 0 && isNetworkConnected(context)) {
                    try {
                        fileSize = downloadTask.getProgress().fileSize;
                        if (progressButton != null) {
                            progressButton.setMax(fileSize);
                        }
                    } catch (Exception e) {
                        Log.e("DownloadFaceModelHelper", e.getMessage());
                    }
                }
                // Pause when isDone() is true: state 3 stops the task and the timer is paused.
                // Otherwise restart the task and reset the timer start.
                if (downloadTask.isDone()) {
                    downloadTask.state = 3; // 手动点击暂停下载
                    downloadTimer.pause();
                    statusText = context.getString(R.string.cw);
                    if (progressButton != null) {
                        progressButton.setText(statusText);
                    }
                } else {
                    if (progressButton != null)
                        progressButton.setProgress(completeSize);
                    downloadTask.start();
                    downloadTimer.startMillis = System.currentTimeMillis();
                    // The retry event is counted only when the last status was the failure text
                    // set by the handler's failure branch.
                    if (context.getString(R.string.cx).equals(statusText)) {
                        StatisticsFacade.trackEvent("click_retry_download_face_model");
                    }
                    if (progressButton != null) {
                        progressButton.setBackgroundColor(context.getResources().getColor(R.color.d9));
                    }
                    statusText = context.getString(R.string.cv);
                    if (progressButton != null) {
                        progressButton.setText(statusText);
                    }
                }
            }
        }
    }

    /**
     * Uses external storage when StorageUtils returns a non-empty path, otherwise the app's
     * internal files directory. The directory is created on every call if it is missing, and the
     * result of mkdirs is not checked.
     */
    private static String getModelDirectory() {
        File dir;
        String externalPath = StorageUtils.getExternalStoragePath();
        String path;
        if (!TextUtils.isEmpty(externalPath)) {
            path = externalPath + File.separatorChar + modelDirName;
        } else {
            PrivacyShieldApplication shieldApplication = PrivacyShieldApplication.getInstance();
            path = shieldApplication.getFilesDir().getAbsolutePath() + File.separatorChar + modelDirName;
        }
        dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    /**
     * Requires both isConnected() and the CONNECTED state. Returns false when the service or the
     * active network info is null.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected() && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * A new instance always has a null context and task, so both are assigned here. Passing
     * handler to the Downloader is what routes its messages to handleMessage.
     */
    private FaceModelDownloader(Context context) {
        if (null == this.context) {
            this.context = context;
        }
        if (null == downloadTask) {
            downloadTask = new Downloader(AppConfig.faceModelUrl(), modelZipPath, context, handler);
        }
        // "notification" is the value of Context.NOTIFICATION_SERVICE. The manager is left null if
        // the lookup returns anything else, and the notification code checks for that.
        Object service = context.getSystemService("notification");
        if (service instanceof NotificationManager) {
            notificationManager = (NotificationManager) service;
        }
    }

    /**
     * Turns the face-lock switch off when no faces are stored, starts loading model files with a
     * listener that ignores the result, and registers faceSwitchReceiver for the sync broadcast on
     * the stored context.
     */
    public final void registerFaceReceiver() {
        faceLockStore = FaceDataStore.getInstance(PrivacyShieldApplication.getInstance().getApplicationContext());
        if (faceLockStore.getFaceCount() <= 0) {
            PrefsStore.saveBoolean(context, "facelockSwitch", false);
        }
        faceUnlockManager = new FaceModelLoader(context);
        FaceModelLoader.ModelReadyListener modelReadyListener = new FaceModelLoader.ModelReadyListener() {
            @Override
            public final void onModelReady(String modelPath, String featurePath) {
            }
        };
        faceUnlockManager.loadModelFiles(modelReadyListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.yunos.faceunlock.NEDD_SYNC");
        context.registerReceiver(faceSwitchReceiver, filter);
    }

    /**
     * Enables notifications only for a download that has started but is not complete. The first
     * later updateNotification call then builds the notification.
     */
    public final void showProgressNotification() {
        if (downloadTask != null && !downloadTask.complete && completeSize > 0) {
            inForeground = true;
            updateNotification(fileSize, completeSize, statusText, null, false);
        }
    }

    /**
     * Does nothing while the app is in the foreground or before inForeground is set. The first
     * call only builds the notification through createNotification, and later calls update and
     * post it.
     */
    public final void updateNotification(int fileSize, int completeSize, String resultText, String msg, boolean state) {
        if (ProcessUtils.isAppInForeground(context)) {
            return;
        }
        if (inForeground) {
            if (null != this.notification && null != notificationManager && null != notificationViews) {
                if (fileSize > 0 && completeSize > 0) {
                    notificationViews.setProgressBar(R.id.h5, fileSize, completeSize, false);
                }

                // The flag holds whether Wi-Fi is connected. The data-usage hint is written only
                // when it is false.
                boolean mNonWifi = NetworkUtils.isWifiConnected(context);
                if (!mNonWifi) { // 如果是wifi网络不用提示
                    if (nonWifiConfirmed) {
                        notificationViews.setTextViewText(R.id.h4, context.getString(R.string.cp));
                    } else {
                        notificationViews.setTextViewText(R.id.h4, context.getString(R.string.d0));
                        StatisticsFacade.trackEvent("show_face_model_switch_non_wifi_notification");
                    }
                }

                // An explicit message replaces the network hint written just above.
                if (msg != null) {
                    notificationViews.setTextViewText(R.id.h4, msg);
                }
                if (resultText != null) {
                    // A true state marks a final outcome, either failure or completion. It
                    // recolours the result text, clears one field and replaces the hint.
                    if (state) {

                        notificationViews.setTextColor(R.id.h6, context.getResources().getColor(R.color.h8));
                        notificationViews.setTextViewText(R.id.h3, "");
                        notificationViews.setTextViewText(R.id.h4, context.getString(R.string.cq));
                    }
                    notificationViews.setTextViewText(R.id.h6, resultText);
                }
                try {
                    // The fixed id 100011 makes each post replace the same notification. Failures
                    // while posting are only logged.
                    notificationManager.notify(100011, notification);
                } catch (Exception e) {
                    LogUtil.error(TAG, e.getMessage());
                }
            } else {
                StatisticsFacade.trackEvent("show_face_model_downloading_notification");
                createNotification(fileSize, completeSize);
            }
        }
    }

    /**
     * Builds the notification only while the manager or the notification is still null, so later
     * calls do nothing. Tapping the status view sends a broadcast to NotifyOnClickReceiver, and
     * tapping the body opens MainActivity.
     */
    private void createNotification(int fileSize, int completeSize) {
        if (null == notificationManager || null == notification) {
            Intent intent = new Intent(NotifyOnClickReceiver.downloadClickAction);
            intent.setClass(context, NotifyOnClickReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(PrivacyShieldApplication.getInstance(), 1108, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationViews = new RemoteViews(context.getPackageName(), R.layout.bk);
            notificationViews.setTextViewText(R.id.h2, context.getString(R.string.co));

            notificationViews.setTextViewText(R.id.h4, context.getString(R.string.cp));
            notificationViews.setTextViewText(R.id.h6, statusText);
            notificationViews.setProgressBar(R.id.h5, fileSize, completeSize, false);
            notificationViews.setOnClickPendingIntent(R.id.h6, pi);
            notification = new Notification(R.drawable.jc, // 通知小图标
                    context.getString(R.string.aa), // 通知显示标题
                    System.currentTimeMillis()); // 发出通知时间

            notification.contentView = notificationViews;
            Intent notifyIntent = new Intent(context, MainActivity.class);
            notification.contentIntent = PendingIntent.getActivity(PrivacyShieldApplication.getInstance(), 1109, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }
    /**
     * Extraction runs only when downloadTask.complete is set. unzipping is cleared as soon as the
     * worker thread is started, so the guard covers only this setup step and not the extraction on
     * the worker thread.
     */
    private void unzipModel() {
        synchronized (this) {
            if (unzipping) {
                return;
            }
            unzipping = true;
            try {
                if (downloadTask.complete) {
                    final String zipPath = modelZipPath;
                    final String targetDir = getModelDirectory();
                    final Handler handler = this.handler;
                    StatisticsFacade.trackEvent("show_face_model_download_succeed_dialog");

                    // 启动一个线程对数据包进行解压
                    new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            ZipFile zipfile = null;
                            try {
                                zipfile = new ZipFile(zipPath);
                                Enumeration<?> enumeration = zipfile.entries();
                                while (enumeration.hasMoreElements()) {
                                    ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
                                    String fileName = zipEntry.getName();

                                    // Entry names containing "../" raise an exception. It is
                                    // caught below, so extraction stops and the unzip flag is
                                    // recorded as false.
                                    if(fileName.contains("../")){
                                        throw new Exception("unsecurity zipfile");
                                    }

                                    // Entries are written under the model directory. Directory
                                    // entries are created directly, and file entries first get
                                    // their parent folders from the part before the last "/".
                                    String targetPath = targetDir + "/" + fileName;
                                    if (zipEntry.isDirectory()) {
                                        Log.d("unZipfile", "正在创建解压目录 - " + fileName);
                                        File file = new File(targetPath);
                                        // 确保文件夹存在
                                        if (!file.exists()) {
                                            file.mkdirs();
                                        }
                                    } else {
                                        Log.d("unZipfile", "Creating unzip file - " + fileName);
                                        // 存在子类目录，先确保父目录存在
                                        String dirs = targetPath.substring(0, targetPath.lastIndexOf("/"));
                                        File unzipFile = new File(dirs);
                                        if (!unzipFile.exists()) {
                                            unzipFile.mkdirs();
                                        }
                                        // 将文件写出
                                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(targetDir + "/" + fileName));
                                        BufferedInputStream bis = new BufferedInputStream(zipfile.getInputStream(zipEntry));
                                        // Copies each entry through a 1 KB buffer until read
                                        // returns -1. The streams are closed after each entry
                                        // completes normally.
                                        byte[] buffer = new byte[1024];
                                        int readLen = bis.read(buffer);
                                        while (readLen != -1) {
                                            bos.write(buffer, 0, readLen);
                                            readLen = bis.read(buffer);
                                        }
                                        bis.close();
                                        bos.close();
                                    }
                                }
                                // 在主线程里记录解压完成
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        PrefsUtils.putBoolean("pref_unzip_finished", true);
                                        PrefsUtils.commitPending();
                                    }
                                });
                                // 发送消息，通知进行下一步操作
                                handler.sendEmptyMessage(0x102);

                            } catch (Exception e) {
                                // On failure no 0x102 is sent, so the button keeps its previous
                                // state, and only the false unzip flag is posted.
                                Log.e("DownloadFaceModelHelper", e.getMessage() == null ? "" : e.getMessage());
                                // 在主线程里记录解压失败
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        PrefsUtils.putBoolean("pref_unzip_finished", false);
                                        PrefsUtils.commitPending();
                                    }
                                });
                            } finally {
                                // The zip is closed whether extraction succeeded or not. A close
                                // error is only logged.
                                if (zipfile != null) {
                                    try {
                                        zipfile.close();
                                    } catch (IOException e) {
                                        Log.e("DownloadFaceModelHelper", e.getMessage() == null ? "" : e.getMessage());
                                    }
                                }
                            }
                        }
                    }).start();

                    // These writes happen right after the thread starts, before extraction
                    // finishes. The worker thread later posts its own value for the unzip flag,
                    // overwriting this one.
                    PrefsUtils.putString("FACE_MODEL_FILE_PATH", getModelDirectory());
                    PrefsUtils.commitPending();
                    PrefsUtils.putBoolean("pref_unzip_finished", true);
                    PrefsUtils.commitPending();
                }
            } catch (Exception e) {
                Log.e("DownloadFaceModelHelper", e.getMessage());
                PrefsUtils.putBoolean("pref_unzip_finished", false);
                PrefsUtils.commitPending();
                Toasts.showShortRes(context, R.string.ct);
            }
            unzipping = false;
        }
    }

    /**
     * Returns false at the first path that does not exist, and true when every path exists or when
     * no paths are passed.
     */
    private static boolean allFilesExist(String... files) {
        for (String file : files) {
            if (!new File(file).exists()) {
                return false;
            }
        }
        return true;
    }

}
