/*
 * Stores push messages in push_table, with one column for each PushMessageEntity field. The
 * columns cover the message id, title, ticker, text, url, category, three image fields, function,
 * jump, target page and a published flag. getContentUri gives the table's URI in privacysheild.db.
 */
package com.ali.babasecurity.privacyknight.app.provider.privacy.tables;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.ali.babasecurity.privacyknight.app.provider.DatabaseProvider;

public final class PushTable extends DatabaseProvider {

    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase
                .execSQL("CREATE TABLE push_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,push_message_id TEXT,push_title TEXT,push_ticker TEXT,push_text TEXT,push_url TEXT,push_category INTEGER,push_image1 TEXT,push_image2 TEXT,push_image3 TEXT,push_function INTEGER,push_jump INTEGER,push_to_page TEXT,push_has_published INTEGER);");
    }

    public static void upgradeTable(SQLiteDatabase sqLiteDatabase, int oldVersion,
            int newVersion) {
        // Moving from version 6 or below to 7 or above drops every stored message and recreates
        // the table empty.
        if (newVersion > oldVersion && oldVersion <= 6 && newVersion >= 7) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "push_table");
            sqLiteDatabase
                    .execSQL("CREATE TABLE push_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,push_message_id TEXT,push_title TEXT,push_ticker TEXT,push_text TEXT,push_url TEXT,push_category INTEGER,push_image1 TEXT,push_image2 TEXT,push_image3 TEXT,push_function INTEGER,push_jump INTEGER,push_to_page TEXT,push_has_published INTEGER);");
        }
    }

    public static Uri getContentUri() {
        return DatabaseProvider.buildUri("privacysheild.db", "push_table",
                true);
    }
}
