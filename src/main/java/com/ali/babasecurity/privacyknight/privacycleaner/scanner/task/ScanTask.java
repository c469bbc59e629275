/*
 * Base for scan jobs that run either on an executor through run or inline through buildResult.
 * Subclasses call notifyResult from run to hand the result to the listener, on a Handler's thread
 * when one with a looper is set.
 */
package com.ali.babasecurity.privacyknight.privacycleaner.scanner.task;

import android.content.Context;
import android.os.Handler;

import com.ali.babasecurity.privacyknight.privacycleaner.scanner.ScanListener;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.result.ScanResult;

public abstract class ScanTask implements Runnable {
    /**
     * Package-private, so tasks in this package read it directly.
     */
    Context context = null;
    protected ScanListener listener = null;
    protected Handler handler = null;

    public abstract ScanResult buildResult();

    public final void setHandler(Handler handler) {
        this.handler = handler;
    }

    // Delivers the result once, on the handler's thread when a usable handler is set.
    protected final void notifyResult(final ScanResult result) {
        if(this.listener != null) {
            // Without a usable handler, onFinish runs on the calling thread, which is the
            // executor's thread for queued tasks.
            if(this.handler != null && this.handler.getLooper() != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if(ScanTask.this.listener != null) {
                            ScanTask.this.listener.onFinish(result);
                            // Clearing the listener makes later calls deliver nothing. If
                            // notifyResult runs twice before the post executes, both runnables are
                            // queued but only the first calls onFinish.
                            ScanTask.this.listener = null;
                        }
                    }
                });
            } else {
                this.listener.onFinish(result);
                this.listener = null;
            }
        }
    }

    public final void setListener(ScanListener listener) {
        this.listener = listener;
    }

    public ScanTask(Context context) {
        this.context = context;
    }
}
