package com.selrino.core;

import android.content.Context;

import com.selrino.uploader.UploaderComponents;

/**
 * Wires an upload engine's components into the uploader core: the environment bridge gets the
 * storage delegate and context, LogFacade the error sink, ReportFacade the stats sink.
 */
public final class ArupRuntime {
    public static final ArupEnvironment environment = new ArupEnvironment();

    private ArupRuntime() {
    }

    public static ArupEnvironment setup(Context context, UploaderComponents components) {
        environment.context = context;
        environment.delegate = components.getConfig();
        LogFacade.setLogSink(components.getReporter());
        ReportFacade.reportSink = components.getStatsSink();
        return environment;
    }
}
