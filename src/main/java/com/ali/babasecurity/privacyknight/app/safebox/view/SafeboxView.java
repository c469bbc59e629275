/*
 * Callbacks through which a presenter updates a safebox screen: item, group, folder and
 * restored-item results, loading and progress-dialog toggles with progress counts, completion
 * events and text messages. In MediaPresenterImpl, loading results are always delivered before
 * hideLoading is called.
 */
package com.ali.babasecurity.privacyknight.app.safebox.view;

import com.ali.babasecurity.privacyknight.app.safebox.item.VaultItem;
import com.ali.babasecurity.privacyknight.manager.media.MediaCollection;

import java.util.List;

public interface SafeboxView {

    void showItems(List<MediaCollection.MediaItem> items);

    void showItem(MediaCollection.MediaItem item);

    void showGroups(List<MediaCollection.MediaItem> items, List<VaultItem> groups);

    void showRestored(List<MediaCollection.MediaItem> items);

    void onComplete();

    void onDeleteComplete();

    void showLoading();

    void hideLoading();

    void showProgressDialog();

    void hideProgressDialog();

    void onProgress(int progress, int total);

    void showMessage(String message);
}
