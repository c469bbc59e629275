package com.ali.babasecurity.privacyknight.privacycleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.ali.babasecurity.privacyknight.privacycleaner.scanner.ScanManager;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.result.BrowserResult;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.result.ScanStatus;
import com.ali.babasecurity.privacyknight.privacycleaner.task.model.CleanTarget;
import com.ali.babasecurity.privacyknight.privacycleaner.task.runner.UrlCleanTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The rules the privacy clean rests on: a history host is filed under the type of its record in
 * website_basic.db (exact host, or the www form of a known suffix), an unknown host under 999, an
 * untitled item takes the record's title; the clean deletes exactly the URLs of each target.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrivacyCleanRuleTest {

    @Before
    public void setUp() {
        FakeBrowser.install("https://www.bet365.com/", "", "https://match.com/x", "m",
                "https://notlisted.net/", "n", "https://www.bet365.com/live", "live");
        // The scan manager needs a context before startBrowserScan is called.
        ScanManager.Holder.INSTANCE.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void hostsAreFiledByTheirDnsCategory() {
        // The browser scan returns its result directly, here with null second and third arguments.
        BrowserResult result = (BrowserResult) ScanManager.Holder.INSTANCE.startBrowserScan(new ScanStatus(), null, null);
        assertEquals(1, result.groups.size());
        assertEquals(FakeBrowser.BROWSER, result.groups.get(0).domain);
        // Both bet365 rows land in type 2 in history order. The untitled one takes the record's
        // title "Gambling site" and the titled one keeps "live".
        assertEquals(2, result.itemsByType.get(2).size());
        assertEquals("Gambling site", result.itemsByType.get(2).get(0).title);
        assertEquals("live", result.itemsByType.get(2).get(1).title);
        assertEquals("https://match.com/x", result.itemsByType.get(51).get(0).url);
        assertEquals("notlisted.net", result.itemsByType.get(999).get(0).host);
        // No host in this history maps to type 1, so that key is absent rather than mapped to an
        // empty list.
        assertNull(result.itemsByType.get(1));
    }

    @Test
    public void cleanDeletesOnlyTheTargetUrls() {
        CleanTarget target = new CleanTarget();
        target.authority = FakeBrowser.BROWSER;
        target.urls.add("https://match.com/x");
        target.urls.add("https://notlisted.net/");
        UrlCleanTask task = new UrlCleanTask(RuntimeEnvironment.getApplication());
        task.targets = Arrays.asList(target);
        // run is called on the test thread, so the deletes are done when it returns.
        task.run();
        assertEquals(2, FakeBrowser.HistoryProvider.rows.size());
        // The two bet365 rows survive in their original order.
        assertEquals("https://www.bet365.com/", FakeBrowser.HistoryProvider.rows.get(0)[0]);
        assertEquals("https://www.bet365.com/live", FakeBrowser.HistoryProvider.rows.get(1)[0]);
    }
}
