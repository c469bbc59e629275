package com.ali.babasecurity.privacyknight.privacycleaner.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import com.ali.babasecurity.util.FileUtils;
import com.ali.babasecurity.util.PreferenceUtils;

/**
 * Tables come from the copied or downloaded file. When assets hold no website_basic.db to copy,
 * onCreate builds its dnsType table from the website_basic.tsv asset instead.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    private String dbName = "";
    private int version = 0;
    private final Context context;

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
        this.context = context;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        if (!"website_basic.db".equals(dbName)) {
            return;
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS dnsType (dns TEXT, type INTEGER, title TEXT)");
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open("website_basic.tsv"), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t");
                if (line.startsWith("#") || fields.length < 3) {
                    continue;
                }
                ContentValues values = new ContentValues(3);
                values.put("dns", fields[0]);
                values.put("type", Integer.parseInt(fields[1].trim()));
                values.put("title", fields[2]);
                db.insert("dnsType", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
    }
}
