/*
 * Gives the content URI of the applist table in recommend_applist.db, built through the inherited
 * buildUri with true.
 */
package com.ali.babasecurity.privacyknight.app.provider.recommend.tables;

import android.net.Uri;

import com.ali.babasecurity.privacyknight.app.provider.DatabaseProvider;

public final class AppListTable extends DatabaseProvider {

    public static Uri getContentUri() {
        return buildUri("recommend_applist.db", "applist", true);
    }
}
