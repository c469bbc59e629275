/*
 * Creates intruder_log_table and, on an upgrade that crosses version 8, fills it from the
 * package_name, intruder_time and image_path columns of intruder_detection_table. Unlike the
 * sibling tables, both create paths use IF NOT EXISTS and the upgrade never drops the table, so
 * existing log rows survive. A failed copy is logged and swallowed, which leaves the new table in
 * place but possibly empty.
 */
package com.ali.babasecurity.privacyknight.app.provider.privacy.tables;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.app.provider.DatabaseProvider;

public final class IntruderLogTable extends DatabaseProvider {

    /**
     * Log tag passed to LogUtil for the debug and error messages of the copy step.
     */
    private static final String TAG = "lil";

    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase
                .execSQL(
                        "CREATE TABLE IF NOT EXISTS intruder_log_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,package_name TEXT, intruder_time INTEGER, image_path TEXT);");
    }

    public static void upgradeTable(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            // Runs the copy whenever the upgrade crosses version 8, so a jump such as 7→9 also
            // copies.
            if (oldVersion < 8 && newVersion >= 8) {
                sqLiteDatabase
                        .execSQL(
                                "CREATE TABLE IF NOT EXISTS intruder_log_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,package_name TEXT, intruder_time INTEGER, image_path TEXT);");
                try {
                    // copy the existing records over from the detection table
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("INSERT INTO ");
                    stringBuffer.append("intruder_log_table");
                    // Selecting null for _id lets AUTOINCREMENT assign fresh ids, so copied rows
                    // do not clash with ids already in the log table; the other three columns map
                    // by position.
                    stringBuffer.append(" select null,package_name,intruder_time,image_path from ");
                    stringBuffer.append("intruder_detection_table");
                    stringBuffer.append(";");
                    sqLiteDatabase.execSQL(stringBuffer.toString());

                    LogUtil.debug(TAG, "try copy data:" + stringBuffer.toString());
                } catch (SQLException e) {
                    e.printStackTrace();
                    LogUtil.error(TAG, "try copy data:", e);
                }
            } else {
                // Upgrades that do not cross version 8, for example 8 to 9, only make sure the
                // table exists and copy nothing.
                sqLiteDatabase
                        .execSQL(
                                "CREATE TABLE IF NOT EXISTS intruder_log_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,package_name TEXT, intruder_time INTEGER, image_path TEXT);");
            }
        }
    }

    public static Uri getContentUri() {
        return DatabaseProvider.buildUri("privacysheild.db",
                "intruder_log_table", true);
    }
}
