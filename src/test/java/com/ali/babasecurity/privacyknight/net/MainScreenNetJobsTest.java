/*
 * Starts MainActivity against LocalServer and checks what its network replies do to the UI,
 * CheckUpdateTable and the preferences. The server is started once for the class. Each test seeds
 * what it needs, builds the activity and polls until the reply has been stored. Later steps open
 * PreferenceSettingActivity and AboutUsActivity, which read the stored upgrade data and versions.
 * settingsDot forces the drawer to build and lay out so a row's dot can be read, and version reads
 * one row of CheckUpdateTable to drive the polling.
 */
package com.ali.babasecurity.privacyknight.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.AboutUsActivity;
import com.ali.babasecurity.privacyknight.app.activity.MainActivity;
import com.ali.babasecurity.privacyknight.app.activity.PreferenceSettingActivity;
import com.ali.babasecurity.privacyknight.app.activity.WebviewActivity;
import com.ali.babasecurity.privacyknight.app.navigation.NavigationAdapter;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.CheckUpdateTable;
import com.ali.babasecurity.privacyknight.app.view.MessageDialog;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.LocalServer;

/**
 * The main screen's network requests as MainActivity runs them against the local server: the promotion banner
 * within its dates and version range opens the web page; official versions update CheckUpdateTable
 * and drive the red dots; the upgrade reply drives the Settings and About prompts.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenNetJobsTest {
    /**
     * Started once for the class; its base URL appears in the expected banner link.
     */
    static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalServer.startForTests();
    }

    @Test
    public void bannerShowsAndOpensPageAndOfficialVersionsAreStored() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues old = new ContentValues();
        // A stored function_version of 1 with update_show 1, lower than the server's version.
        old.put("name", "function_version");
        old.put("version", 1);
        old.put("update_show", 1);
        resolver.insert(CheckUpdateTable.getContentUri(), old);

        // setup runs create, start and resume, which starts the requests.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ImageView banner = (ImageView) main.findViewById(R.id.dk);
        // The banner counts as ready once it is visible and clickable.
        NetJobsTest.waitFor(() -> banner.getVisibility() == View.VISIBLE && banner.hasOnClickListeners());
        banner.performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        // Other activities may be started first, so this skips to the next WebviewActivity; the
        // loop ends on null.
        while (page != null && !WebviewActivity.class.getName().equals(page.getComponent().getClassName())) {
            page = shadowOf(main).getNextStartedActivity();
        }
        // The web page gets the promo link under the server's base.
        assertEquals(server.base() + "/files/promo.html", page.getStringExtra("WEBVIEW_URL"));

        // a higher function_version clears update_show (the red dot); new names come in shown
        NetJobsTest.waitFor(() -> version(resolver, "help_center_version") == 2);
        assertEquals(2, version(resolver, "function_version"));
        Cursor c = resolver.query(CheckUpdateTable.getContentUri(), null, "name=?", new String[] {"function_version"}, null);
        assertTrue(c.moveToFirst());
        // The raised function_version has update_show reset to 0.
        assertEquals(0, c.getInt(c.getColumnIndex("update_show")));
        c.close();
    }

    @Test
    public void newerOfficialPageShowsDotsInDrawerAndAboutUntilOpened() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues old = new ContentValues();
        old.put("name", "function_version");
        old.put("version", 1);
        old.put("update_show", 1);
        resolver.insert(CheckUpdateTable.getContentUri(), old);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for both the versions reply and the upgrade data before the upgrade data is
        // overwritten.
        NetJobsTest.waitFor(() -> version(resolver, "function_version") == 2
                && PrefsUtils.getRawString("pref_key_upgrade_data_str") != null);
        // an upgrade offer older than the app: only the pages light the dots
        PrefsUtils.putString("pref_key_upgrade_data_str", "{\"hasAvailableUpdate\":true,\"updateInfo\":{\"version\":\"0\"}}").commit();
        // Pausing and resuming makes the activity read the drawer state again with the new upgrade
        // data.
        controller.pause().resume();
        RecyclerView drawer = (RecyclerView) controller.get().findViewById(R.id.dl);
        // The Settings row's dot shows because of the newer page version alone.
        assertEquals(View.VISIBLE, settingsDot(drawer));

        // Settings -> About: the page's dot shows; opening the page clears it here and in the drawer
        PreferenceSettingActivity settings = Robolectric.buildActivity(PreferenceSettingActivity.class,
                new Intent().putExtra("prefType", 1)).setup().get();
        // uf opens About, and the started intent is then used to build AboutUsActivity.
        settings.findViewById(R.id.uf).performClick();
        Intent aboutIntent = shadowOf(settings).getNextStartedActivity();
        ActivityController<AboutUsActivity> about = Robolectric.buildActivity(AboutUsActivity.class, aboutIntent).setup();
        // cj is the page's dot on the About screen.
        assertEquals(View.VISIBLE, about.get().findViewById(R.id.cj).getVisibility());
        // Clicking ch opens the page in WebviewActivity.
        about.get().findViewById(R.id.ch).performClick();
        assertEquals(WebviewActivity.class.getName(), shadowOf(about.get()).getNextStartedActivity().getComponent().getClassName());
        // Resuming makes About check the versions again, and the dot is gone.
        about.pause().resume();
        assertEquals(View.GONE, about.get().findViewById(R.id.cj).getVisibility());
        controller.pause().resume();
        // The drawer shows the same cleared state after resuming.
        assertEquals(View.GONE, settingsDot(drawer));
    }

    /** The dot of the drawer's Settings row, once the list onResume builds in the background is shown. */
    static int settingsDot(RecyclerView drawer) throws Exception {
        CountDownLatch built = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this latch opens only after the
        // list task that onResume queued has run.
        AsyncTask.SERIAL_EXECUTOR.execute(built::countDown);
        // Waits at most 10 seconds without failing.
        built.await(10, TimeUnit.SECONDS);
        // Delivers the built list to the adapter on the main looper.
        ShadowLooper.idleMainLooper();
        // A RecyclerView creates its children only on layout, so it is measured and laid out at a
        // fixed 480 by 1600.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 480, 1600);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = drawer.getChildViewHolder(drawer.getChildAt(i));
            if (holder instanceof NavigationAdapter.ItemViewHolder) {
                NavigationAdapter.ItemViewHolder row = (NavigationAdapter.ItemViewHolder) holder;
                // Matches the Settings row by its l4 title; rows with no item are skipped.
                if (row.item != null && row.titleView.getText().toString().equals(drawer.getContext().getString(R.string.l4))) {
                    return row.dotView.getVisibility();
                }
            }
        }
        // Returns -1 when no such row is found, which fails any visibility assert.
        return -1;
    }

    @Test
    public void upgradeReplyPromptsInSettingsAndAbout() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the upgrade reply is stored in the preferences.
        NetJobsTest.waitFor(() -> PrefsUtils.getRawString("pref_key_upgrade_data_str") != null);

        PreferenceSettingActivity settings = Robolectric.buildActivity(PreferenceSettingActivity.class,
                new Intent().putExtra("prefType", 1)).setup().get();
        // ue is visible while an update is offered.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ue).getVisibility());
        // ua opens the update prompt, which shows the server's release text.
        settings.findViewById(R.id.ua).performClick();
        MessageDialog prompt = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Local test release", MessageDialog.getMessageView(prompt).getText().toString());

        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // ca shows the app's own version, ce ends with the offered 9.9.9, and cf marks the offer.
        assertEquals("v1.0.0", ((TextView) about.findViewById(R.id.ca)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.ce)).getText().toString().endsWith(" 9.9.9"));
        assertEquals(View.VISIBLE, about.findViewById(R.id.cf).getVisibility());

        // an offer equal to the app's version: no marker, and the button says it is the latest
        PrefsUtils.putString("pref_key_upgrade_data_str", "{\"hasAvailableUpdate\":true,\"updateInfo\":{\"version\":\"1.0.0\"}}").commit();
        // A new activity reads the changed preference.
        settings = Robolectric.buildActivity(PreferenceSettingActivity.class, new Intent().putExtra("prefType", 1)).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.ue).getVisibility());
        settings.findViewById(R.id.ua).performClick();
        // The toast shows the nf string.
        assertEquals(settings.getString(R.string.nf), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns -1 when the row is missing, so polls keep waiting until the reply adds it.
     */
    static int version(ContentResolver resolver, String name) {
        Cursor c = resolver.query(CheckUpdateTable.getContentUri(), null, "name=?", new String[] {name}, null);
        try {
            return c != null && c.moveToFirst() ? c.getInt(c.getColumnIndex("version")) : -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
