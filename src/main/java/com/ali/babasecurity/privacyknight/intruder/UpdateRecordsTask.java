package com.ali.babasecurity.privacyknight.intruder;

import android.content.ContentValues;
import android.content.Context;

public final class UpdateRecordsTask implements Runnable {
    final IntruderDataContainer owner;
    final Context context;
    final ContentValues values;
    final String where;
    final String[] whereArgs;
    final IntruderDataContainer.ResultCallback callback;

    /**
     * where and whereArgs are always null, so the update applies values to every row of the photo
     * table. The callback runs on whichever thread runs this task.
     */
    public UpdateRecordsTask(IntruderDataContainer owner, Context context, ContentValues values, IntruderDataContainer.ResultCallback callback) {
        this.owner = owner;
        this.context = context;
        this.values = values;
        where = null;
        whereArgs = null;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int count = IntruderDataContainer.updateRecords(context, values, where, whereArgs);
        if (callback != null) {
            callback.onResult(count);
        }
    }
}
