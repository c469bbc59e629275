/*
 * Glide stream model loader that treats each model as a MediaTarget and wraps it in a fetcher; the
 * fetcher calls openStream when Glide loads and closes that stream in cleanup.
 */
package com.ali.babasecurity.privacyknight.manager.media.loader;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.IOException;
import java.io.InputStream;

public final class MediaModelLoader implements StreamModelLoader {


    private static final class MediaFetcher implements DataFetcher<InputStream> {
        private final MediaTarget target;
        private InputStream stream;

        MediaFetcher(MediaTarget target) {
            this.target = target;
        }

        @Override
        public final void cleanup() {
            // openStream may return null, so close is guarded.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }

        }

        @Override
        public final String getId() {
            // The original path serves as the cache key.
            return target.getPath();
        }

        @Override
        public final void cancel() {
        }

        @Override
        public final InputStream loadData(Priority priority) throws Exception {
            stream = target.openStream();
            return stream;
        }
    }

    @Override
    public final DataFetcher getResourceFetcher(Object model, int width, int height) {
        // A model that is not a MediaTarget fails here with ClassCastException.
        MediaTarget target = (MediaTarget) model;
        return new MediaFetcher(target);
    }
}
