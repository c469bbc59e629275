package com.alibaba.mtl.appmonitor.sampling;

import com.alibaba.fastjson.JSONObject;

/**
 * The rules of one event type: its own "sampling" rate.
 */
public final class EventTypeSampler extends AbstractSampler<JSONObject> {

    public EventTypeSampler(int rate) {
        super(rate);
    }

    public void update(JSONObject config) {
        updateFromConfig(config);
    }
}
