package com.ali.babasecurity.privacyknight.app.safebox.action;

import com.ali.babasecurity.privacyknight.manager.media.MediaHandler;
import com.ali.babasecurity.privacyknight.manager.media.MediaHider;

/**
 * Holds no state; every call goes through the MediaHider singleton.
 */
public final class MediaOperatorImpl implements MediaOperator {

    public MediaOperatorImpl() {
    }

    @Override
    public final void runOperation(int type, MediaHandler handler) {
        MediaHider hider = MediaHider.getInstance();
        // Types 1 and 2 map to their hidden-file data types.
        int dataType = (type == 1) ? 3 : ((type == 2) ? 4 : type);
        // Without a handler the hidden files are read on the calling thread and only stored in the
        // cache.
        if (handler == null) {
            hider.setCache(hider.getHiddenFiles(dataType), dataType);
        } else {
            // With a handler the read runs as a task on MediaHider's mainHandler, so this method
            // returns before the handler is called. Items are read with the mapped type (type 1
            // reads type 3, type 2 reads type 4, any other type passes through) and cached under
            // it; the handler gets the result even when it is empty, so a waiting view can stop
            // its loading.
            hider.mainHandler.post(new MediaHider.HiddenFilesLoadTask(hider, dataType, dataType, handler));
        }
    }

    @Override
    public final void runPathOperation(final int type, String path, MediaHandler handler) {
        if (1 == type) {
            MediaHider.getInstance().getImages(path, handler);
        } else if (2 == type) {
            MediaHider.getInstance().getVideos(path, handler);
        }
    }
}
