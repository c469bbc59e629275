package com.ali.babasecurity.privacyknight.app.safebox.item;

import com.ali.babasecurity.privacyknight.manager.media.MediaCollection;

/**
 * One row of the vault grid: a month header (no item, time of the month's first item) or a
 * photo or video.
 */
public final class VaultItem {
    public MediaCollection.MediaItem item;
    /**
     * Milliseconds: the item's date, or for a header the date its month is shown from.
     */
    public long time;

    public VaultItem(MediaCollection.MediaItem item) {
        this.item = item;
    }

    public VaultItem(long headerTime) {
        this.time = headerTime;
    }

    /**
     * The row's view type: 0 for a header, else the item's sourceType (1 image, 2 video).
     */
    public int getSize() {
        return item == null ? 0 : item.sourceType;
    }
}
