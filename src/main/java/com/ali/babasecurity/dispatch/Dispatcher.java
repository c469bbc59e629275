/*
 * Lazily created singleton that owns a Handler bound to the main thread's Looper, plus a static
 * helper that runs a HandlerTask on the caller's thread and returns the OkHttp Call it produces.
 */
package com.ali.babasecurity.dispatch;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import okhttp3.Call;

public final class Dispatcher {

    /**
     * Created once inside the synchronized getInstance; volatile makes the published reference
     * visible to other threads.
     */
    private static volatile Dispatcher instance;


    public MainHandler mainHandler;

    private Dispatcher() {
        mainHandler = new MainHandler(Looper.getMainLooper());
    }

    public static Call resolve(HandlerTask task) {
        return task.execute();
    }

    public static synchronized Dispatcher getInstance() {
        if (instance == null) {
            instance = new Dispatcher();
        }
        return instance;
    }

    public static final class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }

        /**
         * Defers to Handler's empty default, so plain messages sent here do nothing; only messages
         * carrying a Runnable callback run.
         */
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

}
