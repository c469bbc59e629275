package com.taobao.tao.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** The rules the log jobs rest on: who may log, and how log files are named and found by day. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TLogRulesTest {

    @Test
    public void switchLevelTagLevelsAndEndTimeDecideWhatIsLogged() {
        TLogController c = TLogController.c();
        c.f = true;
        c.e = true;
        c.c = System.currentTimeMillis() + 60000;
        c.b("WARN");
        c.a = Collections.singletonMap("Net", LogLevel.D);
        assertTrue(c.isLoggable(LogLevel.E, "Any"));
        assertFalse(c.isLoggable(LogLevel.I, "Any"));
        assertTrue(c.isLoggable(LogLevel.D, "Net"));
        assertFalse(c.isLoggable(LogLevel.V, "Net"));
        c.c = System.currentTimeMillis() - 1;
        assertFalse(c.isLoggable(LogLevel.E, "Any"));
        c.e = false;
        c.f = false;
        assertFalse(c.isLoggable(LogLevel.E, "Any"));
        byte[] block = c.encrypt("line\u0003\n".getBytes());
        assertEquals("line\u0003\n", new String(c.decrypt(block)));
        c.a = null;
    }

    @Test
    public void filesRollToTheNextIndexAndAreFoundByDay() throws Exception {
        LogInitializer.init(RuntimeEnvironment.getApplication());
        String today = LogUtils.getDateString();
        assertEquals("app_" + today + "_3.tlog", LogUtils.getNextFileName("app_" + today + "_2.tlog"));
        assertEquals("app_" + today + "_0.tlog", LogUtils.getNextFileName("app_20000101_7.tlog"));
        File dir = new File(LogInitializer.getLogDir());
        dir.mkdirs();
        new File(dir, "app_" + today + "_0.tlog").createNewFile();
        new File(dir, "app_20000101_0.tlog").createNewFile();
        new File(dir, "other_" + today + "_0.tlog").createNewFile();
        List<String> recent = LogUtils.findLogFiles("app", 1, null);
        assertEquals(1, recent.size());
        assertTrue(recent.get(0).endsWith("app_" + today + "_0.tlog"));
        assertEquals(2, LogUtils.findLogFiles("app", 0, new String[] {"20000101", today}).size());
    }
}
