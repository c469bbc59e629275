package com.taobao.accs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the ACCS push channel (Taobao's own SDK, not fetched). bindApp keeps the app's
 * receiver, which maps service ids to service classes; deliverData hands a data message for a
 * service id to the service the map names (startService with command "data" and the extras
 * serviceId, userId, dataId, data); sendData is the way back: each message sent is kept in SENT
 * and logged.
 */
public class ACCSManager {
    public static final List<String> SENT = Collections.synchronizedList(new ArrayList<String>());
    private static volatile int mode;
    private static volatile b_2 receiver;
    private static volatile String appKey;

    public static void setMode(Context context, int m) {
        mode = m;
    }

    public static void bindApp(Context context, String key, String channel, b_2 appReceiver) {
        appKey = key;
        receiver = appReceiver;
    }

    /** A data message arriving from the server; false when no service is mapped for the id. */
    public static boolean deliverData(Context context, String serviceId, String userId, String dataId, byte[] data) {
        b_2 r = receiver;
        String service = r == null ? null : r.a(serviceId);
        if (TextUtils.isEmpty(service)) {
            Log.w("ACCSManager", "no service for " + serviceId);
            return false;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), service));
        intent.putExtra("command", "data");
        intent.putExtra("serviceId", serviceId);
        intent.putExtra("userId", userId);
        intent.putExtra("dataId", dataId);
        intent.putExtra("data", data);
        context.startService(intent);
        return true;
    }

    public static String sendData(Context context, String userId, String serviceId, byte[] data, String dataId) {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            text = "";
        }
        SENT.add(text);
        Log.i("ACCSManager", "send to " + serviceId + " (" + userId + "): " + text);
        return dataId;
    }
}
