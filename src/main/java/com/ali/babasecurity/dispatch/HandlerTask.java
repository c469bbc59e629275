/*
 * Runnable whose run calls execute and drops the returned Call; subclasses use handler to choose
 * the thread their callbacks run on.
 */
package com.ali.babasecurity.dispatch;

import okhttp3.Call;

import android.os.Handler;

public abstract class HandlerTask implements Runnable {
    protected Handler handler;

    @Override
    public void run() {
        execute();
    }

    protected abstract Call execute();
}
