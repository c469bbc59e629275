package com.alibaba.mtl.appmonitor.sampling;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The rules of one event type: its own "sampling" rate, and for each module named in the config
 * a CompositeSampler loaded from that module's object.
 */
public final class EventTypeSampler extends AbstractSampler<JSONObject> {
    private final Map<String, CompositeSampler> modules = new HashMap<String, CompositeSampler>();

    public EventTypeSampler(int rate) {
        super(rate);
    }

    public void update(JSONObject config) {
        updateFromConfig(config);
        synchronized (modules) {
            modules.clear();
            for (Map.Entry<String, Object> e : config.entrySet()) {
                if (e.getValue() instanceof JSONObject) {
                    CompositeSampler sampler = new CompositeSampler(e.getKey(), rate);
                    sampler.loadExtra((JSONObject) e.getValue());
                    modules.put(e.getKey(), sampler);
                }
            }
        }
    }

    /** The module's rules decide when it has any, else this type's rate. */
    public boolean isSampled(String module, int seed, Map<String, String> dimensions) {
        CompositeSampler sampler;
        synchronized (modules) {
            sampler = modules.get(module);
        }
        return sampler != null ? sampler.matches(seed, dimensions) : isSampled(seed);
    }
}
