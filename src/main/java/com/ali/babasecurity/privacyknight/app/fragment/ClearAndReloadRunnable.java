/*
 * Runs on the UI thread after a delete finishes: it empties the list of deleted photos, then
 * reloads the fragment's photo list.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

final class ClearAndReloadRunnable implements Runnable {
    ClearAndReloadRunnable(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.photos.clear();
        callback.fragment.loadIntruderPhotos();
    }

    final DeleteResultCallback callback;
}
