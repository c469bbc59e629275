/*
 * Holds the state for realtime log upload and sends each batch over HTTP. That state is a text
 * buffer, a record count, the time of the last send and the number of batches in flight.
 * LogCache's worker fills the buffer and posts each batch as message 1 to UploadHandler, which
 * runs on its own thread. UploadHandler encrypts and gzips the text, sends it as
 * multipart/form-data, retries up to config.threadCount times and reports through CommandSender
 * when every attempt fails. pendingCount is raised by the sender and lowered once for each handled
 * message, and LogCache uses it to limit batches in flight.
 */
package com.taobao.tao.log.upload;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.taobao.tao.log.LogInitializer;
import com.ali.babasecurity.config.AppConfig;
import com.taobao.tao.log.CommandSender;
import com.taobao.tao.log.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class RealtimeUploader {
    public static final String TAG = RealtimeUploader.class.getName();
    public Handler handler;
    public HandlerThread handlerThread;
    private HttpClient httpClient;
    /**
     * Separates the parts of the multipart body. The same value appears in the Content-Type header
     * and in every delimiter line.
     */
    private final String boundary = "****************fD4fH3gL0hK7aI6";
    private final String crlf = "\r\n";
    private final String twoHyphens = "--";
    /**
     * Batches posted to handler but not yet handled. LogCache drops new batches while this is
     * above 8.
     */
    public int pendingCount = 0;
    /**
     * Set by LogCache when it creates handlerThread and handler, so that they are created only
     * once.
     */
    public boolean handlerReady = false;
    /**
     * Holds -1 until the upload thread is created, then holds the time of the last send or
     * discard.
     */
    public long lastFlushTime = -1L;
    public int logCount = 0;
    public StringBuilder buffer = new StringBuilder();
    /**
     * Taken once, when this singleton is constructed.
     */
    public UploadConfig config = UploadConfig.getInstance();

    /**
     * The holder class is initialized on the first call, and JVM class initialization makes that
     * creation happen once.
     */
    public static RealtimeUploader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private RealtimeUploader(){
    }

    private static final class SingletonHolder {
        private static final RealtimeUploader INSTANCE = new RealtimeUploader();
    }

    /**
     * Runs on the "realtime-uploader" thread and sends each buffered batch, retrying as configured.
     */
    public static final class UploadHandler extends Handler {
        final RealtimeUploader uploader;

        public UploadHandler(RealtimeUploader uploader, Looper looper) {
            super(looper);
            this.uploader = uploader;
        }

        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 1: {
                    String content = (String) message.obj;
                    // Sending is attempted only when isTimeAllowed is false and isNetworkAllowed
                    // is true. When time is allowed but the network is too, a command with "0" is
                    // sent and the config is reset instead. When the network is not allowed, the
                    // batch is dropped.
                    if (!uploader.config.isTimeAllowed() && uploader.config.isNetworkAllowed()) {
                        // With a threadCount (retryTimes) of zero or less no attempt is made, and the failure
                        // branch below runs.
                        for (int i = 0; i < uploader.config.threadCount; i++) {
                            Log.i(TAG, "[realtimeupload] start sendLog ：" + i);
                            // Recomputed on each attempt. A null result makes sendByHttpPost
                            // return false without sending.
                            byte[] data = compressLog(content);
                            boolean sent = uploader.sendByHttpPost(data);
                            Log.i(TAG, "[realtimeupload] the sendLog return is : " + sent);
                            if (sent) {
                                // Lowered here before returning, so the decrement after the loop
                                // runs only when every attempt has failed.
                                uploader.pendingCount--;
                                Log.i(TAG, "[realtimeupload] sendLog sucessed!");
                                return;
                            }
                        }
                        // After every attempt fails, the config is reset and a failure command
                        // with "9" is sent.
                        uploader.config.reset();
                        CommandSender.sendCommand(12, "Three time retry failed", "9", uploader.config.params, false, null);
                    } else if (uploader.config.isNetworkAllowed()) {
                        CommandSender.sendCommand(12, "", "0", uploader.config.params, true, null);
                        uploader.config.reset();
                    }
                    uploader.pendingCount--;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Builds a multipart body of five URL-encoded text fields (appkey, appversion, platform, utdid
     * and user), then the compressed log as file part "1.log", then the closing delimiter. Returns
     * true only for an HTTP 200 response. Null input, any other status or any exception returns
     * false.
     */
    private boolean sendByHttpPost(byte[] compressLog) {
        boolean sendByHttpPost = false;
        if(compressLog != null){
            // The realtime log endpoint comes from the one server setting, read at each send.
            HttpPost httpPost = new HttpPost(AppConfig.realtimeLogUrl());
            HttpParams params = httpPost.getParams();
            // Socket read timeout of 30000 ms, which is 30 seconds.
            params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
            httpPost.setHeader("Content-Type", "multipart/form-data" + "; boundary=" + boundary);
            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                baos.write((twoHyphens + boundary + crlf).getBytes());
                baos.write(("Content-Disposition: form-data; name=\"appkey\"" + crlf).getBytes());
                baos.write((crlf).getBytes());
                // URLEncoder.encode throws NullPointerException on a null value. The outer catch
                // turns that into a false return.
                baos.write((URLEncoder.encode(LogInitializer.getAppKey(), "utf-8") + crlf).getBytes());

                baos.write((twoHyphens + boundary + crlf).getBytes());
                baos.write(("Content-Disposition: form-data; name=\"appversion\"" + crlf).getBytes());
                baos.write((crlf).getBytes());
                baos.write((URLEncoder.encode(LogInitializer.getAppVersion(), "utf-8") + crlf).getBytes());

                baos.write((twoHyphens + boundary + crlf).getBytes());
                baos.write(("Content-Disposition: form-data; name=\"platform\"" + crlf).getBytes());
                baos.write((crlf).getBytes());
                baos.write((URLEncoder.encode("Android", "utf-8") + crlf).getBytes());

                baos.write((twoHyphens + boundary + crlf).getBytes());
                baos.write(("Content-Disposition: form-data; name=\"utdid\"" + crlf).getBytes());
                baos.write((crlf).getBytes());
                baos.write((URLEncoder.encode(LogInitializer.getDeviceId(), "utf-8") + crlf).getBytes());

                String userId = LogInitializer.getUserId();
                baos.write((twoHyphens + boundary + crlf).getBytes());
                baos.write(("Content-Disposition: form-data; name=\"user\"" + crlf).getBytes());
                baos.write((crlf).getBytes());
                // A missing user id is sent as an empty field instead of being left out.
                baos.write((URLEncoder.encode(TextUtils.isEmpty(userId) ? "" : userId, "utf-8") + crlf).getBytes());

                baos.write((twoHyphens + boundary + crlf).getBytes());
                baos.write(("Content-Disposition: form-data; name=\"content\"; filename=\"1.log\"" + crlf).getBytes());
                baos.write(("Content-Type: application/octet-stream"+crlf).getBytes());
                baos.write(crlf.getBytes());
                // The gzip bytes are written raw, with no text encoding, between the part headers
                // and the closing CRLF.
                baos.write(compressLog);
                baos.write(crlf.getBytes());

                // The trailing "--" marks the last delimiter of the body.
                baos.write((twoHyphens + boundary + twoHyphens + crlf).getBytes());
                ByteArrayEntity bae = new ByteArrayEntity(baos.toByteArray());
                httpPost.setEntity(bae);
                // Created on the first send and reused for later sends, all of which run on the
                // uploader thread.
                if(null == httpClient) {
                    httpClient = new DefaultHttpClient();
                }
                HttpResponse httpResponse = httpClient.execute(httpPost);
                if(null != httpResponse && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                    HttpEntity entity = httpResponse.getEntity();
                    if (entity != null) {
                        // Reading the entity fully consumes the response, which frees the client's
                        // connection for the next execute.
                        String result = EntityUtils.toString(entity, "UTF-8");
                        Log.i(TAG, "[requestByHttpPost] sucessed and HttpPost result is ："+result);
                    }
                    sendByHttpPost = true;
                    return sendByHttpPost;
                } else if(null != httpResponse){
                    HttpEntity entity = httpResponse.getEntity();
                    if (entity != null) {
                        String result = EntityUtils.toString(entity, "UTF-8");
                        Log.i(TAG, "[requestByHttpPost] failed and HttpPost result is ："+result);
                    }
                    Log.i(TAG, "[requestByHttpPost] HttpPost failed!");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(null != baos) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return sendByHttpPost;
    }

    /**
     * Encrypts the string's bytes with LogUtils.encrypt and then gzips the result. Returns null
     * for a null string, a null encryption result or an IOException.
     */
    public static final byte[] compressLog(String log) {
        byte[] compressLog = null;
        if(log != null){
            GZIPOutputStream gzip = null;
            ByteArrayOutputStream out = null;
            try {
                // getBytes uses the platform's default charset.
                byte[] encryptLog = LogUtils.encrypt(log.getBytes());
                if(encryptLog == null){
                    return compressLog;
                }

                out = new ByteArrayOutputStream();
                gzip=new GZIPOutputStream(out);
                gzip.write(encryptLog);
                // finish writes the gzip trailer, so the bytes read next form a complete gzip
                // stream.
                gzip.finish();
                compressLog = out.toByteArray();
            } catch (IOException e) {
                return compressLog;
            } finally {
                if(gzip != null){
                    try {
                        gzip.close();
                    } catch (IOException e) {
                    }
                }

                if(out != null){
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return compressLog;
    }
}
