package com.taobao.accs.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for ACCS's service base: a start with command "data" (as ACCSManager.deliverData sends
 * it) calls a(serviceId, userId, dataId, data) on the main thread.
 */
public abstract class TaoBaseService extends Service {
    public abstract void a(String serviceId, String dataId, int errorCode);

    public abstract void a(String serviceId, String userId, String dataId, byte[] data);

    public abstract void a(String serviceId, int errorCode);

    public abstract void a(String serviceId, String dataId, int errorCode, byte[] response);

    public abstract void b(String serviceId, int errorCode);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "data".equals(intent.getStringExtra("command"))) {
            a(intent.getStringExtra("serviceId"), intent.getStringExtra("userId"),
                    intent.getStringExtra("dataId"), intent.getByteArrayExtra("data"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
