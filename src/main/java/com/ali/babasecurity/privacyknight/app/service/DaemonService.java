package com.ali.babasecurity.privacyknight.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs in the ":daemon" process, the partner of PrivacyService in the marsdaemon pair: while it
 * lives it starts PrivacyService again whenever it is started.
 */
public class DaemonService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            startService(new Intent(this, PrivacyService.class));
        } catch (Exception ignored) {
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
