/*
 * Builds a JSON reply to a remote log command and hands it to the UploadSender singleton. The
 * reply carries fixed protocol version "1.0", app version, app key, device id and current user
 * from LogInitializer, plus the caller's command result. The session, serialNumber and taskId
 * fields come from the command's parameter map, and userId, serviceId and taskId from that map are
 * also passed to send.
 */
package com.taobao.tao.log;

import java.util.Map;

public final class CommandSender {
    public static void sendCommand(int command, String errMsg, String errCode, Map<String, String> map, boolean success, com.alibaba.fastjson.JSON data) {
        com.alibaba.fastjson.JSONObject message = new com.alibaba.fastjson.JSONObject();
        message.put("version", "1.0");
        message.put("appVersion", LogInitializer.getAppVersion());
        message.put("appkey", LogInitializer.getAppKey());
        message.put("command", command);
        message.put("data", data);
        message.put("session", map == null ? "" : map.get("session"));
        message.put("errCode", errCode);
        message.put("user", LogInitializer.getUserId());
        message.put("errMsg", errMsg);
        // With a non-null map, "serialNumber" and "taskId" must hold decimal integers; a missing
        // key makes Integer.parseInt(null) throw NumberFormatException before anything is sent.
        message.put("serialNumber", Integer.parseInt(map == null ? "0" : map.get("serialNumber")));
        message.put("success", success);
        message.put("deviceId", LogInitializer.getDeviceId());
        message.put("taskId", Integer.parseInt(map == null ? "0" : map.get("taskId")));
        UploadSender.getInstance().send(LogInitializer.getContext(), map == null ? "" : map.get("userId"), map == null ? "" : map.get("serviceId"), message, map == null ? "" : map.get("taskId"));
    }
}
