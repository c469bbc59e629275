/*
 * Runs SkinManager and the skin screen against LocalServer, whose English skin list, archives and
 * port the tests rely on. The server starts once for the class. downloadApplyDeleteAndBuiltinSkin
 * loads the list, downloads and unpacks a skin, applies it through setSkinType, and deletes it
 * through SkinAdapter's message. bundledListAndRetryViewOnTheSkinScreen runs first by name order;
 * it stops the server and brings a new one up on the same port. The last two tests build SkinItem
 * and SkinLoader directly to check ordering and the colour fallback.
 */
package com.ali.babasecurity.privacyknight.manager.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.LockSkinActivity;
import com.ali.babasecurity.privacyknight.app.adapter.SkinAdapter;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.RemoteSkinTable;
import com.ali.babasecurity.privacyknight.manager.skin2.SkinLoader;
import com.ali.babasecurity.privacyknight.manager.skin2.SkinResources;
import com.ali.babasecurity.privacyknight.net.ApiEndpoints;
import com.ali.babasecurity.privacyknight.net.model.ResourceList;
import com.ali.babasecurity.privacyknight.util.PasscodeState;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import server.LocalServer;

/**
 * The online skin list in the device's language, download, unzip and apply (the
 * lock screen's loader then serves the skin's images and colours), a built-in skin and delete;
 * on the skin screen, the retry view offline and the bundled list when
 * the server cannot be reached.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // offline first, before any online list is cached
public class SkinJobTest {
    /**
     * Shared by all tests; bundledListAndRetryViewOnTheSkinScreen stops it and replaces it.
     */
    static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalServer.startForTests();
    }

    /**
     * Polls up to 300 times at 20 ms, about 6 seconds, idling the main looper, then fails if the
     * condition still does not hold.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    /** Loads the online list the way ThemeFragment does and returns what the listener got. */
    static List<SkinItem> loadOnline(SkinManager manager) throws Exception {
        // A list of lists so the lambda can hand out a result; only the first delivered list is
        // returned.
        final List<List<SkinItem>> got = new ArrayList<>();
        SkinListListener listener = (error, source, list) -> {
            // Only calls with source 1 are kept; calls with any other source value are ignored
            // here.
            if (source == 1) {
                got.add(list);
            }
        };
        manager.addListListener(listener);
        manager.loadOnlineSkins();
        waitFor(() -> !got.isEmpty());
        // Removed so later loads do not keep adding to this list.
        manager.removeListListener(listener);
        return got.get(0);
    }

    @Test
    public void downloadApplyDeleteAndBuiltinSkin() throws Exception {
        SkinManager manager = SkinManager.getInstance();
        List<SkinItem> online = loadOnline(manager);
        // the server's English skins 101, 102 and 104 ("hot" 102 first); the bundled fallback has only two
        assertEquals(3, online.size());
        // Sorting puts skin 102 first.
        assertEquals(102, online.get(0).info.skinId);
        // The second item is the one whose files land under skin id 101 below.
        final SkinItem ocean = online.get(1);
        // Its archive URL points at the local server, so the download goes there.
        assertTrue(ocean.info.url.startsWith(server.base()));

        // An array so the anonymous listener can count failures.
        final int[] failed = {0};
        SkinDownloadManager.DownloadListener2 listener = new SkinDownloadManager.DownloadListener2() {
            public void onTick() {
            }

            public void onDownloadFailed() {
                failed[0]++;
            }
        };
        manager.downloadManager.addListener(listener);
        // download returns true when it accepts the item.
        assertTrue(manager.downloadManager.download(ocean));
        // The state ends at 3 or 4; the next assertion then requires 3.
        waitFor(() -> ocean.state == 3 || ocean.state == 4);
        assertEquals(3, ocean.state);
        File dir = new File(manager.getSkinPath(101));
        // The archive was unpacked into the skin's folder and then removed.
        assertTrue(new File(dir, "background_image.png").isFile());
        assertFalse(new File(dir, "system.zip").exists());
        // The downloaded skin also got a row in the remote skin table.
        Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(RemoteSkinTable.getContentUri(false),
                null, "skin_id=?", new String[] {"101"}, null);
        assertTrue(row.moveToFirst());
        row.close();

        // apply: the lock screen's loader now reads the skin's files
        manager.skinList = manager.buildSkinList();
        // setSkinType looks the type up in skinList, which was rebuilt just before so that it
        // includes the download.
        manager.setSkinType(101);
        assertTrue(manager.getSkinLoader() instanceof SkinLoader);
        // Reads the whole config file as one token, since \A matches only at the start of the
        // input.
        JSONObject config = new JSONObject(new Scanner(new File(dir, "skin_config.json")).useDelimiter("\\A").next());
        // Colour key 1 comes from the config's pattern_line_default_color.
        assertEquals(config.getInt("pattern_line_default_color"), manager.getSkinLoader().getColor(1));
        Bitmap background = manager.getSkinLoader().getBitmap(4);
        // Key 4 gives the skin's background image, which is 90 pixels wide in the served archive.
        assertEquals(90, background.getWidth());

        // a built-in skin
        manager.setSkinType(2);
        // Type 2 is built in, so the loader switches to SkinResources.
        assertTrue(manager.getSkinLoader() instanceof SkinResources);

        // delete the downloaded one the way the skin page's confirm button does
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SkinAdapter adapter = new SkinAdapter(activity);
        SkinItem downloaded = null;
        // Finds the downloaded skin in the current list; the last match wins.
        for (SkinItem item : manager.getSkinList(false)) {
            if (item.skinType == 101) {
                downloaded = item;
            }
        }
        // Hands the adapter the message its confirm button sends, with PendingAction 4 and the
        // found item.
        adapter.handleMessage(Message.obtain(null, -1, new SkinAdapter.PendingAction(4, downloaded, null, 0)));
        // Both the skin's folder and its list entry are gone.
        assertFalse(dir.exists());
        for (SkinItem item : manager.getSkinList(false)) {
            assertTrue(item.skinType != 101);
        }
        manager.downloadManager.removeListener(listener);
        // No failure was reported during the download.
        assertEquals(0, failed[0]);
    }

    @Test
    public void bundledListAndRetryViewOnTheSkinScreen() throws Exception {
        // the online tab is there once a passcode is set (the skin screen opens from the lock settings)
        PasscodeState.savePasscode(1, "1357");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the online page shows its retry view.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<LockSkinActivity> controller = Robolectric.buildActivity(LockSkinActivity.class).setup();
        LockSkinActivity screen = controller.get();
        // Page 1 is the online tab; idling lets its fragment build.
        screen.viewPager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        final View page = screen.pagerAdapter.getItem(1).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.ly).getVisibility());

        // back online with the server's port closed: retry brings the bundled list
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The skin URL is built from the server's base, so stopping the server makes the request
        // fail.
        assertTrue(ApiEndpoints.SkinUrl.url.startsWith(server.base() + "/"));
        // Drops everything up to the last colon: a base ending in :8080 gives 8080.
        int port = Integer.parseInt(server.base().replaceAll(".*:", ""));
        server.stop();
        try {
            // The retry button starts a new load with a network present but no server.
            page.findViewById(R.id.m2).performClick();
            final RecyclerView list = (RecyclerView) page.findViewById(R.id.lf);
            waitFor(() -> list.getAdapter().getItemCount() == 2); // the English skins of assets/skin_config.json
            // The retry view hides once the list is shown.
            assertEquals(View.GONE, page.findViewById(R.id.ly).getVisibility());
        } finally {
            // A new server on the same port and data folder keeps the base URL valid for later
            // tests.
            server = new LocalServer(port, new File("stubs/server/data"));
            controller.pause().stop().destroy(); // its pager must not lay out again once the passcode is gone
        }
    }

    @Test
    public void onlineHotSkinSortsBeforeANewerNewOne() {
        // The two items differ in tag and in the long value: the hot one has 100, the new one 200.
        SkinItem hot = new SkinItem(new ResourceList.ResourceItem(1, 0, null, null, "a", "", "en", "hot", 100L, false));
        SkinItem fresh = new SkinItem(new ResourceList.ResourceItem(2, 0, null, null, "b", "", "en", "new", 200L, false));
        List<SkinItem> list = new ArrayList<>(Arrays.asList(hot, fresh));
        // Collections.sort uses SkinItem's own ordering, which places the hot item first despite
        // the larger value of the new one.
        Collections.sort(list);
        assertEquals(hot, list.get(0));
    }

    @Test
    public void skinColorMissingFromItsConfigComesFromTheBuiltInSkin() throws Exception {
        // Skin 909's folder gets a config that holds only the key for colour 1.
        File dir = new File(SkinManager.getInstance().getSkinPath(909));
        dir.mkdirs();
        FileWriter config = new FileWriter(new File(dir, "skin_config.json"));
        config.write("{\"pattern_line_default_color\": -1}");
        config.close();
        // Colour 2 of built-in skin 0; the non-zero check keeps the fallback distinguishable from
        // an unset 0.
        int builtin = new SkinResources(RuntimeEnvironment.getApplication(), 0).getColor(2);
        assertTrue(builtin != 0);
        // The config has no entry for colour 2, so SkinLoader returns the built-in value.
        assertEquals(builtin, new SkinLoader(909).getColor(2));
    }

}
