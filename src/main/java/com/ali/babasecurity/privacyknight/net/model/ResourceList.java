package com.ali.babasecurity.privacyknight.net.model;

import com.ali.babasecurity.config.AppConfig;
import com.ali.babasecurity.dispatch.model.StatusResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The online skin list (skin.do, or the bundled assets/skin_config.json).
 */
public final class ResourceList extends StatusResponse {
    public final List<ResourceItem> items = new ArrayList<ResourceItem>();

    public static final class ResourceItem {
        /** The skin id, also its skin type once installed. */
        public final int id;
        public final int skinId;
        /** Zip size in bytes. */
        public final int size;
        /** Zip download URL. */
        public final String url;
        /** Preview image URL. */
        public final String imageUrl;
        /** Name, Base64 when encoded. */
        public final String name;
        /** The text of the apply prompt: the name. */
        public final String content;
        public final String country;
        public final String language;
        public final String label;
        public final long createTime;
        public final boolean encoded;
        public final boolean nameEncoded;

        public ResourceItem(int id, int size, String downloadLink, String previewImagePath, String name,
                            String country, String language, String label, long publishTime, boolean encoded) {
            this.id = id;
            this.skinId = id;
            this.size = size;
            this.url = onServer(downloadLink);
            this.imageUrl = onServer(previewImagePath);
            this.name = name;
            this.content = name;
            this.country = country;
            this.language = language;
            this.label = label;
            this.createTime = publishTime;
            this.encoded = encoded;
            this.nameEncoded = encoded;
        }

        /** A link starting with "/" (the bundled list) is on the app's server. */
        private static String onServer(String link) {
            return link != null && link.startsWith("/") ? AppConfig.server() + link : link;
        }

        /** Label as a number: 1 new, 2 hot, else 0 ("new"/"hot" also accepted). */
        public int getType() {
            if (label == null) {
                return 0;
            }
            String l = label.trim();
            if ("1".equals(l) || "new".equalsIgnoreCase(l)) {
                return 1;
            }
            if ("2".equals(l) || "hot".equalsIgnoreCase(l)) {
                return 2;
            }
            return 0;
        }

        /** The corner badge: the same as the type. */
        public int getBadge() {
            return getType();
        }
    }
}
