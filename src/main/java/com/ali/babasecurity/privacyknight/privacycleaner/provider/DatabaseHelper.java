package com.ali.babasecurity.privacyknight.privacycleaner.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ali.babasecurity.util.FileUtils;
import com.ali.babasecurity.util.PreferenceUtils;

/**
 * onCreate and onUpgrade do nothing; tables come from the copied or downloaded file.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    private String dbName = "";
    private int version = 0;

    public DatabaseHelper(Context context, String dbName, int version) {
        super(context, dbName, null, version);

        // The basic database comes from assets. The stored version is overwritten with this
        // version on every construction.
        if ("website_basic.db".equals(dbName)) {
            // get preference version
            int prefVersion = PreferenceUtils.getPrefInt(context, "websitebasic_pref_version");
            // A stored version of 0 or less means none was stored yet, so the file is only copied
            // if missing.
            if (prefVersion > 0 && version > prefVersion) {
                // new version coming
                FileUtils.copyAssetToDatabase(context, dbName);
            } else {
                // preference has been deleted OR
                // no new version OR
                // has not been copied from assets
                FileUtils.copyAssetToDatabaseIfAbsent(context, dbName);
            }
            // set current version as new preference version
            PreferenceUtils.putPrefInt(context, "websitebasic_pref_version", version);
        }

        this.dbName = dbName;
        this.version = version;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
    }
}
