package com.ali.babasecurity.privacyknight.intruder;

import android.content.ContentValues;
import android.content.Context;

import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.IntruderLogTable;

final class UpdateLogTask implements Runnable {
    final IntruderDataContainer owner;
    final Context context;
    final ContentValues values;
    final String where;
    final String[] whereArgs;
    final IntruderDataContainer.ResultCallback callback;

    /**
     * whereArgs is always null, so where must carry its values inline with no ? placeholders.
     * Unlike updateRecords, a full disk is not caught here.
     */
    UpdateLogTask(IntruderDataContainer owner, Context context, ContentValues values, String where, IntruderDataContainer.ResultCallback callback) {
        this.owner = owner;
        this.context = context;
        this.values = values;
        this.where = where;
        whereArgs = null;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int count = context.getContentResolver().update(IntruderLogTable.getContentUri(), values, where, whereArgs);
        if (callback != null) {
            callback.onResult(count);
        }
    }
}
