package com.marswin89.marsdaemon;

import android.content.Context;

/*
 * Stand-in for marsdaemon's DaemonConfigurations (a process-pair keep-alive library that is not
 * served): the two processes of the pair, each with the service and receiver that run in it.
 */
public class DaemonConfigurations {

    public final DaemonConfiguration PERSISTENT_CONFIG;
    public final DaemonConfiguration DAEMON_ASSISTANT_CONFIG;
    public final DaemonListener LISTENER;
    public final DaemonRestartCallBack RESTART_CALLBACK;

    public DaemonConfigurations(DaemonConfiguration persistentConfig, DaemonConfiguration daemonAssistantConfig,
                                DaemonListener listener, DaemonRestartCallBack restartCallBack) {
        this.PERSISTENT_CONFIG = persistentConfig;
        this.DAEMON_ASSISTANT_CONFIG = daemonAssistantConfig;
        this.LISTENER = listener;
        this.RESTART_CALLBACK = restartCallBack;
    }

    public static class DaemonConfiguration {
        public final String PROCESS_NAME;
        public final String SERVICE_NAME;
        public final String RECEIVER_NAME;

        public DaemonConfiguration(String processName, String serviceName, String receiverName) {
            this.PROCESS_NAME = processName;
            this.SERVICE_NAME = serviceName;
            this.RECEIVER_NAME = receiverName;
        }
    }

    public interface DaemonListener {
        void onPersistentStart(Context context);

        void onDaemonAssistantStart(Context context);

        void onWatchDaemonDead();
    }

    public interface DaemonRestartCallBack {
        void onPersistentStart();

        void onDaemonAssistantStart();

        void onPersistentStartFail();

        void onDaemonAssistantStartFail();
    }
}
