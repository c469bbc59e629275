package com.ali.babasecurity.privacyknight.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.MainActivity;
import com.ali.babasecurity.privacyknight.app.activity.WebviewActivity;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.CheckUpdateTable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LocalServer;

/**
 * Issue 10 jobs 2 and 3 as MainActivity runs them against the local server: the promotion banner
 * within its dates and version range opens the web page; official versions update CheckUpdateTable.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenNetJobsTest {
    static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalServer.startForTests();
    }

    @Test
    public void bannerShowsAndOpensPageAndOfficialVersionsAreStored() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues old = new ContentValues();
        old.put("name", "function_version");
        old.put("version", 1);
        old.put("update_show", 1);
        resolver.insert(CheckUpdateTable.getContentUri(), old);

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ImageView banner = (ImageView) main.findViewById(R.id.dk);
        NetJobsTest.waitFor(() -> banner.getVisibility() == View.VISIBLE && banner.hasOnClickListeners());
        banner.performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        while (page != null && !WebviewActivity.class.getName().equals(page.getComponent().getClassName())) {
            page = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(server.base() + "/files/promo.html", page.getStringExtra("WEBVIEW_URL"));

        // a higher function_version clears update_show (the red dot); new names come in shown
        NetJobsTest.waitFor(() -> version(resolver, "help_center_version") == 2);
        assertEquals(2, version(resolver, "function_version"));
        Cursor c = resolver.query(CheckUpdateTable.getContentUri(), null, "name=?", new String[] {"function_version"}, null);
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(c.getColumnIndex("update_show")));
        c.close();
    }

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
