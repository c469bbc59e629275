/*
 * Tests the app-lock engine under Robolectric. setUp registers DatabaseProvider and takes the
 * AppLockManager singleton. The helpers set the usage-stats app op, start PrivacyService, add a
 * MOVE_TO_FOREGROUND usage event and advance the main looper one second, and pull out the next
 * LockActivity start. The tests then check lock states, started activities and services,
 * notifications and stored preferences. Lock states as used here: 1 means the app needs the lock,
 * 3 is set once its lock screen is started, and 4 is what the tests write for unlocked.
 */
package com.ali.babasecurity.applock.core.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.service.notification.StatusBarNotification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import com.ali.babasecurity.activity.PKBaseActivity;
import com.ali.babasecurity.privacyknight.app.activity.AppListActivity;
import com.ali.babasecurity.privacyknight.app.activity.BaseActivity;
import com.ali.babasecurity.privacyknight.app.activity.LockActivity;
import com.ali.babasecurity.privacyknight.app.activity.LockCompareActivity;
import com.ali.babasecurity.privacyknight.app.activity.NewInstallPackageActivity;
import com.ali.babasecurity.privacyknight.app.provider.DatabaseProvider;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.LockedAppTable;
import com.ali.babasecurity.privacyknight.app.receiver.ApkChangeReceiver;
import com.ali.babasecurity.privacyknight.app.receiver.BootReceiver;
import com.ali.babasecurity.privacyknight.app.receiver.ConnectChangeReceiver;
import com.ali.babasecurity.privacyknight.app.receiver.PreventUninstallReceiver;
import com.ali.babasecurity.privacyknight.app.service.PrivacyService;
import com.ali.babasecurity.privacyknight.manager.lock.notification.NotificationMonitorService;
import com.ali.babasecurity.privacyknight.manager.permission.DeviceAdminManager;
import com.ali.babasecurity.privacyknight.manager.permission.PermissionHelper;
import com.ali.babasecurity.privacyknight.packages.LabelLoader;
import com.ali.babasecurity.privacyknight.util.PasscodeState;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

/**
 * The lock engine: the foreground monitor run by PrivacyService locks a locked app when
 * it comes forward (a usage event), the lock states and unlocks, the keep-alive receivers, the
 * new-install notification, the database provider, and the app's own foreground/background.
 */
@RunWith(RobolectricTestRunner.class)
public class LockEngineJobsTest {

    /**
     * APP is the package that gets locked; the tests come forward to HOME to leave it.
     */
    static final String APP = "com.example.chat";
    static final String HOME = "com.example.launcher";

    Application app;
    /**
     * The process-wide AppLockManager, taken fresh in setUp.
     */
    AppLockManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers the provider under its authority, so content resolver calls such as
        // protectTimes reach it.
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
        manager = AppLockManager.getInstance();
        // Drops services recorded before, so getNextStartedService sees only this test's starts.
        shadowOf(app).clearStartedServices();
    }

    void usageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the usage-stats op for this app's uid and package: MODE_ALLOWED grants usage access
        // and MODE_IGNORED withholds it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    void grantUsageAccess() {
        usageAccess(AppOpsManager.MODE_ALLOWED);
    }

    /** The monitor runs as PrivacyService runs it. */
    void startService() {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        Robolectric.buildService(PrivacyService.class).create().startCommand(0, 1);
    }

    /** packageName comes forward, and the monitor takes its next look. */
    void comeForward(String packageName) {
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // The event carries the current time as its timestamp.
        shadowOf(usm).addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Runs main-looper tasks due within the next second, giving the monitor its next look at
        // the events.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /**
     * Consumes started activities until it finds a LockActivity and returns it, or null when none
     * is left; activities skipped on the way are gone for later calls.
     */
    Intent nextLockScreen() {
        Intent started = shadowOf(app).getNextStartedActivity();
        while (started != null && !LockActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    /**
     * Reads protect_times for the package from LockedAppTable, giving 0 when there is no row.
     */
    int protectTimes(String packageName) {
        Cursor cursor = app.getContentResolver().query(LockedAppTable.getContentUri(), new String[]{"protect_times"},
                "package_name=?", new String[]{packageName}, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * A locked app coming forward must start LockActivity for that package as a new task, move its
     * state to 3 and count one protection.
     */
    @Test
    public void lockedAppComingForwardStartsLockActivity() {
        grantUsageAccess();
        manager.lockPackage(APP);
        startService();

        comeForward(APP);

        Intent lock = nextLockScreen();
        assertNotNull(lock);
        assertEquals(APP, lock.getStringExtra("intent_extra_key_lock_packagename"));
        // NEW_TASK is required because the start does not come from an activity.
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(3, manager.getLockState(APP));
        // Each lock screen shown for the package adds one to protect_times.
        assertEquals(1, protectTimes(APP));

        // an app that is not locked comes forward freely
        comeForward("com.example.notes");
        assertNull(nextLockScreen());
    }

    /**
     * After an unlock the app can leave and return without a lock screen; once a SCREEN_OFF
     * broadcast arrives, it needs the lock again.
     */
    @Test
    public void unlockedAppStaysOpenUntilTheScreenGoesOff() {
        grantUsageAccess();
        manager.lockPackage(APP);
        startService();
        comeForward(APP);
        assertNotNull(nextLockScreen());

        // the lock screen's unlock, with "lock_at_time" off
        manager.setLockState(APP, 4);
        manager.setLocked(APP, false);
        // Leaving for HOME and returning shows no lock screen while lock_at_time is off.
        comeForward(HOME);
        comeForward(APP);
        assertNull(nextLockScreen());

        // Idling the main looper right after delivers the broadcast before the next usage events.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        comeForward(HOME);
        comeForward(APP);
        assertNotNull(nextLockScreen());
    }

    /**
     * With lock_at_time on, leaving an unlocked app moves its state from 4 back to 1, so every
     * entry locks again.
     */
    @Test
    public void lockEveryTimeLocksAgainOnEachEntry() {
        grantUsageAccess();
        PrefsUtils.putBoolean("lock_at_time", true).apply();
        manager.lockPackage(APP);
        startService();
        comeForward(APP);
        assertNotNull(nextLockScreen());

        // unlocked, but lock_at_time leaves it needing the lock
        manager.setLockState(APP, 4);
        comeForward(HOME);
        // Checked before the app returns, so it is the exit alone that reset the state.
        assertEquals(1, manager.getLockState(APP));
        comeForward(APP);
        assertNotNull(nextLockScreen());
    }

    /**
     * setLocked false before the app comes forward lets it in without a lock screen. unlockPackage
     * then removes it from both isLocked and the locked list.
     */
    @Test
    public void letInBeforehandOpensWithoutLockAndUnlockedAppsAreFree() {
        grantUsageAccess();
        manager.lockPackage(APP);
        startService();
        // Called after the service starts and before the first foreground event.
        manager.setLocked(APP, false);
        comeForward(APP);
        assertNull(nextLockScreen());

        // Removing the lock must clear both the flag and the list entry.
        manager.unlockPackage(APP);
        assertFalse(manager.isLocked(APP));
        assertFalse(manager.getLockedPackages().contains(APP));
    }

    /**
     * Without usage access the manager reports that access is required, and no lock screen opens
     * even for a locked app.
     */
    @Test
    public void withoutUsageAccessNothingIsLocked() {
        usageAccess(AppOpsManager.MODE_IGNORED);
        manager.lockPackage(APP);
        startService();
        // MODE_IGNORED from usageAccess is what makes this true.
        assertTrue(manager.isUsageAccessRequired());
        comeForward(APP);
        assertNull(nextLockScreen());
    }

    /**
     * Both receivers must start PrivacyService; each getNextStartedService consumes one start, so
     * each assert checks its own receiver.
     */
    @Test
    public void bootAndConnectivityStartPrivacyService() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(PrivacyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // CONNECTIVITY_ACTION alone is enough; the intent carries no extras.
        new ConnectChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(PrivacyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void newInstallOfARecommendedAppPostsTheLockPrompt() {
        // A package-added broadcast makes ApkChangeReceiver start a service with
        // NOTI_INSTALL_ACTION and record the package as nearest_install_package.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.whatsapp"));
        new ApkChangeReceiver().onReceive(app, added);

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("android.intent.action.NOTI_INSTALL_ACTION", service.getAction());
        // Read as the raw stored string.
        assertEquals("com.whatsapp", PrefsUtils.getRawString("nearest_install_package"));

        // The recorded intent is delivered to a new PrivacyService, which must post exactly one
        // notification whose tap opens NewInstallPackageActivity for the added package.
        Robolectric.buildService(PrivacyService.class, service).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The PendingIntent's saved intent is the one a tap would send.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NewInstallPackageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("com.whatsapp", open.getStringExtra("extra.package_name"));
    }

    /** A screen of this app. */
    public static class Screen extends PKBaseActivity {
    }

    /** An ordinary screen of the app, locked like any other. */
    public static class PlainScreen extends BaseActivity {
    }

    /**
     * The app's own screens are locked too. With a passcode saved and state 1, setting up a
     * BaseActivity starts LockCompareActivity for this package and sets state 3; after an unlock
     * (4), stopping the screen returns the state to 1.
     */
    @Test
    public void appBroughtForwardWithAPasscodeShowsItsLockScreen() {
        PasscodeState.savePasscode(1, "1234");
        manager.setLockState(app.getPackageName(), 1);
        // setup runs create, start and resume, which is when the lock check is made.
        ActivityController<PlainScreen> screen = Robolectric.buildActivity(PlainScreen.class).setup();

        Intent lock = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(LockCompareActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(app.getPackageName(), lock.getStringExtra("intent_extra_key_lock_packagename"));
        assertEquals(3, manager.getLockState(app.getPackageName()));

        // unlocked (4), then sent to the background: locked again next time
        manager.setLockState(app.getPackageName(), 4);
        // Pause followed by stop is the screen going to the background.
        screen.pause().stop();
        assertEquals(1, manager.getLockState(app.getPackageName()));
    }

    /**
     * The locked list in the applock preferences must not contain the package name in plain form,
     * yet init must read the package back as locked.
     */
    @Test
    public void lockedListIsKeptEncryptedAcrossARestart() {
        manager.lockPackage(APP);
        String stored = app.getSharedPreferences("applock", Context.MODE_PRIVATE).getString("locked_packages", "");
        assertFalse(stored.isEmpty());
        // The stored value must be non-empty and must not contain the package name.
        assertFalse(stored.contains(APP));

        // init reads the stored list again, as after a restart.
        manager.init(app, new LabelLoader(app));
        assertTrue(manager.isLocked(APP));
    }

    /**
     * Requesting usage access with 1 and then granting it must reopen AppListActivity with
     * start_from 1.
     */
    @Test
    public void grantingUsageAccessReopensTheApp() {
        usageAccess(AppOpsManager.MODE_IGNORED);
        // Requested while the op is still ignored; the grant below is what must cause the reopen.
        PermissionHelper.requestUsageAccess(1);
        grantUsageAccess();

        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals(1, reopened.getIntExtra("start_from", 0));
    }

    /**
     * A notification posted by a locked package is cancelled and replaced by one with id
     * APP.hashCode(), whose text is string hx formatted with a count of 1.
     */
    @Test
    public void notificationOfALockedAppIsReplacedByItsCount() {
        NotificationMonitorService service = Robolectric.buildService(NotificationMonitorService.class).create().get();
        // A static registry, so the test removes APP at the end to keep other tests unaffected.
        NotificationMonitorService.addLockedPackage(APP);
        Notification original = new Notification.Builder(app).setContentTitle("hi").build();
        // Posted with id 7, while the replacement is looked up by the package's hash code.
        shadowOf(service).addActiveNotification(APP, 7, original);
        StatusBarNotification posted = service.getActiveNotifications()[0];

        service.onNotificationPosted(posted);

        // The original notification must be gone from the active list.
        assertEquals(0, service.getActiveNotifications().length);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification replacement = shadowOf(nm).getNotification(APP.hashCode());
        assertEquals(app.getString(com.ali.babasecurity.privacyknight.R.string.hx, 1),
                replacement.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        NotificationMonitorService.removeLockedPackage(APP);
    }

    /**
     * requestAdminActivation must start ACTION_ADD_DEVICE_ADMIN for result, naming
     * PreventUninstallReceiver. The admin must then read as active once the policy manager lists
     * the receiver, and inactive after it is removed.
     */
    @Test
    public void antiUninstallAsksForTheDeviceAdminAndCanBeTurnedOff() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        DeviceAdminManager admin = DeviceAdminManager.getInstance();
        admin.requestAdminActivation(screen);
        // Only a start made for result is checked here.
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        ComponentName receiver = ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(PreventUninstallReceiver.class.getName(), receiver.getClassName());

        // The shadow lists the receiver as an active admin without the system dialog.
        shadowOf(admin.devicePolicyManager).setActiveAdmin(receiver);
        assertTrue(admin.isAdminActive());
        admin.devicePolicyManager.removeActiveAdmin(receiver);
        assertFalse(admin.isAdminActive());
        // Pausing and stopping ends the screen's visible life before the test ends.
        controller.pause().stop();
    }
}
