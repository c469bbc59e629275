/*
 * Retries a failed face-model download when a connectivity broadcast arrives and an active network
 * exists. It reads flags on the shared FaceModelDownloader instance, raises its downloadState
 * counter, restarts through onDownloadClicked and then clears downloadFailed.
 */
package com.ali.babasecurity.privacyknight.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ali.babasecurity.privacyknight.download.FaceModelDownloader;

public class NetChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context
                .CONNECTIVITY_SERVICE);

        NetworkInfo gprs = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();

        // With no active network nothing is retried, and the failure flag stays set for the next
        // change.
        if (networkInfo != null) {
            FaceModelDownloader faceModelDownloader = FaceModelDownloader.getInstance(context);
            try {
                // retry a failed download, at most 20 times
                if ((faceModelDownloader.downloadFailed) && (faceModelDownloader.downloadState <= 20)) {
                    faceModelDownloader.downloadState++;
                    faceModelDownloader.onDownloadClicked();
                    // Cleared only after onDownloadClicked returns. If that call throws,
                    // downloadFailed stays true and the next network change tries again.
                    faceModelDownloader.downloadFailed = false;
                }
            } catch (Exception e) {
                // An empty string replaces a null exception message, so Log.e always gets text.
                Log.e("DownloadFaceModelHelper", e.getMessage() == null ? "" : e.getMessage
                        ());
            }
        }
    }
}
