package com.ali.babasecurity.privacyknight.manager.media.loader;

import android.os.ParcelFileDescriptor;

import com.pnf.dex2jar0;

import java.io.File;

/**
 * Opens a target read-only as a file descriptor. This needs a target whose getFilePath names a
 * real file.
 */
public final class MediaDataFetcher2 implements com.a.a.d.c.a.b_2<MediaTarget> {

    private static final class ParcelFileFetcher implements com.a.a.d.a.c {
        private final MediaTarget target;

        ParcelFileFetcher(MediaTarget target) {
            this.target = target;
        }

        @Override
        public final void a() {

        }

        @Override
        public final String b() {
            return target.getPath();
        }

        @Override
        public final void c() {
        }

        @Override
        public final Object a(int i) throws Exception {
            dex2jar0.b(dex2jar0.a() ? 1 : 0);
            // For encrypted media this is the decrypted temporary copy.
            return ParcelFileDescriptor.open(new File(target.getFilePath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public final com.a.a.d.a.c a(MediaTarget model, int width, int height) {
        return new ParcelFileFetcher(model);
    }
}
