/*
 * Hands out a lazily created shared ThreadPoolExecutor and rebuilds it if it has been shut down.
 * The pool keeps no core threads, grows to 16 and lets idle threads end after one second. It
 * passes tasks through a SynchronousQueue, so a task submitted while all 16 threads are busy is
 * rejected with RejectedExecutionException.
 */
package com.ali.babasecurity.privacyknight.util;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {
    private static ThreadPoolExecutor executor;

    public static ThreadPoolExecutor getExecutor() {
        try {
            // A shut-down pool is replaced by a fresh one on the next call.
            if (executor==null || executor.isShutdown()) {
                executor = new ThreadPoolExecutor(
                        0, 16, 1, TimeUnit.SECONDS,
                        new SynchronousQueue<Runnable>(), taskThreadFactory, new RejectingHandler());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return executor;
    }


    private static final class RejectingHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // The exception reaches the code that submitted the task.
            throw new RejectedExecutionException("Task " + r.toString() +
                    " rejected from " +
                    executor.toString());
        }
    }

    private static ThreadFactory taskThreadFactory = new ThreadFactory()
    {
        private final AtomicInteger counter = new AtomicInteger(1);

        public Thread newThread(Runnable r)
        {
            // Threads are numbered from 1: ImTask@1, ImTask@2, and so on.
            return new Thread(r, "ImTask@" + counter.getAndIncrement());
        }
    };

    private static ThreadFactory scheduleThreadFactory = new ThreadFactory()
    {
        private final AtomicInteger counter = new AtomicInteger(1);

        public Thread newThread(Runnable r)
        {
            return new Thread(r, "ImScheduleTask@" + counter.getAndIncrement());
        }
    };
}
