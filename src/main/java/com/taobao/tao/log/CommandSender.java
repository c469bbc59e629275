package com.taobao.tao.log;

import java.util.Map;

public final class CommandSender {
    /**
     * A null map sends "" for session and ids and 0 for serial and task. A non-null map must hold
     * numeric "serialNumber" and "taskId", or parseInt throws.
     */
    public static void sendCommand(int i, String str, String str2, Map<String, String> map, boolean z, com.alibaba.fastjson.JSON data) {
        com.alibaba.fastjson.JSONObject message = new com.alibaba.fastjson.JSONObject();
        message.put("version", "1.0");
        message.put("appVersion", LogInitializer.getAppVersion());
        message.put("appkey", LogInitializer.getAppKey());
        message.put("command", Integer.valueOf(i));
        message.put("data", data);
        message.put("session", map == null ? "" : (String) map.get("session"));
        message.put("errCode", str2);
        message.put("user", LogInitializer.getUserId());
        message.put("errMsg", str);
        message.put("serialNumber", Integer.valueOf(Integer.parseInt(map == null ? "0" : (String) map.get("serialNumber"))));
        message.put("success", Boolean.valueOf(z));
        message.put("deviceId", LogInitializer.getDeviceId());
        message.put("taskId", Integer.valueOf(Integer.parseInt(map == null ? "0" : (String) map.get("taskId"))));
        // taskId goes out twice: parsed inside the message and as the raw string argument.
        UploadSender.getInstance().send(LogInitializer.getContext(), map == null ? "" : (String) map.get("userId"), map == null ? "" : (String) map.get("serviceId"), message, map == null ? "" : (String) map.get("taskId"));
    }
}
