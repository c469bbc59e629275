/*
 * Collects video items in insertion order and also groups them by bucket id in a TreeMap, keeping
 * buckets sorted by id. addItem drops null items and items without a bucket id, and marks each
 * accepted item with source type 2.
 */
package com.ali.babasecurity.privacyknight.manager.media;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class VideoMediaList extends MediaCollection {
    private Map<String, List<MediaItem>> mediaByBucket;
    private List<MediaItem> allMedia;

    public VideoMediaList() {
        mediaByBucket = new TreeMap<>();
        allMedia = new ArrayList<>(1);
    }

    @Override
    public final List<MediaItem> getItems() {
        return allMedia;
    }

    @Override
    public final void addItem(MediaItem checked) {
        if (null == checked || TextUtils.isEmpty(checked.bucketId)) {
            return;
        }
        List<MediaItem> list = mediaByBucket.get(checked.bucketId);
        if (list == null) {
            list = new ArrayList<>(1);
            list.add(checked);
            mediaByBucket.put(checked.bucketId, list);
        } else {
            list.add(checked);
        }
        checked.sourceType = 2;
        allMedia.add(checked);
    }
}
