package com.alibaba.mtl.appmonitor.sampling;

import com.alibaba.mtl.appmonitor.event.EventType;

import java.util.EnumMap;
import java.util.Map;

/**
 * The sampling rules in force: one EventTypeSampler per event type (all sampled, rate 10000, until
 * a config says otherwise) and the config string they were last loaded from.
 */
public final class SampleRegistry {
    public static final String TAG = "SampleRules";
    private static final SampleRegistry INSTANCE = new SampleRegistry();

    public String config;
    public final Map<EventType, EventTypeSampler> samplers = new EnumMap<EventType, EventTypeSampler>(EventType.class);

    private SampleRegistry() {
        for (EventType type : EventType.values()) {
            samplers.put(type, new EventTypeSampler(10000));
        }
    }

    public static SampleRegistry getInstance() {
        return INSTANCE;
    }
}
