package com.ali.babasecurity.privacyknight.intruder;

import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.adapter.IntruderPhotoAdapter;

import java.util.List;

public final class LoadAllTask implements Runnable {
    final IntruderDataContainer owner;
    final boolean withThumbnail;
    final IntruderDataContainer.ResultCallback callback;

    /**
     * Thumbnails are never loaded. Running this rebuilds the shared set and may queue an
     * over-limit delete before the callback gets the list.
     */
    public LoadAllTask(IntruderDataContainer owner, IntruderDataContainer.ResultCallback callback) {
        this.owner = owner;
        withThumbnail = false;
        this.callback = callback;
    }

    @Override
    public final void run() {
        List<IntruderPhotoAdapter.IntruderPhoto> list = owner.loadEntries(PrivacyShieldApplication.getInstance(),
                IntruderDataContainer.PROJECTION_WITH_EXPOSURE, "intruder_time desc", withThumbnail);
        if (callback != null) {
            callback.onResult(list);
        }
    }
}
