/*
 * Records one intrusion per instance as a row in the intruder store through IntruderDataContainer.
 * The first write holds the package name and time, and a later one adds the photo's file name.
 * Both writes are asynchronous, so the row id only arrives in the insert callback, where it is
 * kept in logRowId. That id decides whether updateIntruderLog updates the existing row or inserts
 * a new, complete one. resetLogRowId starts a fresh record for the next intrusion.
 */
package com.ali.babasecurity.privacyknight.intruder;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import com.ali.babasecurity.log.LogUtil;

public class IntruderLogger {
    private static final String TAG = IntruderLogger.class.getSimpleName();

    /**
     * 保存插入数据库返回的id
     */
    protected long logRowId;
    /**
     * Used as the context for both asynchronous writes and held for the lifetime of this object.
     */
    private Activity activity;

    public String packageName;

    /**
     * @param activity  所在activity
     * @param packageName    检测到哪个包启动了目标activity
     */
    public IntruderLogger(Activity activity, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
    }

    /**
     * 重置插入数据库返回的id
     */
    public final void resetLogRowId() {
        // Zero is the "no row yet" value, so the next insertIntruderLog or updateIntruderLog
        // inserts a new row instead of touching the previous one.
        logRowId = 0;
    }

    /**
     * 插入表入侵未处理记录
     */
    public final void insertIntruderLog() {
        Log.e("lil", getClass().getSimpleName() + ".insertIntruderLog:mIntruderLogRowId= " + logRowId);
        // A positive id means the insert callback has already run, so a repeated call adds no
        // second row.
        if (logRowId > 0) {//已经插入过
            return;
        }
        ContentValues values = new ContentValues(2);
        values.put("package_name", packageName);
        values.put("intruder_time", System.currentTimeMillis());

        // The row id is set only inside this callback, parsed from the last path segment of the
        // returned Uri; a null Uri leaves it at 0.
        IntruderDataContainer.getInstance().insertAsyncSafe(activity, values, new IntruderDataContainer.ResultCallback() {
            @Override
            public void onResult(Object result) {
                Uri uri = (Uri) result;
                Log.e("lil", getClass().getSimpleName() + ".insertIntruderLogAsync:callback= " + uri);
                if (uri != null) {
                    logRowId = ContentUris.parseId(uri);
                    LogUtil.debug(TAG, "insertIntruderLogAsync succeed:" + uri + " id=" + logRowId);
                }
            }
        });
    }

    /**
     * 更新入侵表入侵记录
     * @param filePath 照片的文件名
     */
    public final void updateIntruderLog(String filePath) {
        Log.e("lil", getClass().getSimpleName() + ".insertIntruderLog:updateIntruderLog= " + logRowId);
        // With a known row, the photo is attached to it and its time is refreshed. Otherwise a
        // full row with all three columns is inserted and its id is kept, so a later update
        // reaches that row.
        if (logRowId > 0) {
            ContentValues values = new ContentValues(2);
            values.put("intruder_time", System.currentTimeMillis());
            values.put("image_path", filePath);

            // ROWID is SQLite's built-in row id, the same number parsed from the insert Uri.
            String where = " ROWID=" + logRowId;
            IntruderDataContainer.getInstance().updateAsync(activity, values, where, new IntruderDataContainer.ResultCallback() {
                @Override
                public void onResult(Object result) {
                    Integer rows = (Integer) result;
                    Log.e("lil", getClass().getSimpleName() + ".updateIntruderLog.updateIntruderLogAsync:callback= " + rows);
                    if (rows != null) {
                        LogUtil.debug(TAG, "updateIntruderLogAsync succeed: row=" + rows);
                    }
                }
            });
        } else {
            ContentValues values = new ContentValues(3);
            values.put("package_name", packageName);
            values.put("intruder_time", System.currentTimeMillis());
            values.put("image_path", filePath);

            // This insert stores its id the same way as insertIntruderLog, so a second photo for
            // this intrusion updates this row instead of inserting again.
            IntruderDataContainer.getInstance().insertAsyncSafe(activity, values, new IntruderDataContainer.ResultCallback() {
                @Override
                public void onResult(Object result) {
                    Uri uri = (Uri) result;
                    Log.e("lil", getClass().getSimpleName() + ".updateIntruderLog.insertIntruderLogAsync:callback= " + uri);
                    if (uri != null) {
                        logRowId = ContentUris.parseId(uri);
                        LogUtil.debug(TAG, "insertIntruderLogAsync succeed:" + uri + " id=" + logRowId);
                    }
                }
            });

        }
    }
}
