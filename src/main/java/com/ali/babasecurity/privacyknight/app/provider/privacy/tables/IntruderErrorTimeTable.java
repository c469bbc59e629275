/*
 * Defines intruder_error_time_table, one row per recorded error holding a package_name and an
 * error_time integer. It builds the table's content URI on privacysheild.db, passing the same true
 * flag as the other tables here.
 */
package com.ali.babasecurity.privacyknight.app.provider.privacy.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ali.babasecurity.privacyknight.app.provider.DatabaseProvider;

public final class IntruderErrorTimeTable extends DatabaseProvider {

    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase
                .execSQL(
                        "CREATE TABLE intruder_error_time_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,package_name TEXT, error_time INTEGER);");
    }

    public static void upgradeTable(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Any upgrade that starts at version 1 or below and reaches 2 or above drops the table and
        // its rows before recreating it; later upgrades such as 2 to 6 leave it untouched.
        if (newVersion > oldVersion && oldVersion <= 1 && newVersion >= 2) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "intruder_error_time_table");
            sqLiteDatabase
                    .execSQL(
                            "CREATE TABLE intruder_error_time_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,package_name TEXT, error_time INTEGER);");
        }
    }

    public static Uri getContentUri() {
        return DatabaseProvider.buildUri("privacysheild.db",
                "intruder_error_time_table", true);
    }
}
