package com.alibaba.motu.crashreporter.handler;

import android.content.Context;

import com.alibaba.motu.crashreporter.ReporterCallback;
import com.alibaba.motu.crashreporter.ReporterConfigure;
import com.alibaba.motu.crashreporter.storage.CrashStore;

/**
 * crash处理handler。
 */
public interface CrashHandler {

    /**
     * 处理crash。
     *
     * @param context        应用上下文
     * @param configure      配置项
     * @param reporterStaus  当前状态
     */
    boolean handle(Context context, ReporterConfigure configure, ReporterCallback reporterStaus);

    /**
     * @return 获取存储
     */
    CrashStore getStore();
}
