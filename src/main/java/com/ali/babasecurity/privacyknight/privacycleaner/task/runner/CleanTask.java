/*
 * Base for runnable cleaning tasks that report completion through an optional callback. The
 * callback is posted to a handler when one with a looper is set.
 */
package com.ali.babasecurity.privacyknight.privacycleaner.task.runner;

import android.content.Context;
import android.os.Handler;

import com.ali.babasecurity.privacyknight.privacycleaner.task.Callback;
import com.ali.babasecurity.privacyknight.privacycleaner.task.model.Result;

/**
 * 任务执行基础类，runnable 执行完成后，主动调callback回调onComplete
 */
abstract public class CleanTask implements Runnable {

    Context context = null;
    protected Callback callback = null;
    protected Handler handler = null;

    public CleanTask(Context ctx) {
        context = ctx;
    }

    /**
     * Set the callback and the handler before the task runs, because notifyResult reads them only
     * when the task finishes.
     */
    public final void setCallback(Callback callback) {
        this.callback = callback;
    }

    public final void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Without a usable handler, onComplete runs on whatever thread ran the task. With no callback
     * nothing happens, and the result argument is never forwarded.
     */
    protected final void notifyResult(Result result) {
        if (this.callback != null) {
            if (handler != null && handler.getLooper() != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete();
                    }
                });

            } else {
                callback.onComplete();
            }
        }
    }
}
