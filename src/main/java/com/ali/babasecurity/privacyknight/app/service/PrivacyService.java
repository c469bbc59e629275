/*
 * Keeps AppLockManager's foreground monitor running for as long as this service lives, starting it
 * on creation and on every start command and stopping it in onDestroy. A start carrying
 * ACTION_NOTI_INSTALL also posts a notification asking whether to lock a newly installed package.
 * The package name is taken from an extra, the intent's data URI, or a saved preference, in that
 * order.
 */
package com.ali.babasecurity.privacyknight.app.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.NewInstallPackageActivity;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.util.IntentChecker;

/**
 * The app's long-running service: it hosts AppLockManager's foreground monitor, posts the
 * notification for a newly installed app worth locking (android.intent.action.NOTI_INSTALL_ACTION),
 * and is restarted by the keep-alive paths (android.intent.action.KEEPALIVE, boot, connectivity).
 */
public class PrivacyService extends Service {

    /**
     * Matched against the action of each start intent.
     */
    public static final String ACTION_NOTI_INSTALL = "android.intent.action.NOTI_INSTALL_ACTION";
    /** Notification id of the new-install prompt. */
    static final int NOTIFICATION_NEW_INSTALL = 1001;

    /** Starts the service unless it is already running in this process. */
    public static void startServiceIfNeeded(Context context) {
        // The monitor state stands in for "service running", so no start is sent while
        // AppLockManager is already monitoring.
        if (context == null || AppLockManager.getInstance().isMonitoring()) {
            return;
        }
        try {
            context.startService(new Intent(context, PrivacyService.class));
        } catch (Exception e) {
            // Start failures are logged and swallowed, so callers such as ReportReceiver do not
            // need to handle them.
            LogUtil.error("PrivacyService", "start: " + e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called again in onStartCommand, so each restart keeps the monitor running.
        AppLockManager.getInstance().startMonitor(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Also runs when the system restarts this sticky service with a null intent; IntentChecker
        // then filters that intent out below.
        AppLockManager.getInstance().startMonitor(this);
        if (IntentChecker.isValid(intent) && ACTION_NOTI_INSTALL.equals(intent.getAction())) {
            String packageName = intent.getStringExtra("extra.package_name");
            // A package URI such as package:com.example.app gives com.example.app as its
            // scheme-specific part.
            if (TextUtils.isEmpty(packageName) && intent.getData() != null) {
                packageName = intent.getData().getSchemeSpecificPart();
            }
            if (TextUtils.isEmpty(packageName)) {
                // Last resort: the most recently saved install; an empty value means no
                // notification.
                packageName = PrefsUtils.getStringOrDefault("nearest_install_package", "");
            }
            if (!TextUtils.isEmpty(packageName)) {
                showNewInstallNotification(packageName);
            }
        }
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /** Asks whether to lock the app just installed; a tap opens NewInstallPackageActivity. */
    void showNewInstallNotification(String packageName) {
        // The package name is the title fallback when the label lookup throws.
        CharSequence label = packageName;
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            label = pm.getApplicationLabel(info);
        } catch (Exception e) {
            // not installed any more: the package name stands in
        }
        Intent open = new Intent(this, NewInstallPackageActivity.class);
        open.putExtra("extra.package_name", packageName);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extra
        // always carries the latest package.
        PendingIntent pending = PendingIntent.getActivity(this, NOTIFICATION_NEW_INSTALL, open,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.a)
                .setContentTitle(getString(R.string.noti_install_title, label))
                .setContentText(getString(R.string.noti_install_text))
                .setContentIntent(pending)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posting under the same id replaces an earlier prompt, so at most one shows at a time.
        manager.notify(NOTIFICATION_NEW_INSTALL, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops the monitor before the service goes away, so isMonitoring turns false and
        // startServiceIfNeeded can start it again.
        AppLockManager.getInstance().stopMonitor();
        super.onDestroy();
    }
}
