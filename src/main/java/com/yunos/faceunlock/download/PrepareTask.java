/*
 * Calls Downloader.prepare on whichever thread runs this task, then passes the resulting
 * DownloadProgress to Callback.onPrepared on that same thread.
 */
package com.yunos.faceunlock.download;

public final class PrepareTask implements Runnable {

    final Downloader downloader;

    final Downloader.Callback callback;

    public PrepareTask(Downloader downloader, Downloader.Callback callback) {
        this.downloader = downloader;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // must NOT be run on main thread
        final DownloadProgress prepareResult = downloader.prepare();
        this.callback.onPrepared(prepareResult);
    }
}
