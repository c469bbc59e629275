/*
 * A content provider that serves two SQLite databases, website_basic.db and website_full.db,
 * through URIs whose first path segment picks the database and whose second picks the table.
 * checkUpdate sends the stored full-database version to the config endpoint, and downloadDatabase
 * fetches any newer file the reply points to. FullDatabaseDownloadCallback checks the file's MD5,
 * writes it to website_full_temp.db and records its version in preferences. A later openDatabase
 * call for the full database, made from onCreate or from getDatabase, renames that temp file over
 * website_full.db. Open helpers live in one static map, and only the synchronized getDatabase and
 * openDatabase methods touch it.
 */
package com.ali.babasecurity.privacyknight.privacycleaner.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.ali.babasecurity.dispatch.DownloadRequest;
import com.ali.babasecurity.dispatch.HttpRequest;
import com.ali.babasecurity.dispatch.RequestTask;
import com.ali.babasecurity.dispatch.TaskResult;
import com.ali.babasecurity.dispatch.TaskResult.ErrorInfo;
import com.ali.babasecurity.dispatch.model.DetailedResponse;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.privacycleaner.config.ConfigUrls;
import com.ali.babasecurity.privacyknight.privacycleaner.config.parse.ConfigParser;
import com.ali.babasecurity.privacyknight.privacycleaner.config.model.PrivacyConfig;
import com.ali.babasecurity.util.PreferenceUtils;
import com.ali.babasecurity.util.SecurityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

public class PrivacyClearProvider extends ContentProvider {

    final static String TAG = PrivacyClearProvider.class.getSimpleName();

    /**
     * Open helpers keyed by database file name. openDatabase closes and replaces an entry, and
     * getDatabase only reads entries.
     */
    private static HashMap<String, DatabaseHelper> databases = new HashMap<String, DatabaseHelper>();

    /**
     * A URI with fewer than two path segments gives an empty string, and delete, insert, query and
     * update treat that as no table and do nothing.
     */
    private static String getTableName(Uri uri) {
        String retval = "";
        if (uri != null) {
            List<String> paths = uri.getPathSegments();
            if (paths != null && paths.size() > 1) {
                // path[0] is the database name, path[1] the table name
                retval = paths.get(1);
            }
        }
        return retval;
    }

    /**
     * Sends the stored full-database version with a GET request, and on success passes the reply's
     * url, md5 and version to downloadDatabase. A null context does nothing, and a failed request
     * is ignored.
     */
    public static void checkUpdate(Context context) {
        if (context != null) {
            int version = PreferenceUtils.getPrefInt(context, "websitefull_pref_version");
            if (version < 0) {
                // default database's version is 1
                version = 1;
            }
            // The parameter is copied into a final local so the anonymous callback below can
            // capture it.
            final Context ctx = context;
            HttpRequest req = new HttpRequest(context);
            req.url = ConfigUrls.Url.url;
            req = req.addParam("version", String.valueOf(version));
            req.method = "GET";
            req.responseParser = new ConfigParser();
            req.callback = new RequestTask.ResultCallback() {

                @Override
                public void onSuccess(TaskResult taskResult) {
                    // The cast holds because ConfigParser returns a PrivacyConfig for every
                    // response, including a null JSON.
                    PrivacyConfig privacyConfig = (PrivacyConfig) taskResult.getResponse();
                    String url = privacyConfig.url;
                    String md5 = privacyConfig.md5;
                    int version = privacyConfig.version;
                    downloadDatabase(ctx, url, md5, version);
                }

                @Override
                public void onFailure(ErrorInfo errorInfo) {
                }
            };
            req.execute();
        }
    }

    /**
     * A reply with an empty url or md5 starts no download; ConfigParser's opt getters give empty
     * strings when those keys are missing. The callback gets the md5 and version so it can check
     * the file and then record the version.
     */
    static void downloadDatabase(Context context, String url, String md5, int version) {
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(md5)) {
            HttpRequest req = new DownloadRequest(context);
            req.url = url;
            req.method = "GET";
            req.callback = new FullDatabaseDownloadCallback(md5, context, version);
            req.execute();
        }
    }

    /**
     * Returns 0 when the URI names no known database or no table, or when the database is closed
     * or read-only.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int affected = 0;
        DatabaseHelper database = getDatabase(uri);
        if (database != null) {
            SQLiteDatabase db = database.getWritableDatabase();
            String tableName = getTableName(uri);
            if (!TextUtils.isEmpty(tableName) && db != null && db.isOpen() && !db.isReadOnly()) {
                affected = db.delete(tableName, selection, selectionArgs);
            }
        }
        return affected;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Returns null when no write was possible; otherwise it returns the request URI with the new
     * row id appended.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri retUri = null;
        DatabaseHelper database = getDatabase(uri);
        if (database != null) {
            SQLiteDatabase db = database.getWritableDatabase();
            String tableName = getTableName(uri);
            if (!TextUtils.isEmpty(tableName) && db != null && db.isOpen() && !db.isReadOnly()) {
                long id = db.insert(tableName, null, values);
                retUri = ContentUris.withAppendedId(uri, id);
            }
        }
        return retUri;
    }

    /**
     * Opening both databases here also installs a full database that finished downloading before
     * the process started.
     */
    @Override
    public boolean onCreate() {
        openDatabase("website_basic.db");
        openDatabase("website_full.db");
        return false;
    }

    /**
     * Unlike the write methods, this only requires the database to be open, not writable, and
     * returns a null cursor when no database or table matches.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor retval = null;
        DatabaseHelper db = getDatabase(uri);
        if (db != null) {
            SQLiteDatabase database = db.getWritableDatabase();
            if (database != null && database.isOpen()) {
                String tableName = getTableName(uri);
                if (!TextUtils.isEmpty(tableName)) {
                    retval = database.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                }
            }
        }
        return retval;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int affected = 0;
        DatabaseHelper database = getDatabase(uri);
        if (database != null) {
            SQLiteDatabase db = database.getWritableDatabase();
            String tableName = getTableName(uri);
            if (!TextUtils.isEmpty(tableName) && db != null && db.isOpen() && !db.isReadOnly()) {
                affected = db.update(tableName, values, selection, selectionArgs);
            }
        }
        return affected;
    }

    /**
     * A request for website_basic.db is answered from website_full.db whenever that helper exists.
     * If a downloaded temp file is waiting, openDatabase runs first to install it, so a new full
     * database takes effect on the next basic request. If no full database has been downloaded,
     * the basic helper is used. Names other than the two known databases give null.
     */
    private synchronized DatabaseHelper getDatabase(Uri uri) {
        DatabaseHelper retval = null;
        if (uri != null) {
            List<String> paths = uri.getPathSegments();
            if (paths != null && paths.size() > 1) {
                String dbName = paths.get(0);
                if ("website_basic.db".equals(dbName)) {
                    File newDb = getContext().getDatabasePath("website_full_temp.db");
                    if (newDb.exists()) {
                        retval = openDatabase("website_full.db");
                    } else {
                        retval = databases.get("website_full.db");
                    }
                }
                retval = retval == null ? databases.get(dbName) : retval;
            }
        }
        return retval;
    }

    /**
     * Closes and drops any existing helper before reopening, so callers must not keep using a
     * helper obtained earlier. For website_full.db with neither a temp file nor a main file,
     * nothing is stored and null is returned, which lets getDatabase fall back to the basic
     * database.
     */
    private synchronized DatabaseHelper openDatabase(String dbName) {
        DatabaseHelper db = databases.remove(dbName);
        if (db != null) {
            db.close();
        }
        if ("website_full.db".equals(dbName)) {
            // This version is the one FullDatabaseDownloadCallback stores after a complete
            // download.
            int version = PreferenceUtils.getPrefInt(getContext(), "websitefull_pref_version");
            if (version < 0) {
                // default database's version is 1
                version = 1;
            }
            File file = getContext().getDatabasePath("website_full_temp.db");
            File oldFile = getContext().getDatabasePath(dbName);
            if (file.exists()) {
                // Rename temp database as the formal version
                if (oldFile.exists()) {
                    oldFile.delete();
                }
                file.renameTo(oldFile);
                db = new DatabaseHelper(getContext(), dbName, version);
            } else if (oldFile.exists()) {
                db = new DatabaseHelper(getContext(), dbName, version);
            } else {
                db = null;
            }
            if (db != null) {
                databases.put(dbName, db);
            }
        } else {
            // Any other name, in practice website_basic.db, opens at version 1; DatabaseHelper
            // copies that file from assets when it is absent.
            db = new DatabaseHelper(getContext(), dbName, 1);
            databases.put(dbName, db);
        }
        return db;
    }

    /**
     * Hashes the downloaded bytes and compares them to the expected MD5 without regard to case. A
     * mismatch or a null body leaves the files and preferences unchanged, and any exception is
     * only logged.
     */
    static final class FullDatabaseDownloadCallback implements RequestTask.ResultCallback {
        FullDatabaseDownloadCallback(String md5, Context context, int version) {
            super();
            this.expectedMd5 = md5;
            this.context = context;
            this.version = version;
        }
        final String expectedMd5;
        final Context context;
        final int version;

        @Override
        public void onSuccess(TaskResult taskResult) {
            DetailedResponse detailedResp = (DetailedResponse) taskResult
                    .getResponse();
            try {
                byte[] data = detailedResp.detail.bytes();
                if (data != null) {
                    String md5Data = SecurityUtils.getMd5(data);
                    if (expectedMd5.equalsIgnoreCase(md5Data)) {
                        File file = context.getDatabasePath("website_full_temp.db");
                        // Replaces a temp file from an earlier download that was never installed.
                        if (file.exists()) {
                            // Clean up the old temporary download file
                            file.delete();
                            file.createNewFile();
                        }
                        FileOutputStream output = new FileOutputStream(file);
                        // The flag stays false if write, flush or close throws. The finally block
                        // then closes the stream and deletes the partial file so a truncated
                        // database is never installed, and the exception skips the version update
                        // below.
                        boolean written = false;
                        try {
                            output.write(data);
                            output.flush();
                            output.close();
                            written = true;
                        } finally {
                            if (!written) {
                                try {
                                    output.close();
                                } finally {
                                    file.delete();
                                }
                            }
                        }
                        // Reached only after a complete write, so the stored version matches the
                        // file waiting to be installed and is what the next checkUpdate reports.
                        PreferenceUtils.putPrefInt(context,
                                "websitefull_pref_version",
                                version);
                    }
                }
            } catch (Throwable e) {
                LogUtil.error(PrivacyClearProvider.TAG, e.getMessage());
            }
        }

        @Override
        public void onFailure(ErrorInfo errorInfo) {
        }
    }
}
