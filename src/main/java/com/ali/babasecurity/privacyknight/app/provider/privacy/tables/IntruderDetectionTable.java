/*
 * Defines intruder_detection_table and the URI that addresses it in privacysheild.db. Each row
 * records a package_name, an intruder_time integer, an image_path, a has_exposure flag and an
 * error_times count. IntruderLogTable's upgrade reads package_name, intruder_time and image_path
 * from this table, so renaming those columns breaks that copy.
 */
package com.ali.babasecurity.privacyknight.app.provider.privacy.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ali.babasecurity.privacyknight.app.provider.DatabaseProvider;

public final class IntruderDetectionTable extends DatabaseProvider {

    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase
                .execSQL(
                        "CREATE TABLE intruder_detection_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,package_name TEXT, intruder_time INTEGER, image_path TEXT, has_exposure INTEGER, error_times INTEGER);");
    }

    public static void upgradeTable(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Rebuilds the table empty only when the upgrade starts at version 1 or below and ends at
        // 2 or above.
        if (newVersion > oldVersion && oldVersion <= 1 && newVersion >= 2) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "intruder_detection_table");
            sqLiteDatabase
                    .execSQL(
                            "CREATE TABLE intruder_detection_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,package_name TEXT, intruder_time INTEGER, image_path TEXT, has_exposure INTEGER, error_times INTEGER);");
        }
    }

    public static Uri getContentUri() {
        return DatabaseProvider.buildUri("privacysheild.db",
                "intruder_detection_table", true);
    }
}
