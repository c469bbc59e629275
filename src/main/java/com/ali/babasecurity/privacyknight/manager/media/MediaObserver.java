/*
 * Callback told of changed per-type counts and of loaded lists of media items.
 */
package com.ali.babasecurity.privacyknight.manager.media;

import java.util.List;

public interface MediaObserver {
    void onCountsChanged(int mediaType, int count);

    void onMediaLoaded(List<MediaCollection.MediaItem> mediaItems);
}
