/*
 * Builds a fake installed browser for the privacy cleaner tests. install fills a static history
 * list from url/title pairs and registers a resolve entry for an https VIEW intent pointing at
 * com.example.browser. It then registers HistoryProvider under the browser package name as its
 * authority, and PrivacyClearProvider under its data authority. Tests read HistoryProvider.rows
 * afterwards to see which URLs a clean removed. Because the list is static, install must run
 * before each test to reset it.
 */
package com.ali.babasecurity.privacyknight.privacycleaner;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.ali.babasecurity.privacyknight.privacycleaner.provider.PrivacyClearProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Test host: one installed browser with a history provider, and the DNS-category provider. */
public final class FakeBrowser {
    public static final String BROWSER = "com.example.browser";

    /** The browser's history provider: url/title rows, deleted by "url=?". */
    public static class HistoryProvider extends ContentProvider {
        /**
         * Static so the test and the provider instance Robolectric creates share the same rows;
         * each row is {url, title}.
         */
        static final List<String[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"url", "title", "favicon"});
            for (String[] row : rows) {
                cursor.addRow(new Object[]{row[0], row[1], null});
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            // Walks backwards so that removing an element does not shift the indices still to be
            // visited.
            for (int i = rows.size() - 1; i >= 0; i--) {
                // Only the exact selection "url=?" deletes anything; every row with an equal URL
                // is removed, and any other selection removes nothing.
                if ("url=?".equals(selection) && rows.get(i)[0].equals(args[0])) {
                    rows.remove(i);
                }
            }
            // Returns how many rows were removed; for example, 3 rows with one match return 1.
            return before - rows.size();
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    /** Installs the browser with the given history (url, title pairs) and both providers. */
    public static void install(String... history) {
        HistoryProvider.rows.clear();
        // Arguments are read two at a time and an odd trailing one is dropped, so five arguments
        // give two rows.
        for (int i = 0; i + 1 < history.length; i += 2) {
            HistoryProvider.rows.add(new String[]{history[i], history[i + 1]});
        }
        // the browser: an activity viewing https links, and its history provider
        Intent browse = new Intent("android.intent.action.VIEW");
        // The resolve entry is added for this exact intent: VIEW of an https URI with the
        // BROWSABLE and DEFAULT categories.
        browse.setData(Uri.parse("https://"));
        browse.addCategory("android.intent.category.BROWSABLE");
        browse.addCategory("android.intent.category.DEFAULT");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = BROWSER;
        info.activityInfo.name = BROWSER + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = BROWSER;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(browse, info);
        // The browser package name doubles as the history provider's authority, which is what a
        // clean target names.
        Robolectric.setupContentProvider(HistoryProvider.class, BROWSER);
        Robolectric.setupContentProvider(PrivacyClearProvider.class,
                "com.ali.babasecurity.privacyknight.privacycleaner.data");
    }

}
