package com.taobao.tao.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.ali.babasecurity.config.AppConfig;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.app.push.AccsServiceConfig;
import com.ali.babasecurity.privacyknight.app.push.AccsTlogService;
import com.ali.babasecurity.util.DeviceUtils;
import com.taobao.accs.ACCSManager;
import com.taobao.tao.log.cache.LogCache;
import com.taobao.tao.log.cache2.AssistLogCache;
import com.taobao.tao.log.file.LogFileParams;
import com.taobao.tao.log.upload.RealtimeUploader;
import com.taobao.tao.log.upload.UploadConfig;
import com.taobao.tao.log.upload.UploadManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

/** The diagnostic log: .tlog files, remote commands over ACCS, log upload, realtime. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TLogJobsTest {
    private Application app;
    private TLogController controller;

    private String previousServer;

    @Before
    public void setUp() throws Exception {
        previousServer = System.getProperty(AppConfig.SERVER_PROPERTY);
        LocalHttp.start();
        app = RuntimeEnvironment.getApplication();
        LogInitializer.setInfoProvider(new LogInfoProvider() {
            public String getDeviceId(Context c) { return "device1"; }
            public String getAppVersion(Context c) { return DeviceUtils.getAppVersionName(c); }
            public String getUserId(Context c) { return "channel1"; }
            public String getAppKey() { return "privacyknight"; }
        });
        controller = TLogController.c();
        controller.f = true;
        controller.e = false;
        controller.a = null;
        controller.b = LogLevel.D;
        LogInitializer.setCallback(controller);
        LogInitializer.init(app);
        LogCache.getInstance().currentFile = null;
        LogFileParams.Holder.getInstance().prefix = null;
        UploadConfig.getInstance().reset();
        ACCSManager.SENT.clear();
        ACCSManager.bindApp(app, "privacyknight", "channel1", new AccsServiceConfig());
    }

    @After
    public void tearDown() {
        UploadConfig.getInstance().reset();
        // Other tests in this JVM keep their own server setting.
        if (previousServer == null) {
            System.clearProperty(AppConfig.SERVER_PROPERTY);
        } else {
            System.setProperty(AppConfig.SERVER_PROPERTY, previousServer);
        }
    }

    @Test
    public void logLinesGoToTlogFilesEncryptedAndOnlyWhileSwitchedOn() throws Exception {
        LogUtil.debug("JobTest", "written while on");
        File file = waitForLogFile();
        controller.f = false;
        LogUtil.debug("JobTest", "written while off");
        LogCache.getInstance().flush();
        String text = waitForText(file, "written while on");
        assertTrue(text.contains("\u0001JobTest\u0001written while on\u0003\n"));
        assertFalse(readTlog(file).contains("written while off"));
    }

    @Test
    public void equalLogBlocksEncryptDifferentlyAndReadBack() throws Exception {
        byte[] text = "the same line\nthe same line\n".getBytes("UTF-8");
        byte[] first = controller.encrypt(text);
        assertFalse(Arrays.equals(first, controller.encrypt(text)));
        assertEquals("the same line\nthe same line\n", new String(controller.decrypt(first), "UTF-8"));
    }

    @Test
    public void remoteCommandsSwitchLevelPrefixAndChannel() throws Exception {
        command("{\"command\":3,\"serialNumber\":1,\"taskId\":7,\"session\":\"s\",\"data\":{\"tlog_destroy\":false,"
                + "\"tlog_switch\":true,\"tlog_level\":\"WARN\",\"tlog_module\":\"Net:D\",\"tlog_endtime\":3600}}");
        JSONObject ack = reply(65525, null);
        assertEquals(7, ack.getInt("taskId"));
        assertEquals("0", reply(4, null).getString("errCode"));
        assertTrue(controller.f);
        assertEquals(LogLevel.W, controller.getLogLevel());
        assertEquals(LogLevel.D, controller.a.get("Net"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("tlog_switch", false));
        assertEquals("1.0.0", PreferenceManager.getDefaultSharedPreferences(app).getString("tlog_version", null));

        command("{\"command\":9,\"serialNumber\":2,\"taskId\":8,\"data\":{\"prefix\":\"biz\",\"timestamp\":1}}");
        assertEquals("0", reply(10, null).getString("errCode"));
        assertEquals("biz", LogFileParams.Holder.getInstance().prefix);

        command("{\"command\":65526,\"serialNumber\":3,\"taskId\":9,\"data\":{\"serviceName\":\"tlog\",\"commandID\":0}}");
        assertEquals("0", reply(65527, null).getString("errCode"));
        assertFalse(controller.f);
    }

    @Test
    public void batchRunsInOrderAndABadCommandIsRefused() throws Exception {
        command("{\"command\":65533,\"serialNumber\":1,\"taskId\":1,\"data\":{\"orderBy\":\"5,6\",\"commands\":["
                + "{\"command\":9,\"serialNumber\":6,\"taskId\":1,\"data\":{\"prefix\":\"p\",\"timestamp\":1}},"
                + "{\"command\":65526,\"serialNumber\":5,\"taskId\":1,\"data\":{\"serviceName\":\"tlog\",\"commandID\":1}}]}}");
        assertEquals("0", reply(65534, null).getString("errCode"));
        reply(10, null);
        assertTrue(ACCSManager.SENT.indexOf(reply(65527, null).toString()) < ACCSManager.SENT.indexOf(reply(10, null).toString()));

        command("{\"command\":9,\"serialNumber\":4,\"taskId\":2,\"data\":{\"prefix\":\"q\"}}");
        assertEquals("2", reply(10, "2").getString("errCode"));
    }

    @Test
    public void uploadCommandSendsTheMatchingFilesToTheServer() throws Exception {
        LogUtil.debug("JobTest", "line to upload");
        File file = waitForLogFile();
        String prefix = file.getName().substring(0, file.getName().indexOf('_'));
        String today = LogUtils.getDateString();
        int before = countPosts("/log/upload.do");
        command("{\"command\":1,\"serialNumber\":1,\"taskId\":3,\"data\":[{\"fileName\":\"" + prefix
                + "\",\"numberOfDay\":1,\"day\":\"" + today + "\"}]}");
        assertEquals("0", reply(2, null).getString("errCode"));
        assertTrue(reply(65534, null).getJSONObject("data").getString("content").startsWith("There are 1 files"));
        byte[] zip = LocalHttp.waitForPost("/log/upload.do", before, 10000);
        assertNotNull(zip);
        assertTrue(new String(zip, "ISO-8859-1").contains("PK"));
        assertTrue(new String(zip, "ISO-8859-1").contains(".tlog.log"));

        long end = System.currentTimeMillis() + 10000;
        while (UploadManager.getInstance(app).uploading && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        command("{\"command\":1,\"serialNumber\":2,\"taskId\":4,\"data\":[{\"fileName\":\"nomatch\",\"numberOfDay\":1}]}");
        assertEquals("3", reply(2, "3").getString("errCode"));
    }

    @Test
    public void realtimeCommandPostsBatchesByCountSizeAndTime() throws Exception {
        int before = countPosts("/log/push2.do");
        command("{\"command\":11,\"serialNumber\":1,\"taskId\":5,\"data\":{\"model\":\"realtime\",\"strategy\":"
                + "{\"interval\":60,\"logNum\":3,\"logSize\":100,\"retryTimes\":2,\"duration\":600}}}");
        assertEquals("0", reply(12, null).getString("errCode"));
        for (int i = 1; i <= 3; i++) {
            LogUtil.debug("Realtime", "realtime line " + i);
        }
        String text = realtimeBatch(before);
        assertEquals(3, text.split("\u0003\n").length);
        assertTrue(text.contains("realtime line 3"));

        // By size: a short line waits, then a 100 KB line (logSize 100) sends both, below logNum 3.
        char[] big = new char[100 * 1024];
        Arrays.fill(big, 'x');
        LogUtil.debug("Realtime", "short line");
        LogUtil.debug("Realtime", new String(big));
        text = realtimeBatch(before + 1);
        assertEquals(2, text.split("\u0003\n").length);
        assertTrue(text.contains("short line") && text.contains(new String(big)));

        // By time: with the 60 s interval passed since that batch, the next line goes on its own.
        RealtimeUploader.getInstance().lastFlushTime -= 60000;
        LogUtil.debug("Realtime", "late line");
        text = realtimeBatch(before + 2);
        assertEquals(1, text.split("\u0003\n").length);
        assertTrue(text.contains("late line"));
    }

    /** The decrypted text of the realtime POST at that index. */
    private String realtimeBatch(int index) throws Exception {
        byte[] body = LocalHttp.waitForPost("/log/push2.do", index, 10000);
        assertNotNull(body);
        String multipart = new String(body, "ISO-8859-1");
        assertTrue(multipart.contains("name=\"appkey\"\r\n\r\nprivacyknight"));
        assertTrue(multipart.contains("name=\"appversion\"\r\n\r\n1.0.0"));
        int start = multipart.indexOf("application/octet-stream\r\n\r\n") + 28;
        int end = multipart.lastIndexOf("\r\n--");
        byte[] gz = multipart.substring(start, end).getBytes("ISO-8859-1");
        return new String(controller.decrypt(gunzip(gz)), "UTF-8");
    }

    private void command(String json) throws Exception {
        assertTrue(ACCSManager.deliverData(app, "motu-remote", "user1", "d1", json.getBytes("UTF-8")));
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AccsTlogService.class, intent).create().startCommand(0, 1);
    }

    /** The newest reply with that command (and errCode, when given), waiting up to 10 s. */
    private static JSONObject reply(int command, String errCode) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (ACCSManager.SENT) {
                for (int i = ACCSManager.SENT.size() - 1; i >= 0; i--) {
                    JSONObject o = new JSONObject(ACCSManager.SENT.get(i));
                    if (o.getInt("command") == command && (errCode == null || errCode.equals(o.getString("errCode")))) {
                        return o;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no reply " + command + " in " + ACCSManager.SENT);
    }

    private static int countPosts(String path) {
        int n = 0;
        synchronized (LocalHttp.POSTS) {
            for (String[] p : LocalHttp.POSTS) {
                n += p[0].equals(path) ? 1 : 0;
            }
        }
        return n;
    }

    private static File waitForLogFile() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            File[] files = new File(LogInitializer.getLogDir()).listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().endsWith(".tlog")) {
                        return f;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no .tlog file");
    }

    private String waitForText(File file, String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        String content = "";
        while (System.currentTimeMillis() < end && !content.contains(text)) {
            Thread.sleep(50);
            content = readTlog(file);
        }
        return content;
    }

    /** Header "MOTU" 4, then blocks of a 4-byte length and encrypted bytes. */
    private String readTlog(File file) throws Exception {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        byte[] header = new byte[5];
        in.readFully(header);
        assertEquals("MOTU", new String(header, 0, 4, "US-ASCII"));
        assertEquals(4, header[4]);
        StringBuilder sb = new StringBuilder();
        while (in.available() > 0) {
            byte[] block = new byte[in.readInt()];
            in.readFully(block);
            sb.append(new String(controller.decrypt(block), "UTF-8"));
        }
        in.close();
        return sb.toString();
    }

    private static byte[] gunzip(byte[] gz) throws Exception {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gz));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void anExceptionWithoutMessageIsLoggedWithItsTypeAndStack() throws Exception {
        LogUtil.error("JobTest", "failed", new IllegalStateException());
        File file = waitForLogFile();
        LogCache.getInstance().flush();
        String text = waitForText(file, "java.lang.IllegalStateException");
        assertTrue(text.contains("java.lang.IllegalStateException  null\r\n\tat  "));
    }

    @Test
    public void assistCacheEvictsTheOldestRecordWhenItsBytesAreFull() throws Exception {
        AssistLogCache cache = AssistLogCache.getInstance();
        assertTrue(cache.init());
        cache.flush();
        for (int i = 0; i < 5; i++) {
            LogRecord r = new LogRecord();
            r.source = LogLevel.I;
            r.tag = "C";
            r.logName = "Assist";
            r.remark = "";
            r.args = new Object[] {"assist record " + i};
            r.flags = 100 * 1024;
            cache.add(r);
        }
        assertTrue(cache.flush());
        File file = new File(LogInitializer.getAssistDataDir(), "assist_data_" + LogUtils.getDateString() + ".tlog");
        String text = readTlog(file);
        assertTrue(text.contains("assist record 2") && text.contains("assist record 3") && text.contains("assist record 4"));
        assertFalse(text.contains("assist record 1"));
    }
}
