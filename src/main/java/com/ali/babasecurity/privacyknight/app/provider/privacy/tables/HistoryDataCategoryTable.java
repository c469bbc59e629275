/*
 * Holds the schema and content URI of history_data_category_table, which stores integer counts of
 * middle, high and low risk under an autoincrement _id. createTable and upgradeTable each carry
 * their own copy of the same CREATE statement, so a column change must be made in both places.
 */
package com.ali.babasecurity.privacyknight.app.provider.privacy.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ali.babasecurity.privacyknight.app.provider.DatabaseProvider;

public final class HistoryDataCategoryTable extends DatabaseProvider {

    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase
                .execSQL("CREATE TABLE history_data_category_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,middle_risk_count INTEGER, high_risk_count INTEGER, low_risk_count INTEGER);");
    }

    public static void upgradeTable(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only an upgrade from version 2 or below to 3 or above rebuilds the table, and doing so
        // drops all its rows; upgrades such as 1 to 2 or 3 to 5 keep it.
        if (newVersion > oldVersion && oldVersion <= 2 && newVersion >= 3) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "history_data_category_table");
            sqLiteDatabase
                    .execSQL("CREATE TABLE history_data_category_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,middle_risk_count INTEGER, high_risk_count INTEGER, low_risk_count INTEGER);");
        }
    }

    public static Uri getContentUri() {
        return DatabaseProvider.buildUri("privacysheild.db",
                "history_data_category_table", true);
    }
}
