package com.yunos.faceunlock.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread handler that holds its owner weakly and hands each message's turn to
 * handleMessage(owner) while the owner is still alive.
 */
public abstract class WeakRefHandler<T> extends Handler {
    private final WeakReference<T> ref;

    public WeakRefHandler(T owner) {
        this.ref = new WeakReference<T>(owner);
    }

    @Override
    public final void handleMessage(Message msg) {
        T owner = ref.get();
        if (owner != null) {
            handleMessage(owner);
        }
    }

    public abstract void handleMessage(T owner);
}
