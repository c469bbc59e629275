/*
 * Defines locked_app_table and its content URI in privacysheild.db. Each row holds a package_name
 * plus protect_times and intruder_times counters that are NOT NULL and default to 0, so an insert
 * that omits them starts both at zero.
 */
package com.ali.babasecurity.privacyknight.app.provider.privacy.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ali.babasecurity.privacyknight.app.provider.DatabaseProvider;

public final class LockedAppTable extends DatabaseProvider {

    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase
                .execSQL(
                        "CREATE TABLE locked_app_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,package_name TEXT,protect_times INTEGER NOT NULL DEFAULT 0,intruder_times INTEGER NOT NULL DEFAULT 0);");
    }

    public static void upgradeTable(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only the two bounds are checked, with no comparison of the versions to each other: any
        // call with oldVersion 4 or below and newVersion 5 or above, for example 3 to 5, drops the
        // table with its rows and recreates it.
        if (oldVersion <= 4 && newVersion >= 5) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "locked_app_table");
            sqLiteDatabase
                    .execSQL(
                            "CREATE TABLE locked_app_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,package_name TEXT,protect_times INTEGER NOT NULL DEFAULT 0,intruder_times INTEGER NOT NULL DEFAULT 0);");
        }
    }

    public static Uri getContentUri() {
        return DatabaseProvider.buildUri("privacysheild.db",
                "locked_app_table", true);
    }
}
