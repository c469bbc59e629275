/*
 * Defines RemoteSkinTable and builds two URIs for it on privacysheild.db: a plain URI, where the
 * caller chooses the final buildUri flag through needNotify, and a delete URI. The table is keyed
 * by skin_id without autoincrement, so every insert must supply the id, and it also stores size,
 * create_time and name.
 */
package com.ali.babasecurity.privacyknight.app.provider.privacy.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ali.babasecurity.privacyknight.app.provider.DatabaseProvider;

public final class RemoteSkinTable extends DatabaseProvider {

    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase
                .execSQL(
                        "CREATE TABLE RemoteSkinTable (skin_id INTEGER PRIMARY KEY, size INTEGER, create_time INTEGER, name TEXT);");
    }

    public static void upgradeTable(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Upgrading from version 3 or below to 4 or above drops and recreates the table, so all
        // stored skin rows are lost.
        if (newVersion > oldVersion && oldVersion <= 3 && newVersion >= 4) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "RemoteSkinTable");
            sqLiteDatabase
                    .execSQL(
                            "CREATE TABLE RemoteSkinTable (skin_id INTEGER PRIMARY KEY, size INTEGER, create_time INTEGER, name TEXT);");
        }
    }

    public static Uri getContentUri(boolean needNotify) {
        return DatabaseProvider.buildUri("privacysheild.db",
                "RemoteSkinTable", needNotify);
    }

    public static Uri getDeleteContentUri() {
        // Appends the path segment "delete" to the table URI built with true, giving that URI
        // followed by /delete.
        return Uri.withAppendedPath(
                DatabaseProvider.buildUri("privacysheild.db",
                        "RemoteSkinTable", true), "delete");
    }
}
