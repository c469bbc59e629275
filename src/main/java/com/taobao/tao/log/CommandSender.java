package com.taobao.tao.log;

import java.util.Map;

public final class CommandSender {
    /**
     * A null map sends "" for session and ids and 0 for serial and task. A non-null map must hold
     * numeric "serialNumber" and "taskId", or parseInt throws.
     */
    public static void sendCommand(int i, String str, String str2, Map<String, String> map, boolean z, com.alibaba.a.a_2 data) {
        com.alibaba.a.e_2 message = new com.alibaba.a.e_2();
        message.a("version", "1.0");
        message.a("appVersion", LogInitializer.getAppVersion());
        message.a("appkey", LogInitializer.getAppKey());
        message.a("command", Integer.valueOf(i));
        message.a("data", data);
        message.a("session", map == null ? "" : (String) map.get("session"));
        message.a("errCode", str2);
        message.a("user", LogInitializer.getUserId());
        message.a("errMsg", str);
        message.a("serialNumber", Integer.valueOf(Integer.parseInt(map == null ? "0" : (String) map.get("serialNumber"))));
        message.a("success", Boolean.valueOf(z));
        message.a("deviceId", LogInitializer.getDeviceId());
        message.a("taskId", Integer.valueOf(Integer.parseInt(map == null ? "0" : (String) map.get("taskId"))));
        // taskId goes out twice: parsed inside the message and as the raw string argument.
        UploadSender.getInstance().send(LogInitializer.getContext(), map == null ? "" : (String) map.get("userId"), map == null ? "" : (String) map.get("serviceId"), message, map == null ? "" : (String) map.get("taskId"));
    }
}
