/*
 * Creates recommend_app_table, which holds a package_name and a package_lock_state stored as TEXT;
 * it has neither an upgrade step nor a content URI.
 */
package com.ali.babasecurity.privacyknight.app.provider.privacy.tables;

import android.database.sqlite.SQLiteDatabase;

import com.ali.babasecurity.privacyknight.app.provider.DatabaseProvider;

public final class RecommendAppTable extends DatabaseProvider {

    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase
                .execSQL(
                        "CREATE TABLE recommend_app_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,package_name TEXT, package_lock_state TEXT);");
    }
}
