/*
 * Glide file-descriptor model loader for MediaTarget models: each request gets a fetcher that
 * opens the target's getFilePath read-only and closes the descriptor in cleanup. Requested width
 * and height are not used.
 */
package com.ali.babasecurity.privacyknight.manager.media.loader;

import android.os.ParcelFileDescriptor;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.file_descriptor.FileDescriptorModelLoader;

import java.io.File;
import java.io.IOException;

public final class MediaDataFetcher2 implements FileDescriptorModelLoader<MediaTarget> {

    private static final class ParcelFileFetcher implements DataFetcher<ParcelFileDescriptor> {
        private final MediaTarget target;
        private ParcelFileDescriptor descriptor;

        ParcelFileFetcher(MediaTarget target) {
            this.target = target;
        }

        @Override
        public final void cleanup() {
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        public final String getId() {
            // The cache id is the target's original path, not the readable file path, so a
            // decrypted temporary copy is cached under its source.
            return target.getPath();
        }

        @Override
        public final void cancel() {
        }

        @Override
        public final ParcelFileDescriptor loadData(Priority priority) throws Exception {
            // Kept in a field so cleanup can close it; cancel does nothing, so an open already
            // under way runs to completion.
            descriptor = ParcelFileDescriptor.open(new File(target.getFilePath()), ParcelFileDescriptor.MODE_READ_ONLY);
            return descriptor;
        }
    }

    @Override
    public final DataFetcher<ParcelFileDescriptor> getResourceFetcher(MediaTarget model, int width, int height) {
        return new ParcelFileFetcher(model);
    }
}
