package com.taobao.agoo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Agoo's push message service base: each start (a message with extras id and body)
 * calls a(context, intent).
 */
public abstract class TaobaoBaseIntentService extends Service {
    protected abstract void a(android.content.Context context, Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            a(this, intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
