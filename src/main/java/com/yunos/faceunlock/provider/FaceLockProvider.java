/*
 * Answers a single read-only query. When the query URI equals the fixed getcount URI, it returns a
 * cursor holding count(*) over FaceDataStore's table, read from the store's shared database. Any
 * other URI yields null. Insert, update, delete and getType change nothing and return 0 or null.
 */
package com.yunos.faceunlock.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.yunos.faceunlock.FaceDataStore;

public class FaceLockProvider extends ContentProvider {
    private static final Uri countUri = Uri.parse("content://com.yunos.faceunlock/getcount");

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Uri.equals compares the whole URI string, so a trailing slash, a path suffix or query
        // parameters make the match fail and the query return null.
        if (uri.equals(countUri)) {
            return FaceDataStore.getInstance(getContext()).database.query(FaceDataStore.TABLE_NAME, new String[] { "count(*)" }, null, null, null, null, null);
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }
}
