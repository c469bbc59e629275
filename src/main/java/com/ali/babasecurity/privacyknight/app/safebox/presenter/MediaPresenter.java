/*
 * Requests a safebox screen makes of its presenter: loading all items, one folder or per-folder
 * summaries, handing item lists to file operations, and release, which detaches the view.
 */
package com.ali.babasecurity.privacyknight.app.safebox.presenter;

import com.ali.babasecurity.privacyknight.manager.media.MediaCollection;

import java.util.List;

public interface MediaPresenter {

    void loadAll();

    void loadFolder(String folder);

    void loadDuplicates();

    void moveItems(List<MediaCollection.MediaItem> items);

    void restoreItems(List<MediaCollection.MediaItem> items);

    void restoreItem(MediaCollection.MediaItem item);

    void deleteItems(List<MediaCollection.MediaItem> items);

    void purgeItems(List<MediaCollection.MediaItem> items);

    void release();
}
