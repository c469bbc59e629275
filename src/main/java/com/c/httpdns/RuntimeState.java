/*
 * Holds process-wide runtime values, namely an application Context that is set once, an atomic
 * counter, and a timestamp taken when the single holder-created instance is built.
 */
package com.c.httpdns;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 运行时状态
 */
public final class RuntimeState {

    /**
     * 默认构造方法
     */
    private RuntimeState(){
    }

    /**
     * 上下文
     */
    Context context;

    /**
     * 结果标签
     */
    public final String resultTag = "result";

    /**
     * 原子计数器
     */
    AtomicInteger counter = new AtomicInteger(0);

    /**
     * 时间戳
     */
    AtomicLong timestamp = new AtomicLong(System.currentTimeMillis());

    /**
     * 设置上下文，仅在尚未设置时生效
     * @param appContext 上下文
     */
    public final synchronized void setContext(Context appContext) {
        // The first non-null context wins and later calls are ignored; synchronization stops two
        // concurrent first calls from both setting it.
        if(this.context == null && appContext != null) {
            this.context = appContext;
        }
    }

    /**
     * holder for singleton instance
     */
    static final class InstanceHolder {
        static RuntimeState instance = new RuntimeState();
    }
}
