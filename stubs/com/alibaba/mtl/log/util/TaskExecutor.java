package com.alibaba.mtl.log.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the mtl task executor: one background thread running tasks now or after a delay
 * (a task scheduled again under the same id replaces the earlier one).
 */
public class TaskExecutor {
    private static final TaskExecutor INSTANCE = new TaskExecutor();
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor();
    private final java.util.Map<Integer, ScheduledFuture<?>> scheduled = new java.util.HashMap<Integer, ScheduledFuture<?>>();

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public synchronized void schedule(int id, Runnable task, long delayMs) {
        ScheduledFuture<?> old = scheduled.put(id, EXECUTOR.schedule(task, delayMs, TimeUnit.MILLISECONDS));
        if (old != null) {
            old.cancel(false);
        }
    }

    public static void submit(Runnable task) {
        EXECUTOR.execute(task);
    }
}
