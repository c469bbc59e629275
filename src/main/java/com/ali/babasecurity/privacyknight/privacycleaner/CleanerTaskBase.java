/*
 * Base for cleaner tasks that holds a Context. It also builds one thread pool per instance on
 * first request.
 */
package com.ali.babasecurity.privacyknight.privacycleaner;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class CleanerTaskBase
{
    private ThreadPoolExecutor executor = null;
    public Context context = null;

    public CleanerTaskBase()
    {
    }

    public final ThreadPoolExecutor getExecutor()
    {
        if (executor == null)
        {
            // With an unbounded queue, threads beyond the 4 core ones are never started, so the
            // maximum of 16 is not reached.
            executor = new ThreadPoolExecutor(4, 16, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new ThreadFactory() {
                @Override
                public final Thread newThread(Runnable runnable)
                {
                    Thread thread = new Thread(runnable);
                    thread.setPriority(Thread.NORM_PRIORITY);
                    return thread;
                }
            });
        }
        return executor;
    }

    public final boolean setContext(Context context)
    {
        boolean contextSet = false;
        // A null context is ignored and the earlier one is kept. The return value tells which
        // happened.
        if (context != null)
        {
            this.context = context;
            contextSet = true;
        }
        return contextSet;
    }
}
