package com.marswin89.marsdaemon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/*
 * Stand-in for marsdaemon's DaemonClient (not served). Called from Application.attachBaseContext
 * in each process of the pair: the persistent process starts the assistant's service and the
 * assistant process starts the persistent service, so each brings the other back; the listener
 * and the restart callback hear which side started and whether the start of its partner failed.
 */
public class DaemonClient {

    private final DaemonConfigurations configurations;

    public DaemonClient(DaemonConfigurations configurations) {
        this.configurations = configurations;
    }

    public void onAttachBaseContext(Context base, String processName, String versionName) {
        if (configurations == null || processName == null) {
            return;
        }
        DaemonConfigurations.DaemonConfiguration persistent = configurations.PERSISTENT_CONFIG;
        DaemonConfigurations.DaemonConfiguration assistant = configurations.DAEMON_ASSISTANT_CONFIG;
        if (persistent != null && processName.equals(persistent.PROCESS_NAME)) {
            if (configurations.LISTENER != null) {
                configurations.LISTENER.onPersistentStart(base);
            }
            if (configurations.RESTART_CALLBACK != null) {
                configurations.RESTART_CALLBACK.onPersistentStart();
            }
            if (assistant != null && !start(base, assistant.SERVICE_NAME) && configurations.RESTART_CALLBACK != null) {
                configurations.RESTART_CALLBACK.onDaemonAssistantStartFail();
            }
        } else if (assistant != null && processName.equals(assistant.PROCESS_NAME)) {
            if (configurations.LISTENER != null) {
                configurations.LISTENER.onDaemonAssistantStart(base);
            }
            if (configurations.RESTART_CALLBACK != null) {
                configurations.RESTART_CALLBACK.onDaemonAssistantStart();
            }
            if (persistent != null && !start(base, persistent.SERVICE_NAME) && configurations.RESTART_CALLBACK != null) {
                configurations.RESTART_CALLBACK.onPersistentStartFail();
            }
        }
    }

    private static boolean start(Context context, String serviceName) {
        if (serviceName == null) {
            return false;
        }
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(context.getPackageName(), serviceName));
            return context.startService(intent) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
