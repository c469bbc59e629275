package com.ali.babasecurity.applock.core.manager;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.ali.babasecurity.applock.core.lock.AppLockChecker;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.app.activity.LockActivity;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.LockedAppTable;
import com.ali.babasecurity.privacyknight.packages.PackageStore;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app lock engine. It keeps the locked packages (PackageStore), a lock state per package
 * (1 background, 3 lock screen showing, 4 unlocked) and whether a package needs the lock screen
 * the next time it comes forward. Its foreground monitor, run by PrivacyService, watches which
 * package comes forward (UsageStatsManager events from API 21, the running tasks before) and,
 * for a locked package whose state is neither 3 nor 4, sets 3 and starts LockActivity.
 *
 * An unlocked package (4) keeps its state while it stays in front. When another app comes forward
 * it goes back to 1 unless it was let in (setLocked(pkg, false), done after an unlock unless
 * "lock_at_time" is on); those stay open until the screen goes off.
 */
public final class AppLockManager {

    private static final String TAG = "AppLockManager";
    /** How often the monitor looks at the foreground. */
    static final long MONITOR_INTERVAL = 300;

    private static final AppLockManager INSTANCE = new AppLockManager();

    public AppLockChecker lockChecker;
    public final PackageStore packageStore = PackageStore.getInstance();
    /** The same store: the lock screens put the packages chosen at first run into it. */
    public final PackageStore packageCache = packageStore;
    /** Set once init has loaded the store. */
    public volatile boolean ready;
    /** API 21+ and this app may not read usage events, so no app can be locked. */
    public volatile boolean usageAccessRequired;

    private Context context;
    private final Map<String, Integer> lockStates = new ConcurrentHashMap<String, Integer>();
    /** Packages let in without the lock screen until the screen goes off. */
    private final Set<String> letIn = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private String foregroundPackage;
    private long lastEventTime;
    private Handler handler;
    private boolean monitoring;
    /** startMonitor was called and stopMonitor was not. */
    private boolean monitoringWanted;
    private BroadcastReceiver screenOffReceiver;

    private final Runnable monitorTask = new Runnable() {
        @Override
        public void run() {
            if (!monitoring) {
                return;
            }
            try {
                String top = readForegroundPackage();
                if (top != null) {
                    onForegroundChanged(top);
                }
            } catch (Exception e) {
                LogUtil.error(TAG, "monitor: " + e);
            }
            handler.postDelayed(this, MONITOR_INTERVAL);
        }
    };

    private AppLockManager() {
    }

    public static AppLockManager getInstance() {
        return INSTANCE;
    }

    /** Once per process, from the Application (a new application object starts from scratch). */
    public synchronized void init(Context context, AppLockChecker checker) {
        stopMonitor();
        lockStates.clear();
        letIn.clear();
        foregroundPackage = null;
        this.context = context.getApplicationContext();
        this.lockChecker = checker;
        packageStore.load(this.context, checker);
        checkUsageAccess();
        ready = true;
    }

    // ---- the locked list

    public void lockPackage(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        registerPackage(packageName);
        packageStore.addPackage(packageName);
    }

    public void unlockPackage(String packageName) {
        packageStore.removePackage(packageName);
        notifyPackageUnlocked(packageName);
    }

    /** Forgets the run-time state of a package that left the list. */
    public void notifyPackageUnlocked(String packageName) {
        if (packageName != null) {
            lockStates.remove(packageName);
            letIn.remove(packageName);
        }
    }

    /** A newly locked package needs the lock screen at once, even if it was let in before. */
    public void registerPackage(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            letIn.remove(packageName);
            lockStates.remove(packageName);
        }
    }

    public void persistPackages(String[] packageNames) {
        packageStore.putAll(packageNames);
        packageStore.save();
    }

    public void commitPending() {
        packageStore.save();
        PrefsUtils.commitPending();
    }

    public boolean isLocked(String packageName) {
        return packageStore.contains(packageName);
    }

    public Set<String> getLockedPackages() {
        return packageStore.getPackageNames();
    }

    // ---- states

    public int getLockState(String packageName) {
        Integer state = packageName == null ? null : lockStates.get(packageName);
        return state == null ? 0 : state;
    }

    public void setLockState(String packageName, int state) {
        if (packageName != null) {
            lockStates.put(packageName, state);
        }
    }

    /**
     * lockRequired false lets the package in without the lock screen until the screen goes off
     * (or "lock every time" is turned on); true makes it need the lock screen again when it next
     * comes forward.
     */
    public void setLocked(String packageName, boolean lockRequired) {
        if (packageName == null) {
            return;
        }
        if (lockRequired) {
            letIn.remove(packageName);
        } else {
            letIn.add(packageName);
        }
    }

    /** Every package needs its lock screen again. */
    public void enableLockEveryTime() {
        letIn.clear();
    }

    /** The screen went off: every package, this app too, is locked again. */
    public void relockAll() {
        letIn.clear();
        lockStates.clear();
    }

    // ---- switch

    public boolean isLockEnabled() {
        return PrefsUtils.getBoolean("pref.app_lock_enable", true);
    }

    public void enableAppLock() {
        if (context != null) {
            startMonitor(context);
        }
    }

    public void disableAppLock() {
        stopMonitor();
    }

    // ---- usage access

    public boolean isUsageAccessRequired() {
        checkUsageAccess();
        return usageAccessRequired;
    }

    /** Looks again whether usage events may be read; starts the monitor once they may. */
    public void checkUsageAccess() {
        usageAccessRequired = context != null && !hasUsageAccess(context);
        if (!usageAccessRequired && monitoringWanted && context != null) {
            startMonitor(context);
        }
    }

    /** Locking is held back by the system: usage access is missing. */
    public boolean hasApiLimit() {
        return usageAccessRequired;
    }

    public void resetApiLimit() {
        checkUsageAccess();
    }

    @TargetApi(21)
    static boolean hasUsageAccess(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                    context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    public void onSelfForeground() {
        checkUsageAccess();
    }

    public void onSelfBackground() {
        checkUsageAccess();
    }

    // ---- the foreground monitor

    /** Starts watching the foreground (PrivacyService calls it); does nothing while lock is off. */
    public synchronized void startMonitor(Context context) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
        monitoringWanted = true;
        if (monitoring || !isLockEnabled()) {
            return;
        }
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        if (screenOffReceiver == null) {
            screenOffReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    relockAll();
                }
            };
            this.context.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }
        lastEventTime = System.currentTimeMillis() - 10000;
        monitoring = true;
        handler.post(monitorTask);
    }

    public synchronized void stopMonitor() {
        monitoringWanted = false;
        monitoring = false;
        if (handler != null) {
            handler.removeCallbacks(monitorTask);
        }
        if (screenOffReceiver != null && context != null) {
            try {
                context.unregisterReceiver(screenOffReceiver);
            } catch (Exception ignored) {
            }
            screenOffReceiver = null;
        }
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    /** The package now in front, or null when it is not known or has not changed. */
    @SuppressWarnings("deprecation")
    private String readForegroundPackage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return readLastResumedPackage();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return null;
        }
        return tasks.get(0).topActivity.getPackageName();
    }

    @TargetApi(21)
    private String readLastResumedPackage() {
        if (usageAccessRequired) {
            usageAccessRequired = !hasUsageAccess(context);
            if (usageAccessRequired) {
                return null;
            }
        }
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usm.queryEvents(lastEventTime, now + 1);
        if (events == null) {
            return null;
        }
        String top = null;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                top = event.getPackageName();
            }
            // the next look starts at the last event seen (events of the same millisecond are
            // not lost; reading the last one again changes nothing)
            if (event.getTimeStamp() > lastEventTime) {
                lastEventTime = event.getTimeStamp();
            }
        }
        return top;
    }

    /** One foreground change: the package now in front is locked if it has to be. */
    public void onForegroundChanged(String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }
        String own = context.getPackageName();
        if (own.equals(packageName)) {
            // our own screens (the lock screen among them) lock themselves
            return;
        }
        String previous = foregroundPackage;
        foregroundPackage = packageName;
        if (previous != null && !previous.equals(packageName)) {
            // the app left: it needs the lock again unless it was let in, and a lock screen
            // abandoned with the home key no longer counts as showing
            int state = getLockState(previous);
            if (state == 3 || (state == 4 && !letIn.contains(previous))) {
                setLockState(previous, 1);
            }
        }
        for (Map.Entry<String, Integer> entry : lockStates.entrySet()) {
            String name = entry.getKey();
            if (!name.equals(packageName) && !name.equals(own) && entry.getValue() == 3) {
                entry.setValue(1);
            }
        }
        if (!isLockEnabled() || !isLocked(packageName) || letIn.contains(packageName)) {
            return;
        }
        int state = getLockState(packageName);
        if (state == 3 || state == 4) {
            return;
        }
        setLockState(packageName, 3);
        countProtection(packageName);
        Intent intent = new Intent(context, LockActivity.class);
        intent.putExtra("intent_extra_key_lock_packagename", packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /** locked_app_table.protect_times counts the lock screens shown for each package. */
    private void countProtection(String packageName) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(LockedAppTable.getContentUri(),
                    new String[]{"protect_times"}, "package_name=?", new String[]{packageName}, null);
            ContentValues values = new ContentValues();
            if (cursor != null && cursor.moveToFirst()) {
                values.put("protect_times", cursor.getInt(0) + 1);
                context.getContentResolver().update(LockedAppTable.getContentUri(), values,
                        "package_name=?", new String[]{packageName});
            } else {
                values.put("package_name", packageName);
                values.put("protect_times", 1);
                context.getContentResolver().insert(LockedAppTable.getContentUri(), values);
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "protect_times: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
