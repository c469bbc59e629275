package com.ali.babasecurity.privacyknight.manager.media.loader;

/**
 * Hands each model to a fetcher that reads it through MediaTarget.openStream.
 */
public final class MediaModelLoader implements com.a.a.d.c.b.d {


    private static final class MediaFetcher implements com.a.a.d.a.c {
        private final MediaTarget target;

        MediaFetcher(MediaTarget target) {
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
            return target.openStream();
        }
    }

    @Override
    public final com.a.a.d.a.c a(Object model, int width, int height) {
        // The model must be a MediaTarget. Any other type fails this cast.
        MediaTarget target = (MediaTarget) model;
        return new MediaFetcher(target);
    }
}
