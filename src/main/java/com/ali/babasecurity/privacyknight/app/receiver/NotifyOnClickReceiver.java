/*
 * Handles taps on the face-model download notification, working directly on fields of the shared
 * FaceModelDownloader instance. It first marks the non-Wi-Fi download as confirmed. For a finished
 * task it also records a statistic, cancels the notification and collapses the status bar. Either
 * way it then calls onDownloadClicked and marks the downloader as in the foreground. For an
 * unfinished task it finally redraws the progress notification.
 */
package com.ali.babasecurity.privacyknight.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.download.FaceModelDownloader;

public class NotifyOnClickReceiver extends BroadcastReceiver {
    public static String downloadClickAction = "NOTIFICATION.DOWNLOAD.CLICK.ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {

        // getAction is compared directly, so the intent must carry an action.
        if (intent.getAction().equals(downloadClickAction)) {
            FaceModelDownloader faceModelDownloader = FaceModelDownloader.getInstance(context);
            try {
                // Set before onDownloadClicked, so that call sees the user's confirmation.
                faceModelDownloader.nonWifiConfirmed = true;
                if (faceModelDownloader.downloadTask.complete) {
                    StatisticsFacade.trackEvent("click_face_model_download_succeed_start_collect_face");
                    faceModelDownloader.notificationManager.cancel(100011);
                    Context downloaderContext = faceModelDownloader.context;
                    // collapse the notification bar through the hidden status bar service
                    try {
                        // The status bar method is "collapse" up to API 16 and "collapsePanels"
                        // after it, looked up by reflection on the hidden "statusbar" service.
                        // Failures are only printed and do not stop the rest of the handling.
                        Object statusBarService = downloaderContext.getSystemService("statusbar");
                        (Build.VERSION.SDK_INT <= 16 ? statusBarService.getClass().getMethod("collapse")
                                : statusBarService.getClass().getMethod("collapsePanels")).invoke(statusBarService);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                faceModelDownloader.onDownloadClicked();
                // inForeground is set after onDownloadClicked, so that call still sees the earlier
                // value.
                faceModelDownloader.inForeground = true;
                // Only an unfinished download has its notification redrawn with the current sizes
                // and status text.
                if(!faceModelDownloader.downloadTask.complete){
                    faceModelDownloader.updateNotification(faceModelDownloader.fileSize,faceModelDownloader.completeSize,faceModelDownloader.statusText,null,false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
