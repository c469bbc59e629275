package com.ut.mini;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for UT's hit builders: a hit is a map of strings. Custom hits carry EVENTID 19999 and
 * the event name in ARG1 plus their properties; page hits carry EVENTID 2001, the page in PAGE,
 * the time on page in ARG3 and the referrer in ARG1.
 */
public class UTHitBuilders {

    public static class UTCustomHitBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public UTCustomHitBuilder(String eventName) {
            hit.put("EVENTID", "19999");
            hit.put("ARG1", eventName);
        }

        public UTCustomHitBuilder setProperties(Map<String, String> properties) {
            if (properties != null) {
                hit.putAll(properties);
            }
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }

    public static class UTPageHitBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public UTPageHitBuilder(String pageName) {
            hit.put("EVENTID", "2001");
            hit.put("PAGE", pageName);
        }

        public UTPageHitBuilder setDurationOnPage(long durationMs) {
            hit.put("ARG3", String.valueOf(durationMs));
            return this;
        }

        public UTPageHitBuilder setReferPage(String referPage) {
            if (referPage != null) {
                hit.put("ARG1", referPage);
            } else {
                hit.remove("ARG1");
            }
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }
}
