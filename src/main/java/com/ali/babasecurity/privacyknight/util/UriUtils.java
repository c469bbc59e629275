package com.ali.babasecurity.privacyknight.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the file path (_data column) behind a content uri.
 */
public final class UriUtils {
    private UriUtils() {
    }

    /** The _data of the first row matching selection, or null. */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        if (uri == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] {"_data"}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
