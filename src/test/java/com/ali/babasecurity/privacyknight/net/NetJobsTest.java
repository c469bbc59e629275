/*
 * Tests two network-driven behaviours under Robolectric against a local server started once for
 * the class. The first test waits for the splash config that the app fetches at start to reach
 * preferences. It then checks two WelcomeActivity launches: the first stays for the stored show
 * time, and the second finishes at once. The second test opens WebviewActivity with an http URL
 * and then with a file URL, and reads back what the WebView was told to load. Both tests build
 * expected URLs from the shared server and rely on waitFor to pump the main looper while
 * background work finishes.
 */
package com.ali.babasecurity.privacyknight.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.WebviewActivity;
import com.ali.babasecurity.privacyknight.app.activity.WelcomeActivity;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import server.LocalServer;

/**
 * Against the local server: the splash config fetched at the app's start
 * is stored and the next launch shows it once for its time; the web page loads only http(s).
 */
@RunWith(RobolectricTestRunner.class)
public class NetJobsTest {
    /**
     * Set once before any test runs and shared by every test, so expected URLs can be built from
     * server.base().
     */
    static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalServer.startForTests();
    }

    /**
     * Polls up to 250 times, sleeping 20 ms and draining the main looper each round, so the wait
     * is bounded at roughly 5 seconds. The final assert fails the test if the condition is still
     * false.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            // Draining the main looper lets callbacks posted by background work run; without it
            // results delivered on the main thread would never arrive.
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    @Test
    public void splashConfigFetchedAtStartIsStored() throws Exception {
        // PrivacyShieldApplication.onCreate sent SplashConfigRequest when the test app started
        waitFor(() -> PrefsUtils.getRawString("pref.splash.end") != null);
        assertEquals(server.base() + "/files/splash.png", PrefsUtils.getRawString("pref.splash.url"));
        assertEquals(3, PrefsUtils.getIntOrMinusOne("pref.splash.time"));
        // The start value is stored as six slash-separated digit groups, four digits then five
        // pairs.
        assertTrue(PrefsUtils.getRawString("pref.splash.start").matches("\\d{4}/\\d\\d/\\d\\d/\\d\\d/\\d\\d/\\d\\d"));
        assertTrue(PrefsUtils.getBoolean("pref.splash.display.once", false));

        // the next launch shows the image for its time, and only once
        WelcomeActivity first = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertFalse(first.isFinishing());
        waitFor(() -> PrefsUtils.getBoolean("pref.splash.displayed", false));
        // Advancing the clock by 3 seconds matches the stored show time of 3, after which the
        // first launch has finished.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(first.isFinishing());
        // A second launch finishes straight away because the image was already shown once.
        assertTrue(Robolectric.buildActivity(WelcomeActivity.class).setup().get().isFinishing());
    }

    @Test
    public void webPageLoadsHttpAndRefusesOtherSchemes() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class);
        intent.putExtra("WEBVIEW_URL", server.base() + "/files/promo.html");
        intent.putExtra("WEBVIEW_TITLE", "Promo");
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        WebView web = (WebView) page.findViewById(R.id.nc);
        assertEquals(server.base() + "/files/promo.html", shadowOf(web).getLastLoadedUrl());

        // The same intent is reused with a file URL. The shadow then reports no loaded URL, so a
        // non-http scheme never reaches the WebView.
        intent.putExtra("WEBVIEW_URL", "file:///sdcard/secret.html");
        page = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        assertNull(shadowOf((WebView) page.findViewById(R.id.nc)).getLastLoadedUrl());
    }
}
