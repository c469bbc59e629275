/*
 * Keeps one row per download thread: its byte range from start_pos to end_pos, the bytes finished
 * so far and the url. A caller checks isNewDownload, saves the rows of a new download, updates
 * complete_size per thread as it writes, and reads the rows back with query to continue. Every
 * public method synchronizes on the helper, so a save, an update, a query and close never run at
 * the same time.
 */
package com.yunos.faceunlock.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved range of every download thread, by url, so a download can continue. Each call opens
 * the database again if close() closed it.
 */
public final class DownloadDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "download_info";

    public DownloadDatabase(Context context) {
        super(context, "facemodel_download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, "
                + "start_pos INTEGER, end_pos INTEGER, complete_size INTEGER, url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized boolean isNewDownload(String url) {
        // getWritableDatabase opens the database again after a close.
        Cursor c = getWritableDatabase().rawQuery("SELECT count(*) FROM " + TABLE + " WHERE url = ?", new String[] {url});
        try {
            // The download is new when the count row is missing or the count is zero.
            return !c.moveToFirst() || c.getInt(0) == 0;
        } finally {
            c.close();
        }
    }

    /**
     * Inserts a row for each info exactly as given; it does not look for rows that already exist
     * for the url.
     */
    public synchronized void save(List<DownloadInfo> infos) {
        SQLiteDatabase db = getWritableDatabase();
        for (DownloadInfo info : infos) {
            ContentValues v = new ContentValues();
            v.put("thread_id", info.threadId);
            v.put("start_pos", info.startPos);
            v.put("end_pos", info.endPos);
            v.put("complete_size", info.completeSize);
            v.put("url", info.url);
            db.insert(TABLE, null, v);
        }
    }

    public synchronized List<DownloadInfo> query(String url) {
        List<DownloadInfo> list = new ArrayList<DownloadInfo>();
        Cursor c = getWritableDatabase().query(TABLE, new String[] {"thread_id", "start_pos", "end_pos", "complete_size", "url"},
                "url = ?", new String[] {url}, null, null, "thread_id");
        try {
            while (c.moveToNext()) {
                // Columns are read by their position in the projection above.
                list.add(new DownloadInfo(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getString(4)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Sets complete_size for one thread of one url; if no row matches, nothing changes.
     */
    public synchronized void update(int threadId, int completeSize, String url) {
        ContentValues v = new ContentValues();
        v.put("complete_size", completeSize);
        getWritableDatabase().update(TABLE, v, "thread_id = ? AND url = ?", new String[] {String.valueOf(threadId), url});
    }

    /**
     * Synchronized like the other methods, so the database is not closed while another call is
     * using it.
     */
    @Override
    public synchronized void close() {
        super.close();
    }
}
