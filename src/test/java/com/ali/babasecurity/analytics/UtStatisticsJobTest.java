/*
 * Tests the statistics path under Robolectric. Each test that needs it installs a fresh
 * UtStatistics in StatisticsHolder, sends through StatisticsFacade, and polls the default
 * tracker's sentHits until a matching hit appears or ten seconds pass. The tests check that event
 * properties arrive, that a page hit carries its time on page in ARG3 and the previous page in
 * ARG1, and that the first start reports the launcher packages. They also check that under the
 * en-rGB locale an event arrives without its properties. Each test that installs a tracker puts
 * null back at the end.
 */
package com.ali.babasecurity.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ut.mini.UTAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Events and page resume/pause pairs reach the UT tracker as hits. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtStatisticsJobTest {

    @Test
    public void eventsAndPagesBecomeHitsWithTimeOnPageAndReferrer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow package manager exposes a mutable package info, so meta-data put here is what
        // it hands back for this package.
        ShadowPackageManager pm = Shadow.extract(app.getPackageManager());
        PackageInfo info = pm.getInternalMutablePackageInfo(app.getPackageName());
        if (info.applicationInfo.metaData == null) {
            // The manifest's channel and environment meta-data, when the manifest has none yet.
            info.applicationInfo.metaData = new Bundle();
            info.applicationInfo.metaData.putString("channel", "10000000");
            info.applicationInfo.metaData.putString("environment", "0");
        }
        List<Map<String, String>> hits = UTAnalytics.getInstance().getDefaultTracker().sentHits;
        // Cleared so hits from earlier tests cannot satisfy waitFor.
        hits.clear();
        StatisticsHolder.tracker = new UtStatistics(app);
        StatisticsHolder.tracker.start();

        StatisticsFacade.trackEvent("open_lock", Collections.singletonMap("from", "test"));
        // Polls instead of reading once, giving the hit up to ten seconds to arrive.
        Map<String, String> event = waitFor(hits, "ARG1", "open_lock");
        assertEquals("test", event.get("from"));
        StatisticsFacade.trackResume("home");
        // 300 ms on the page, well above the 100 ms that the ARG3 check below requires.
        Thread.sleep(300);
        StatisticsFacade.trackPause("home");
        StatisticsFacade.trackResume("settings");
        StatisticsFacade.trackPause("settings");

        // The home hit has no previous page, so its ARG1 is null; the settings hit names home as
        // its ARG1.
        Map<String, String> home = waitFor(hits, "PAGE", "home");
        assertTrue(Long.parseLong(home.get("ARG3")) >= 100);
        assertNull(home.get("ARG1"));
        assertEquals("home", waitFor(hits, "PAGE", "settings").get("ARG1"));
        // A hit with ARG1 dummy_event must also arrive during the run.
        assertNotNull(waitFor(hits, "ARG1", "dummy_event"));
        StatisticsHolder.tracker = null;
    }

    /** The first start's one-time report lists the launcher apps, this app among them. */
    @Test
    @Config(application = PrivacyShieldApplication.class)
    public void firstStartReportsTheLauncherApps() throws Exception {
        List<Map<String, String>> hits = UTAnalytics.getInstance().getDefaultTracker().sentHits;
        // The value lists package names, each followed by a bar, so the check looks for this app's
        // name plus "|".
        String apps = waitFor(hits, "ARG1", "installed_apps").get("user_installed_packagename");
        assertTrue(apps, apps.contains(RuntimeEnvironment.getApplication().getPackageName() + "|"));
    }

    /**
     * Returns the first hit whose key equals value, scanning under the list's lock every 20 ms for
     * up to 10 s. On timeout it fails with the whole list in the message.
     */
    private static Map<String, String> waitFor(List<Map<String, String>> hits, String key, String value) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (hits) {
                for (Map<String, String> hit : hits) {
                    if (value.equals(hit.get(key))) {
                        return hit;
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no hit " + key + "=" + value + " in " + hits);
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void eventsFromTheUnitedKingdomGoOutWithoutProperties() throws Exception {
        List<Map<String, String>> hits = UTAnalytics.getInstance().getDefaultTracker().sentHits;
        hits.clear();
        // Only the locale qualifier differs from the first test; the same event must arrive with
        // its from property gone.
        StatisticsHolder.tracker = new UtStatistics(RuntimeEnvironment.getApplication());
        StatisticsHolder.tracker.start();
        StatisticsFacade.trackEvent("open_lock", Collections.singletonMap("from", "test"));
        assertNull(waitFor(hits, "ARG1", "open_lock").get("from"));
        StatisticsHolder.tracker = null;
    }
}
