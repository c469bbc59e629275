/*
 * Tests CompositeSampler and DimensionSampler against rules parsed with fastjson. A seed passes
 * when it is below the rate that applies, and dimension rules choose that rate: an include rule
 * applies to listed values, an exclude rule applies to all other values, and the sampler's own
 * rate applies when no rule does.
 */
package com.alibaba.mtl.appmonitor.sampling;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/** Sampling and its rules: a JSON rule decides by seed and dimensions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SamplingJobTest {
    /**
     * Builds a one-entry dimension map to pass to matches.
     */
    private static Map<String, String> dims(String k, String v) {
        Map<String, String> m = new HashMap<String, String>();
        m.put(k, v);
        return m;
    }

    @Test
    public void compositeSamplerDecidesBySeedAndDimensions() {
        CompositeSampler sampler = new CompositeSampler("lock", 100);
        // Rule values may be a JSON-encoded string (country) or a real array (net); both forms are
        // parsed here.
        sampler.loadExtra(JSON.parseObject("{\"sampling\":10,\"extra\":["
                + "{\"sampling\":5000,\"dimensions\":[{\"country\":{\"values\":\"[\\\"CN\\\",\\\"HK\\\"]\",\"include\":1}}]},"
                + "{\"sampling\":0,\"dimensions\":[{\"net\":{\"values\":[\"wifi\"],\"include\":0}}]}]}"));
        // 4999 passes and 5000 fails because the CN/HK include rule's rate is 5000 and only seeds
        // below it pass.
        assertTrue(sampler.matches(4999, dims("country", "CN")));
        assertFalse(sampler.matches(5000, dims("country", "HK")));
        // No rule applies to "US" on wifi: the sampler's own rate (10) decides.
        assertTrue(sampler.matches(9, dims("country", "US")));
        assertFalse(sampler.matches(10, dims("country", "US")));
        // The exclude rule applies to any net but wifi, with rate 0.
        assertFalse(sampler.matches(0, dims("net", "4g")));
    }

    @Test
    public void missingDimensionValueFailsARule() {
        DimensionSampler sampler = new DimensionSampler(100);
        sampler.loadDimensions(JSON.parseObject("{\"dimensions\":[{\"page\":{\"values\":[\"a\"],\"include\":1}}]}"));
        assertTrue(sampler.matches(1, dims("page", "a")));
        // When a rule's dimension is absent from the map, matches returns null rather than true or
        // false.
        assertTrue(sampler.matches(1, dims("other", "a")) == null);
    }
}
