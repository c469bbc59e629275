package com.taobao.tao.log;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.accs.ACCSManager;
import com.taobao.tao.log.upload.LogFileUploader;
import com.taobao.tao.log.upload.LogUploader;

import java.io.UnsupportedEncodingException;

/**
 * Sends the command replies that CommandSender builds back over ACCS to the service that sent the
 * command, and holds the file uploader that log uploads use (command 65530 drops it, and the next
 * upload takes a fresh one).
 */
public final class UploadSender {
    private static final UploadSender INSTANCE = new UploadSender();

    public volatile LogUploader uploader;

    public static UploadSender getInstance() {
        return INSTANCE;
    }

    public LogUploader getUploader() {
        LogUploader current = uploader;
        if (current == null) {
            uploader = current = LogFileUploader.getInstance();
        }
        return current;
    }

    public void send(Context context, String userId, String serviceId, JSONObject message, String taskId) {
        try {
            byte[] data = message.toString().getBytes("UTF-8");
            ACCSManager.sendData(context, userId, serviceId, data, taskId);
        } catch (UnsupportedEncodingException e) {
            Log.e("TLog.UploadSender", "reply not sent", e);
        }
    }
}
