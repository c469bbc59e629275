package com.taobao.wswitch.business;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Taobao's wswitch config centre: configs are kept per group in the app's
 * preferences ("wswitch_<group>"); each mapped group has a broadcast action
 * "<package>.wswitch.<group>" for a receiver of its changes.
 */
public class ConfigContainer {
    private static final ConfigContainer INSTANCE = new ConfigContainer();
    private final Map<String, String> actions = new HashMap<String, String>();
    private Context context;

    public static ConfigContainer getInstance() {
        return INSTANCE;
    }

    public void init(String appKey, String ttid, String deviceId, Context context, boolean online, String[] groups) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Object getConfig(String group, String key, Object defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences prefs = context.getSharedPreferences("wswitch_" + group, Context.MODE_PRIVATE);
        return prefs.contains(key) ? prefs.getString(key, null) : defaultValue;
    }

    public synchronized void addIntentActionNameMapping(String[] groups) {
        for (String g : groups) {
            actions.put(g, (context == null ? "" : context.getPackageName()) + ".wswitch." + g);
        }
    }

    public synchronized String getIntentActionName(String group) {
        return actions.get(group);
    }
}
