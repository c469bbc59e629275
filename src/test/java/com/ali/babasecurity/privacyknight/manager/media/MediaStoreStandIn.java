/*
 * Serves the MediaStore content URIs from an in-memory SQLite database, so MediaHider and
 * VaultHost can read, insert and delete rows without a device. Each URI goes to the images or
 * video table by its path. Insert and delete notify observers of the URI; update does not.
 */
package com.ali.babasecurity.privacyknight.manager.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Host stand-in for the device's MediaStore (authority "media"): one SQLite table for images and
 * one for videos with the columns the safe box queries, inserts and deletes; changes are notified
 * on the table's URI.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Created in onCreate and kept only in memory, so each newly built provider starts empty.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // Both tables get the same columns, duration included, so any projection works on either.
        for (String table : new String[]{"images", "video"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " _display_name TEXT, title TEXT, bucket_id TEXT, bucket_display_name TEXT,"
                    + " datetaken INTEGER, date_modified INTEGER, date_added INTEGER, mime_type TEXT,"
                    + " duration INTEGER)");
        }
        return true;
    }

    private static String table(Uri uri) {
        // A path such as /external/video/media contains "/video/" and goes to video; every other
        // path, images included, goes to images.
        return uri.getPath().contains("/video/") ? "video" : "images";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // No grouping; the caller's projection, selection, arguments and order pass straight to
        // SQLite.
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // The returned URI is the caller's URI with the new row id appended.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = db.delete(table(uri), selection, args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Updates send no change notification, unlike insert and delete.
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
