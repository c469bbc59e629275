/*
 * Defines a container of media items that subclasses fill through addItem and expose through
 * getItems, together with the serializable item type they share.
 */
package com.ali.babasecurity.privacyknight.manager.media;

import java.io.Serializable;
import java.util.List;

public abstract class MediaCollection {

    public abstract List<MediaItem> getItems();

    public abstract void addItem(MediaItem item);

    public final static class MediaItem implements Serializable, Comparable {
        public String bucketId;
        public String bucketName;
        public String mimeType;
        public String displayName;
        public String path;
        public long dateTaken;
        public long dateAdded;
        public long size;
        public long duration;

        public int width;
        public int sourceType;

        public int height;
        public int rotation;
        public String title;

        /**
         * The defaults avoid null strings for bucket, type and path; sourceType starts at 1 and
         * the collections overwrite it when adding.
         */
        public MediaItem() {
            sourceType = 1;
            width = 0;
            height = 0;
            bucketName = "";
            bucketId = "";
            mimeType = "";
            path = "";
            size = 0;
            dateTaken = 0;
            rotation = 0;
        }

        /**
         * Casts its argument, so comparing with anything but a MediaItem throws
         * ClassCastException; items with equal dateTaken compare as 0 even when their paths
         * differ.
         */
        @Override
        public final int compareTo(Object another) {
            return compareByDate((MediaItem) another);
        }

        /**
         * Sorts newest first: with this item at 100 and the other at 200 it returns 1, placing
         * this item after the other.
         */
        public final int compareByDate(MediaItem mediaItem) {
            return mediaItem.dateTaken > dateTaken ? 1 : (mediaItem.dateTaken == dateTaken ? 0 : -1);
        }

        @Override
        public final boolean equals(Object o) {
            if (null == o) {
                return false;
            }
            // Equality rests on path alone, matching hashCode.
            return this == o || (o instanceof MediaItem && path != null && path.equals(((MediaItem) o).path));
        }

        @Override
        public final int hashCode() {
            return path.hashCode();
        }
    }
}
