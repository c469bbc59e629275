/*
 * Builds a single-thread pool with a ten-slot queue. While the thread is busy and ten tasks are
 * waiting, DiscardPolicy silently drops any further submitted task.
 */
package com.c.httpdns;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ExecutorConfig {
    public final int corePoolSize;
    ThreadPoolExecutor executor;
    public final int maxPoolSize;
    public final int queueCapacity;

    public ExecutorConfig() {
        this.queueCapacity = 10;
        this.corePoolSize = 1;
        this.maxPoolSize = 1;
        this.executor = new ThreadPoolExecutor(this.corePoolSize, this.maxPoolSize, 60, TimeUnit.SECONDS, new ArrayBlockingQueue(this.queueCapacity), new ThreadPoolExecutor.DiscardPolicy());
    }
}
