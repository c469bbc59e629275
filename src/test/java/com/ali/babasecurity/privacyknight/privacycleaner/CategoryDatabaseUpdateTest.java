/*
 * Runs the category database update end to end with a plain Application, so no app startup work
 * runs beside it. The test starts the local server, registers PrivacyClearProvider, triggers
 * checkUpdate, and polls until the stored version reaches 2 with a temp database on disk. A query
 * for an example-bet host must then return type 2. By the time the query returns the temp file is
 * gone and website_full.db exists, showing the swap happens when the provider next opens the
 * database.
 */
package com.ali.babasecurity.privacyknight.privacycleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import com.ali.babasecurity.privacyknight.privacycleaner.provider.PrivacyClearProvider;
import com.ali.babasecurity.privacyknight.privacycleaner.provider.PrivacyUris;
import com.ali.babasecurity.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import server.LocalServer;

/**
 * The category update: the config from the local server names a newer
 * website_full.db and its MD5; the download is kept only when the MD5 matches, and the provider
 * swaps it in on its next open, so dnsType lookups then see the new rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CategoryDatabaseUpdateTest {

    @Test
    public void newerDatabaseIsDownloadedCheckedAndSwappedIn() throws Exception {
        // Started here because this class has no class-level setup.
        LocalServer.startForTests();
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PrivacyClearProvider.class,
                "com.ali.babasecurity.privacyknight.privacycleaner.data");
        PrivacyClearProvider.checkUpdate(context);
        File temp = context.getDatabasePath("website_full_temp.db");
        // Bounded poll of up to 250 rounds of 20 ms with main-looper draining. The version pref
        // reaching 2 marks the download as accepted.
        for (int i = 0; i < 250 && PreferenceUtils.getPrefInt(context, "websitefull_pref_version") != 2; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, PreferenceUtils.getPrefInt(context, "websitefull_pref_version"));
        assertTrue(temp.exists());

        Cursor cursor = context.getContentResolver().query(PrivacyUris.Paths.DnsType.DNS_TYPE_URI, null,
                "dns LIKE ?", new String[]{"%example-bet%"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(2, cursor.getInt(cursor.getColumnIndex("type")));
        cursor.close();
        // Checked only after the query, because the query is what opens the provider and moves the
        // temp file into place.
        assertFalse(temp.exists());
        assertTrue(context.getDatabasePath("website_full.db").exists());
    }
}
