package com.ali.babasecurity.privacyknight.intruder;

import android.content.Context;

import java.util.List;

// Deletes the given entries and reports the count only when all of them were removed
public final class DeleteEntriesTask implements Runnable {
    final IntruderDataContainer owner;
    final Context context;
    final List photos;
    final IntruderDataContainer.ResultCallback callback;

    public DeleteEntriesTask(IntruderDataContainer owner, Context context, List photos, IntruderDataContainer.ResultCallback callback) {
        this.owner = owner;
        this.context = context;
        this.photos = photos;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int deleteCounts = IntruderDataContainer.deleteEntries(context, photos);
        // A partial delete gives no callback. An empty list reports 0, because both counts are 0.
        if (deleteCounts == photos.size() && callback != null) {
            callback.onResult(deleteCounts);
        }
    }
}
