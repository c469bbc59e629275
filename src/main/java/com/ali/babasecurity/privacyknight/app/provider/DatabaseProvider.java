/*
 * Serves SQLite tables through a ContentProvider: the first path segment picks a database file,
 * the second the table, and an optional all-digit third segment narrows the selection to one _id.
 * Helpers are opened lazily per database name and cached in the helpers map by the synchronized
 * database method, so each name gets one SQLiteOpenHelper for the provider's life.
 * privacysheild.db gets the versioned helper that creates and upgrades the app tables, and any
 * other name gets a version-1 helper that builds nothing. Writes that change rows notify observers
 * of the URI unless its notify parameter is "false", and query cursors watch that same URI.
 */
package com.ali.babasecurity.privacyknight.app.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.CheckUpdateTable;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.HistoryDataCategoryTable;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.InstallPackageTable;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.IntruderDetectionTable;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.IntruderErrorTimeTable;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.IntruderLogTable;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.LockedAppTable;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.PushTable;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.RecommendAppTable;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.RemoteSkinTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's content provider. A URI names the database file and the table:
 * content://AUTHORITY/db/table[/id or /delete]; the query parameter "notify" says whether
 * changes are announced to observers. privacysheild.db (spelled so) holds the app's tables; any
 * other database name opens that file as it is (no tables are made for it).
 * The table classes extend this class only to share buildUri.
 */
public class DatabaseProvider extends ContentProvider {

    public static final String AUTHORITY = "com.ali.babasecurity.privacyknight.provider";
    public static final String PRIVACY_DB = "privacysheild.db";
    /**
     * Passed to PrivacyDbHelper; when this exceeds the version stored in the file, onUpgrade runs
     * with the stored value as oldVersion.
     */
    static final int PRIVACY_DB_VERSION = 8;

    /**
     * Keyed by database name; only read or written inside synchronized database(), which keeps one
     * helper per name.
     */
    private final Map<String, SQLiteOpenHelper> helpers = new HashMap<String, SQLiteOpenHelper>();

    public static Uri buildUri(String db, String table, boolean notify) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(db)
                .appendPath(table).appendQueryParameter("notify", String.valueOf(notify)).build();
    }

    @Override
    public boolean onCreate() {
        // No database is opened here; each file is opened on the first request that names it.
        return true;
    }

    private static final class PrivacyDbHelper extends SQLiteOpenHelper {
        PrivacyDbHelper(Context context) {
            super(context, PRIVACY_DB, null, PRIVACY_DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the file is first created, making each of the ten app tables in one
            // pass.
            LockedAppTable.createTable(db);
            IntruderDetectionTable.createTable(db);
            IntruderErrorTimeTable.createTable(db);
            IntruderLogTable.createTable(db);
            RemoteSkinTable.createTable(db);
            PushTable.createTable(db);
            InstallPackageTable.createTable(db);
            CheckUpdateTable.createTable(db);
            HistoryDataCategoryTable.createTable(db);
            RecommendAppTable.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each table class gets both versions and decides for itself which steps apply between
            // them.
            LockedAppTable.upgradeTable(db, oldVersion, newVersion);
            IntruderDetectionTable.upgradeTable(db, oldVersion, newVersion);
            IntruderErrorTimeTable.upgradeTable(db, oldVersion, newVersion);
            IntruderLogTable.upgradeTable(db, oldVersion, newVersion);
            RemoteSkinTable.upgradeTable(db, oldVersion, newVersion);
            PushTable.upgradeTable(db, oldVersion, newVersion);
            InstallPackageTable.upgradeTable(db, oldVersion, newVersion);
            CheckUpdateTable.upgradeTable(db, oldVersion, newVersion);
            HistoryDataCategoryTable.upgradeTable(db, oldVersion, newVersion);
        }
    }

    private static final class PlainDbHelper extends SQLiteOpenHelper {
        PlainDbHelper(Context context, String name) {
            // Version 1 with empty callbacks: an existing file is opened untouched, and a missing
            // one is created with no tables.
            super(context, name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Throws for a URI with fewer than two path segments, so table() can read index 1 after this
     * has run.
     */
    private synchronized SQLiteDatabase database(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String name = segments.get(0);
        SQLiteOpenHelper helper = helpers.get(name);
        if (helper == null) {
            // The helper is chosen by the name alone, so every other name is treated as a plain
            // file of that name.
            helper = PRIVACY_DB.equals(name) ? new PrivacyDbHelper(getContext()) : new PlainDbHelper(getContext(), name);
            helpers.put(name, helper);
        }
        // The writable handle is used for queries too; the helper keeps it open for later calls.
        return helper.getWritableDatabase();
    }

    private static String table(Uri uri) {
        // The table name is the second path segment, taken as it is.
        return uri.getPathSegments().get(1);
    }

    /** content://.../db/table/<number> selects that row. */
    private static String withId(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        // Example: .../db/t/42 with selection "name=?" becomes "_id=42 AND (name=?)", and a null
        // or empty selection gives just "_id=42"; a non-digit segment such as "delete" leaves the
        // selection unchanged. A digit run too long for a long makes parseLong throw.
        if (segments.size() > 2 && segments.get(2).matches("\\d+")) {
            String byId = "_id=" + Long.parseLong(segments.get(2));
            return selection == null || selection.length() == 0 ? byId : byId + " AND (" + selection + ")";
        }
        return selection;
    }

    private void notifyChange(Uri uri) {
        // A missing notify parameter, or any value but "false", notifies.
        if (!"false".equals(uri.getQueryParameter("notify")) && getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The database is fetched before the table name is read, so a short URI fails in
        // database() first; grouping and having are never used.
        Cursor cursor = database(uri).query(table(uri), projection, withId(uri, selection), selectionArgs,
                null, null, sortOrder);
        if (cursor != null && getContext() != null) {
            // Lets the cursor be told of changes that notifyChange announces on this URI.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Always a directory type named after the table, even for a URI that ends in a row id.
        return "vnd.android.cursor.dir/" + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, which becomes a null result with no
        // notification.
        long id = database(uri).insert(table(uri), null, values);
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        // The query is dropped before the id is appended, so an insert through
        // .../db/t?notify=true returns .../db/t/17 for row 17.
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = database(uri);
        int count = 0;
        // All inserts commit together; a row whose insert returns -1 is skipped and not counted
        // while the others still commit.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (db.insert(table(uri), null, value) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // One notification covers the whole batch, and none is sent if no row went in.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // With an id URI only that row can match, combined with any caller selection.
        int count = database(uri).update(table(uri), values, withId(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Notifies only when at least one row was removed.
        int count = database(uri).delete(table(uri), withId(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }
}
