/*
 * Defines the CheckUpdateTable schema in privacysheild.db and its content URI. The table is keyed
 * by name and has integer version and update_show columns. createTable builds it fresh, and
 * upgradeTable rebuilds it empty when an upgrade crosses from version 5 or below to version 6 or
 * above.
 */
package com.ali.babasecurity.privacyknight.app.provider.privacy.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ali.babasecurity.privacyknight.app.provider.DatabaseProvider;

public final class CheckUpdateTable extends DatabaseProvider {

    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase
                .execSQL("CREATE TABLE CheckUpdateTable (name TEXT PRIMARY KEY, version INTEGER, update_show INTEGER);");
    }

    public static void upgradeTable(SQLiteDatabase sqLiteDatabase, int oldVersion,
            int newVersion) {
        // Existing rows are discarded, not migrated: an upgrade from 4 to 7 drops and recreates
        // the table, while 6 to 7 leaves it alone.
        if (newVersion > oldVersion && oldVersion <= 5 && newVersion >= 6) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "CheckUpdateTable");
            sqLiteDatabase
                    .execSQL("CREATE TABLE CheckUpdateTable (name TEXT PRIMARY KEY, version INTEGER, update_show INTEGER);");
        }
    }

    public static Uri getContentUri() {
        return DatabaseProvider.buildUri("privacysheild.db",
                "CheckUpdateTable", true);
    }
}
