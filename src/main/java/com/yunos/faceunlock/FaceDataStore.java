/*
 * Opens facelock.db at version 1 and keeps its writable database open for as long as the instance
 * lives. getInstance returns the cached instance and builds a new one whenever it gets a different
 * application context. Callers list faces with queryFaces and count them with getFaceCount.
 */
package com.yunos.faceunlock;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The stored faces: one row per enrolled face (name, landmark and feature as space-separated
 * floats, the thumbnail path, whether it was uploaded).
 */
public final class FaceDataStore extends SQLiteOpenHelper {
    public static final String TABLE_NAME = "faces";
    public static final String COLUMN_FACE_ID = "_id";
    public static final String COLUMN_PERSON = "name";
    public static final String COLUMN_LANDMARK = "landmark";
    public static final String COLUMN_FEATURE = "feature";
    public static final String COLUMN_FACE_PATH = "path";
    public static final String COLUMN_UPLOADED = "uploaded";

    private static FaceDataStore instance;

    public final Context context;
    public final SQLiteDatabase database;

    private FaceDataStore(Context context) {
        super(context, "facelock.db", null, 1);
        this.context = context;
        // Opened in the constructor, so building the store creates the table on a fresh install
        // and does its disk work on the calling thread.
        this.database = getWritableDatabase();
    }

    /** One store per application context. */
    public static synchronized FaceDataStore getInstance(Context context) {
        // Uses the given context when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compared by identity: a different context object leads to a new store with its own
        // database handle.
        if (instance == null || instance.context != app) {
            instance = new FaceDataStore(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + COLUMN_FACE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_PERSON + " TEXT, " + COLUMN_LANDMARK + " TEXT, " + COLUMN_FEATURE + " TEXT, "
                + COLUMN_FACE_PATH + " TEXT, " + COLUMN_UPLOADED + " INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** All faces in the order they were first stored; the caller closes the cursor. */
    public Cursor queryFaces() {
        // Sorted by _id, which AUTOINCREMENT never reuses, so insertion order holds even after
        // rows are deleted.
        return database.query(TABLE_NAME, null, null, null, null, null, COLUMN_FACE_ID);
    }

    public int getFaceCount() {
        Cursor c = database.rawQuery("SELECT count(*) FROM " + TABLE_NAME, null);
        try {
            // An empty result returns 0 instead of failing.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
