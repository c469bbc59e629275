package com.alibaba.motu.crashreporter.plugin;

import android.content.Context;

import com.alibaba.motu.crashreporter.ReporterConfigure;
import com.alibaba.motu.crashreporter.storage.CrashStore;
import com.alibaba.motu.crashreporter.model.InfoKey;
import com.alibaba.motu.crashreporter.context.ReportContext;

import java.util.Map;

/**
 *
 * @Package com.alibaba.motu.crashreporter.core.plugin
 * @Description: 插件接口
 *
 */
public interface ReporterPlugin {

    /**
     * 初始化插件
     *
     * @param reportConfigure
     * @param context
     * @param reportContext
     * @param crashStore
     */
    void init(ReporterConfigure reportConfigure, Context context, ReportContext reportContext, CrashStore crashStore);

    /**
     * 收集日志
     */
    Map<InfoKey, String> collectLogs();

    /**
     * 获取插件标签
     */
    String getTag();
}
