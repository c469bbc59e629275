/*
 * Tests the crash reporter: enabling it with ANR catching off, an AnrWatchdog that reports an ANR
 * because Robolectric's paused main looper never runs its tick, and a worker thread's uncaught
 * exception that moves the reporter's state from -1 to 1. A second test checks that AesCipher
 * decrypts its own output and that encrypting equal text twice gives different results.
 */
package com.alibaba.motu.crashreporter.handler.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.motu.crashreporter.MotuCrashReporter;
import com.alibaba.motu.crashreporter.ReporterConfigure;
import com.alibaba.motu.crashreporter.crypto.AesCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** An uncaught exception is recorded; the ANR watchdog fires while the main looper is blocked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashJobTest {

    @Test
    public void uncaughtExceptionIsRecordedAndAStalledMainLooperReportsAnr() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Saved so that the finally block restores the JVM-wide default handler, whatever enable
        // or the crash below put in its place.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // The program's start enables the reporter; when an earlier start in this JVM already
            // did, this call changes nothing.
            ReporterConfigure configure = new ReporterConfigure();
            configure.setEnableCatchANRException(false);
            MotuCrashReporter.getInstance().enable(app, "key", "1.0", "channel", null, configure);
            // The state reads -1 right after enable and must read 1 after the worker's crash.
            assertEquals(-1, MotuCrashReporter.getInstance().getCrashReporterState());

            // The main looper is paused under Robolectric, so it never runs the watchdog's tick.
            final CountDownLatch anr = new CountDownLatch(1);
            // 2000 is the watchdog's timeout; the latch below waits up to 10 s, well beyond it.
            AnrWatchdog watchdog = new AnrWatchdog(2000);
            watchdog.listener = new AnrWatchdog.AnrListener() {
                public void onAnr(String message) { anr.countDown(); }
                public void onRecovered() { }
            };
            watchdog.start();
            // await returns false on timeout, so this assertion fails if onAnr never ran.
            assertTrue(anr.await(10, TimeUnit.SECONDS));

            Thread crashing = new Thread(new Runnable() {
                public void run() { throw new IllegalStateException("boom in worker"); }
            }, "worker");
            crashing.start();
            // The uncaught exception is dispatched on the worker thread before it ends, so after
            // join the handler has finished and the state can be read.
            crashing.join();
            assertEquals(1, MotuCrashReporter.getInstance().getCrashReporterState());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aesCipherReadsBackWhatItWritesAndEqualTextsDiffer() {
        String first = AesCipher.encrypt("seed", "crash report");
        String second = AesCipher.encrypt("seed", "crash report");
        assertEquals("crash report", AesCipher.decrypt("seed", first));
        assertEquals("crash report", AesCipher.decrypt("seed", second));
        // Both ciphertexts decrypt to the same text yet differ, so each encrypt call's output
        // includes something that varies from call to call.
        assertNotEquals(first, second);
    }
}
