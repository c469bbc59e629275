/*
 * Creates InstallPackageTable, one row per package_name with an integer has_exposure flag, and
 * rebuilds it on one upgrade step; unlike most tables here it defines no getContentUri.
 */
package com.ali.babasecurity.privacyknight.app.provider.privacy.tables;

import android.database.sqlite.SQLiteDatabase;

import com.ali.babasecurity.privacyknight.app.provider.DatabaseProvider;

public final class InstallPackageTable extends DatabaseProvider {

    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase
                .execSQL("CREATE TABLE InstallPackageTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,package_name TEXT, has_exposure INTEGER);");
    }

    public static void upgradeTable(SQLiteDatabase sqLiteDatabase, int oldVersion,
            int newVersion) {
        // Crossing from version 5 or below to 6 or above drops and recreates the table empty; for
        // example 5 to 6 rebuilds it, while 6 to 8 does not.
        if (newVersion > oldVersion && oldVersion <= 5 && newVersion >= 6) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "InstallPackageTable");
            sqLiteDatabase
                    .execSQL("CREATE TABLE InstallPackageTable (_id INTEGER PRIMARY KEY AUTOINCREMENT,package_name TEXT, has_exposure INTEGER);");
        }
    }
}
