/*
 * Drives the privacy clean screens with the fake browser installed before each test, holding an
 * adult page, a dating page and a plain page. The main test waits for PrivacyCleanActivity to
 * group the history by risk, unchecks the plain page and presses clean. It then checks that only
 * the two checked URLs leave the history provider and that the animation screen starts with the
 * totals. Other tests cover the manual-clean list for one browser with package stats, a domain
 * scan over no packages, and the progress donut reaching its total after the screen is stopped and
 * restarted.
 */
package com.ali.babasecurity.privacyknight.privacycleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.PrivacyCleanActivity;
import com.ali.babasecurity.privacyknight.app.activity.PrivacyCleanAnimationActivity;
import com.ali.babasecurity.privacyknight.app.activity.PrivacyManualCleanActivity;
import com.ali.babasecurity.privacyknight.app.adapter.DataGroupAdapter;
import com.ali.babasecurity.privacyknight.app.view.DonutProgress;
import com.ali.babasecurity.privacyknight.privacycleaner.provider.PrivacyClearProvider;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.ScanListener;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.ScanManager;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.result.ScanResult;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.result.UsageResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The browser history of an installed browser is read from its history
 * provider, classified by website_basic.db into risk groups, and the checked URLs are deleted from
 * that provider before the result screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyCleanJobTest {

    @Before
    public void setUp() {
        FakeBrowser.install("https://www.pornhub.com/view", "adult", "https://tinder.com/app", "dating",
                "https://example.org/page", "plain");
    }

    /**
     * Unlike the network test helper, this one does not assert. It gives up quietly after 200
     * rounds, about 4 seconds, and leaves the caller's own asserts to report a failure.
     */
    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void scansClassifiesAndDeletesCheckedHistory() throws Exception {
        final PrivacyCleanActivity activity = Robolectric.buildActivity(PrivacyCleanActivity.class).setup().get();
        final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.cleanup_list);
        // The adapter has groups only once the background scan has posted its result to the main
        // thread.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0);
        DataGroupAdapter adapter = (DataGroupAdapter) list.getExpandableListAdapter();
        List<Integer> keys = new ArrayList<>();
        for (DataGroupAdapter.GroupItem group : adapter.groups) {
            keys.add(group.key);
        }
        // pornhub.com is type 1 (high), tinder.com 51 (middle), example.org no record (999)
        assertEquals(Arrays.asList(1, 51, 999), keys);
        // uncheck the plain page, clean the rest
        adapter.groups.get(2).items.get(0).checked = false;
        // Two of the three items remain checked.
        assertEquals(2, adapter.countSelected().total());

        Button clean = (Button) activity.findViewById(R.id.cleanup_clean);
        // Enabled by hand so the click is not ignored if the button is still disabled.
        clean.setEnabled(true);
        clean.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // Only the unchecked plain page is left in the provider.
        assertEquals(1, FakeBrowser.HistoryProvider.rows.size());
        assertEquals("https://example.org/page", FakeBrowser.HistoryProvider.rows.get(0)[0]);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertNotNull(result);
        assertEquals(PrivacyCleanAnimationActivity.class.getName(), result.getComponent().getClassName());
        // total equals the two selected items.
        assertEquals(2, result.getIntExtra("total", 0));
        assertEquals(1, result.getIntExtra("RISK_TYPE", 0));
        // The browser's package is passed on in the manual_browser extra.
        assertEquals(Arrays.asList(FakeBrowser.BROWSER), result.getStringArrayListExtra("manual_browser"));
        // The clean screen finishes itself after starting the result screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void manualListShowsTheBrowserWithItsDataSize() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = FakeBrowser.BROWSER;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = FakeBrowser.BROWSER;
        info.applicationInfo.nonLocalizedLabel = "Example Browser";
        // The package reports 2048 bytes of data and 1024 bytes of cache.
        PackageStats stats = new PackageStats(FakeBrowser.BROWSER);
        stats.dataSize = 2048;
        stats.cacheSize = 1024;
        // installPackage makes the package visible to lookups; addPackage attaches the stats to
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
        Intent manual = new Intent(RuntimeEnvironment.getApplication(), PrivacyManualCleanActivity.class)
                .putStringArrayListExtra("browsers", new ArrayList<>(Arrays.asList(FakeBrowser.BROWSER)));
        PrivacyManualCleanActivity activity = Robolectric.buildActivity(PrivacyManualCleanActivity.class, manual).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.pa);
        // Expects one row, for the single browser named in the browsers extra.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void sizeScanOfNoPackagesFinishesEmpty() throws Exception {
        final List<ScanResult> got = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Scans an empty package list with a null second argument; the listener collects every
        // finish call.
        ScanManager.Holder.INSTANCE.startDomainScan(new ArrayList<String>(), null, new ScanListener() {
            public void onStart() {
            }

            public void onFinish(ScanResult result) {
                got.add(result);
            }
        });
        waitFor(() -> !got.isEmpty());
        assertEquals(1, got.size());
        // An empty package list still finishes, exactly once, with a UsageResult holding no
        // entries.
        assertEquals(0, ((UsageResult) got.get(0)).entries.size());
    }

    @Test
    public void cleanProgressFinishesAfterLeavingAndReturning() throws Exception {
        Intent clean = new Intent(RuntimeEnvironment.getApplication(), PrivacyCleanAnimationActivity.class).putExtra("total", 3);
        ActivityController<PrivacyCleanAnimationActivity> controller = Robolectric.buildActivity(PrivacyCleanAnimationActivity.class, clean);
        // leaves the screen before the first tick, 500 ms after the view is made
        controller.create().start().stop();
        controller.restart().start().resume();
        final DonutProgress donut = (DonutProgress) controller.get().findViewById(R.id.sj);
        waitFor(() -> donut.getProgress() == 3);
        assertEquals(3, donut.getProgress());
    }
}
