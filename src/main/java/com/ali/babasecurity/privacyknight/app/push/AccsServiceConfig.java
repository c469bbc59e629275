/*
 * Maps push service ids to the fully qualified class names that handle them, and logs any user id
 * it is given.
 */
package com.ali.babasecurity.privacyknight.app.push;

import android.text.TextUtils;

import com.ali.babasecurity.log.LogUtil;

import java.util.HashMap;

public final class AccsServiceConfig implements com.taobao.accs.b_2 {
    /**
     * The three agoo ids all map to one handler class, while motu-remote maps to AccsTlogService
     * in this package.
     */
    private static final HashMap<String, String> services = new HashMap<>();

    static {
        services.put("agooSend", "org.android.agoo.accs.AgooService");
        services.put("agooAck", "org.android.agoo.accs.AgooService");
        services.put("agooTokenReport", "org.android.agoo.accs.AgooService");
        services.put("motu-remote", "com.ali.babasecurity.privacyknight.app.push.AccsTlogService");
    }

    @Override
    public final String a(String serviceId) {
        // An unknown id makes the map return null, and this method then returns "" instead, so
        // callers never receive null.
        String service = services.get(serviceId);
        if (TextUtils.isEmpty(service)) {
            return "";
        }
        return service;
    }

    @Override
    public final void b(String userId) {
        LogUtil.debug("push", "userId = " + userId);
    }
}
