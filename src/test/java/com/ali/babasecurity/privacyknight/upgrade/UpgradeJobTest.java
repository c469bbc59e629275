/*
 * Drives the upgrade flow end to end under Robolectric against a LocalServer started once for the
 * whole class. An update request runs, its reply is read back through UpgradeHelper, and the test
 * then checks the notification, the download, the md5 check and the install intent. Before each
 * test, onWifi sets a connected Wi-Fi network as the active one. waitFor polls and also drains the
 * main looper, so that work posted there runs. nextInstall searches the activities the application
 * started for a package-archive view intent, which is how an install request appears.
 */
package com.ali.babasecurity.privacyknight.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ali.babasecurity.privacyknight.app.activity.UpgradeNotifycationToastActivity;
import com.ali.babasecurity.privacyknight.net.parser.UpgradeParser;
import com.ali.babasecurity.privacyknight.net.request.MtopUpdateRequest;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.util.SecurityUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

import server.LocalServer;

/**
 * The upgrade query's reply is cached and read back by UpgradeHelper; the APK
 * downloads from the server, its md5 is checked (a wrong one is refused) and the install intent
 * is sent. The offer posts one notification, whose tap starts that upgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobTest {
    /**
     * Shared by every test in the class; its base() prefix is what the offer's download URL must
     * start with in the first test.
     */
    static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // @BeforeClass runs once per class, so all tests reuse this one server; nothing here stops
        // it.
        server = LocalServer.startForTests();
    }

    @Before
    public void onWifi() {
        // Each test starts with a connected Wi-Fi connection as the active network reported by the
        // ConnectivityManager shadow.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about 5 seconds in all, and returns quietly on
     * timeout, so the caller's next assertions report the failure. Each pass idles the main
     * looper, running work other threads posted there; if done is already true, it returns at
     * once.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Takes started-activity intents one by one until it finds ACTION_VIEW with the APK MIME type;
     * every intent it passes is removed from the queue, and null means no such intent was queued.
     */
    static Intent nextInstall(Application app) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(i.getAction()) && "application/vnd.android.package-archive".equals(i.getType())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void queryThenDownloadCheckAndInstall() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The reply to this request is expected to fill UpgradeHelper's info and post a
        // notification; both are awaited below.
        new MtopUpdateRequest(app).execute();
        final UpgradeHelper helper = UpgradeHelper.getInstance();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Stops only once the stored offer's URL points at the local server and at least one
        // notification exists.
        waitFor(() -> helper.getUpgradeInfo().downloadUrl.startsWith(server.base()) && shadowOf(nm).size() > 0);
        UpgradeInfo info = helper.getUpgradeInfo();
        assertEquals("9.9.9", info.versionName);
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UpgradeNotifycationToastActivity.class.getName(), tap.getComponent().getClassName());
        // Cleared so that the count below reflects only what parsing the stored reply again posts.
        nm.cancelAll();
        // the same offer again posts nothing
        new UpgradeParser().parseResponse(new JSONObject(PrefsUtils.getRawString("pref_key_upgrade_data_str")));
        assertEquals(0, shadowOf(nm).size());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // a wrong md5 is refused: the APK is fetched but no install starts
        assertTrue(helper.startUpgrade(activity, info.downloadUrl, "0123456789abcdef0123456789abcdef", false));
        // The download target in the upgrade directory; once it has any bytes, the fetch has run
        // even though the md5 check then refuses it.
        File apk = new File(UpgradeHelper.getUpgradeDir(), "privacyknight.apk");
        waitFor(() -> apk.length() > 0);
        // Gives the check after the download time to finish and post its outcome, so that a late
        // install intent would still be seen by nextInstall.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertNull(nextInstall(app));

        // Deleted so that the file installed next comes from the tap-driven upgrade's own
        // download.
        apk.delete();
        // the notification's tap starts the upgrade with the offer's url and md5
        assertTrue(Robolectric.buildActivity(UpgradeNotifycationToastActivity.class, tap).setup().get().isFinishing());
        // A one-element array lets the lambda store the intent it finds, because lambdas can only
        // capture effectively final locals.
        final Intent[] install = {null};
        waitFor(() -> (install[0] = nextInstall(app)) != null);
        assertTrue(install[0] != null);
        // The installed file's md5 must equal the offer's, which shows the whole APK was fetched
        // and this time accepted.
        assertEquals(info.md5, SecurityUtils.getFileMd5(new File(install[0].getData().getPath())));
    }

    @Test
    public void anApkWhoseReadsEndAtTheBlockEndDownloadsWhole() throws Exception {
        // 1,025 bytes: a first read of 1,024 ends exactly at endPos (1,024), one byte before the end
        File data = new File(RuntimeEnvironment.getApplication().getCacheDir(), "server");
        File served = new File(data, "files/whole.apk");
        served.getParentFile().mkdirs();
        // Seed 1 makes the 1,025 bytes, and so their md5, the same on every run.
        byte[] bytes = new byte[1025];
        new Random(1).nextBytes(bytes);
        Files.write(served.toPath(), bytes);
        // A second server, serving from that cache directory on a free port (0); it is stopped in
        // finally so that its port is released.
        LocalServer whole = new LocalServer(0, data);
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            String md5 = SecurityUtils.getFileMd5(served);
            assertTrue(UpgradeHelper.getInstance().startUpgrade(activity, whole.base() + "/files/whole.apk", md5, false));
            final Intent[] install = {null};
            waitFor(() -> (install[0] = nextInstall(RuntimeEnvironment.getApplication())) != null);
            assertNotNull(install[0]);
            // A length equal to the 1,025 served bytes shows that the final byte after the
            // 1,024-byte block arrived.
            assertEquals(bytes.length, new File(install[0].getData().getPath()).length());
        } finally {
            whole.stop();
        }
    }

    @Test
    public void aLongerApkLeftFromAnEarlierDownloadIsReplacedWhole() throws Exception {
        File apk = new File(UpgradeHelper.getUpgradeDir(), "privacyknight.apk");
        apk.getParentFile().mkdirs();
        // A 4,096-byte file left where the download goes; the reused test then requires the
        // installed file to be 1,025 bytes, so nothing of the leftover tail may remain.
        Files.write(apk.toPath(), new byte[4096]);
        anApkWhoseReadsEndAtTheBlockEndDownloadsWhole();
    }

    @Test
    public void anOfferWithoutUpdateInfoDoesNotBreakLaterChecks() throws Exception {
        // An offer without updateInfo is parsed first; the test passes only if this returns
        // without throwing and the next parse still yields a complete UpgradeInfo.
        new UpgradeParser().parseResponse(new JSONObject("{\"hasAvailableUpdate\":true}"));
        UpgradeInfo info = (UpgradeInfo) new UpgradeParser().parseResponse(new JSONObject(
                "{\"hasAvailableUpdate\":true,\"updateInfo\":{\"version\":\"9.9.10\",\"md5\":\"a\",\"pri\":1}}"));
        assertEquals("9.9.10", info.versionName);
    }
}
