/*
 * Watches posted notifications and, for each app in a persisted locked set, cancels the original
 * and posts one placeholder of its own whose id is derived from the package name, counting how
 * many notifications it stands for. The locked set is a static HashSet loaded lazily from shared
 * preferences and written back as one comma-joined string on every change. Static methods reach
 * this set even while the service is not running. A static instance reference and a connected flag
 * are set and cleared by the lifecycle callbacks, so other code can ask whether notification
 * access is active. The persisted lockOff switch makes both notification callbacks return at once.
 */
package com.ali.babasecurity.privacyknight.manager.lock.notification;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.activity.MainActivity;
import com.ali.babasecurity.privacyknight.app.notilock.NotificationLockActivity;
import com.ali.babasecurity.privacyknight.packages.PackageContainer;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationMonitorService extends NotificationListenerService {
    private static String TAG = NotificationMonitorService.class.getSimpleName();

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no listener object exists;
     * getInstance may return null.
     */
    private static NotificationMonitorService instance = null;
    /**
     * True from onBind or onListenerConnected until onUnbind or onDestroy; isConnected also
     * requires a live instance.
     */
    private static boolean connected = false;

    /**
     * Keyed by the package name's hash, which is also the id of the placeholder posted for that
     * package; the value is how many notifications that placeholder stands for.
     */
    private SparseArray<Integer> notificationCounts = new SparseArray<>(5);

    /**
     * Null until first use; each static accessor loads it from preferences on demand, so it works
     * before the service is created.
     */
    private static HashSet<String> lockedPackages = null;

    /**
     * Color of the count digits; onCreate replaces it with a resource color.
     */
    private int lockColor = Color.RED;
    /**
     * Volatile so that a write from setLockOff is seen by the notification callbacks on whatever
     * thread calls them.
     */
    public volatile boolean lockOff = false;

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtil.info(TAG, "onCreate");

        instance = this;

        lockColor = this.getResources().getColor(R.color.bq);

        // Restores the value persisted by setLockOff, so a restarted service keeps the user's
        // choice.
        lockOff = PrefsUtils.getBoolean("noti_lock_off", false);
        StatisticsFacade.trackEvent("enable_notification_access");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        LogUtil.info(TAG, "onNotificationPosted");
        if (lockOff) {
            return;
        }

        try {
            if (null != sbn) {
                String packageName = sbn.getPackageName();
                // Only packages in the locked set are touched; all others pass through unchanged.
                if (isPackageLocked(packageName)) {
                    // Keys exist from Lollipop on; older releases cancel by package, tag and id.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cancelNotification(sbn.getKey());
                    } else {
                        cancelNotification(packageName, sbn.getTag(), sbn.getId());
                    }

                    NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                    Notification notification = sbn.getNotification();

                    String labelName = PackageContainer.getInstance().getAppLabel(packageName);

                    // The placeholder copies the original's large icon, intents and number, so
                    // tapping or swiping it acts as the original would, but it shows only the app
                    // label and a count.
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
                    notificationBuilder.setLargeIcon(notification.largeIcon);
                    notificationBuilder.setSmallIcon(R.drawable.jc);
                    notificationBuilder.setContentIntent(notification.contentIntent);
                    notificationBuilder.setDeleteIntent(notification.deleteIntent);
                    notificationBuilder.setNumber(notification.number);
                    notificationBuilder.setContentTitle(labelName);
                    // Auto-cancel dismisses it on tap, which reaches onNotificationRemoved and
                    // resets the count.
                    notificationBuilder.setAutoCancel(true);

                    // Example: two notifications from one locked app give counts 1 then 2; both
                    // are posted under the same id, so the second placeholder replaces the first.
                    Integer value = notificationCounts.get(packageName.hashCode());
                    int number;
                    if (value != null) {
                        number = value + 1;
                    } else {
                        number = 1;
                    }
                    String appName = this.getResources().getString(R.string.hx, number);
                    String resultStr = String.format("%d", number);
                    // The formatted resource text must contain the count's decimal digits;
                    // otherwise start is -1 and setSpan throws into the catch below.
                    int start = appName.indexOf(resultStr);
                    int end = start + resultStr.length();
                    SpannableStringBuilder ssb = new SpannableStringBuilder(appName);
                    ssb.setSpan(new ForegroundColorSpan(lockColor), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Stored only after the text is built, so a failure above leaves the previous
                    // count in place.
                    notificationCounts.put(packageName.hashCode(), number);

                    notificationBuilder.setContentText(ssb);

                    Notification notificationNew = notificationBuilder.build();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("package_name", packageName);
                    StatisticsFacade.trackEvent("send_locked_notification", params);
                    // Reusing the package hash as the id keeps one placeholder per package instead
                    // of stacking one per message.
                    notificationManager.notify(packageName.hashCode(), notificationNew);
                }
            }
        } catch (Exception e) {
            // Any failure is only logged; by then the original may already have been cancelled.
            LogUtil.error(TAG, e.getMessage());
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        LogUtil.info(TAG, "onNotificationRemoved");

        if (lockOff) {
            return;
        }

        if (null == sbn) {
            return;
        }

        String packageName = sbn.getPackageName();
        // Only this app's own placeholders matter; their id equals the package hash used as the
        // count key, so dismissing one restarts that package's count at 1.
        if (this.getPackageName().equals(packageName)) {
            int id = sbn.getId();
            notificationCounts.remove(id);
        }
    }

    @Override
    public void onListenerConnected() {
        synchronized (NotificationMonitorService.this) {
            LogUtil.info(TAG, "connected");
            connected = true;
            // When the flag is set, MainActivity is opened once with start_from 3 and its lock
            // check off; clearing the flag keeps onBind or a later reconnect from opening it
            // again.
            if (NotificationLockActivity.skipNextLock) {
                Intent intent = new Intent(PrivacyShieldApplication.getInstance(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("start_from", 3);
                MainActivity.shouldCheckLock = false;
                PrivacyShieldApplication.getInstance().startActivity(intent);
                NotificationLockActivity.skipNextLock = false;
            }
        }
    }

    public static boolean isConnected() {
        // True only while a service object exists and has been bound or connected.
        if (null != instance && connected) {
            return true;
        }

        return false;
    }

    public static boolean addLockedPackage(String packageName) {
        boolean result = false;
        // Null or empty names are ignored and report false.
        if (!TextUtils.isEmpty(packageName)) {
            if (lockedPackages == null) {
                loadLockedPackages();
            }
            lockedPackages.add(packageName);
            String newPackageNames = joinPackages(lockedPackages);
            // commit writes synchronously and reports success; on failure the in-memory add is
            // undone so the set matches what was stored.
            result = PrivacyShieldApplication.getInstance()
                    .getSharedPreferences("notification_package_name", Context.MODE_PRIVATE)
                    .edit().putString("notification_lock", newPackageNames).commit();
            if (!result) {
                lockedPackages.remove(packageName);
            }
        }
        return result;
    }

    public static boolean removeLockedPackage(String packageName) {
        boolean result = false;
        if (!TextUtils.isEmpty(packageName)) {
            if (lockedPackages == null) {
                loadLockedPackages();
            }
            lockedPackages.remove(packageName);
            String newPackageNames = joinPackages(lockedPackages);
            // Same as addLockedPackage: on a failed commit the name is put back.
            result = PrivacyShieldApplication.getInstance()
                    .getSharedPreferences("notification_package_name", Context.MODE_PRIVATE)
                    .edit().putString("notification_lock", newPackageNames).commit();
            if (!result) {
                lockedPackages.add(packageName);
            }
        }
        return result;
    }

    public static NotificationMonitorService getInstance() {
        return instance;
    }

    /**
     * Loads the set on first call; a name never added gives false.
     */
    public static boolean isPackageLocked(String packageName) {
        if (lockedPackages == null) {
            loadLockedPackages();
        }
        return lockedPackages.contains(packageName);
    }

    /**
     * Joins with commas in the set's iteration order, e.g. {a, b} gives a,b and an empty set gives
     * an empty string; Android package names cannot contain commas.
     */
    private static String joinPackages(final HashSet<String> names) {
        StringBuilder builder = new StringBuilder();
        Iterator<String> iterator = names.iterator();
        if (iterator.hasNext()) {
            builder.append(iterator.next());
        }
        while (iterator.hasNext()) {
            builder.append(',').append(iterator.next());
        }
        return builder.toString();
    }

    private static void loadLockedPackages() {
        // Replaces any earlier set with a fresh one filled from preferences.
        lockedPackages = new HashSet<>(10);
        SharedPreferences sp = PrivacyShieldApplication.getInstance()
                .getSharedPreferences("notification_package_name", Context.MODE_PRIVATE);
        String packageNamesString = sp.getString("notification_lock", "");
        String[] packageNames = packageNamesString.split(",");
        if (packageNames != null && packageNames.length > 0) {
            for (String packageName : packageNames) {
                // Blank pieces from splitting are skipped, so a missing stored value yields an
                // empty set.
                if (!TextUtils.isEmpty(packageName)) {
                    lockedPackages.add(packageName);
                }
            }
        }
    }

    /**
     * The flag changes at once and is persisted asynchronously through apply; turning the lock off
     * also forgets all counts, so re-enabling starts each package at 1.
     */
    public final void setLockOff(boolean lockOff) {
        this.lockOff = lockOff;
        PrefsUtils.putBoolean("noti_lock_off", lockOff).apply();
        if (lockOff) {
            notificationCounts.clear();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.error(TAG, "onBind");
        connected = true;
        // Same one-shot launch as in onListenerConnected; whichever runs with the flag set
        // performs it and clears it.
        if (NotificationLockActivity.skipNextLock) {
            Intent mainIntent = new Intent(PrivacyShieldApplication.getInstance(), MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.putExtra("start_from", 3);
            MainActivity.shouldCheckLock = false;
            PrivacyShieldApplication.getInstance().startActivity(mainIntent);
            NotificationLockActivity.skipNextLock = false;
        }

        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.info(TAG, "onUnbind");
        connected = false;
        // Returning false means onRebind is not called on a later bind.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogUtil.info(TAG, "onDestroy");
        connected = false;
        // With the instance cleared, isConnected and getInstance report no listener.
        instance = null;
    }

    public static void openNotificationAccessSettings(Context context) {
        // The listener settings screen exists only from API 18, the same level this service
        // targets.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        if (null == context) {
            return;
        }
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            // Starting an activity from a non-Activity context requires a new task.
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtil.warn("IntentUtils", e.getMessage());
        }
    }
}
