/*
 * Detects a stalled main thread by posting a counter increment to the main looper and checking
 * whether it ran within the timeout. Each pass remembers the tick, posts tickRunnable, then sleeps
 * in one-second steps. A changed tick calls onRecovered. An unchanged tick with reporter state -1
 * calls onAnr and ends the thread. An interrupt goes to the interrupt handler and also ends it.
 * listener and message must be set before start().
 */
package com.alibaba.motu.crashreporter.handler.anr;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.motu.crashreporter.MotuCrashReporter;

/**
 * ANR监测线程。
 */
public final class AnrWatchdog extends Thread {

    private static final AnrWatchdog.AnrListener emptyListener = new AnrWatchdog.AnrListener() {
        @Override
        public final void onAnr(String stackTrace) {
        }

        @Override
        public final void onRecovered() {
        }
    };

    private static final AnrWatchdog.InterruptedHandler emptyInterruptHandler = new AnrWatchdog.InterruptedHandler() {
        @Override
        public final void onInterrupted(InterruptedException tre) {
            Log.w("ANRWatchdog", "Interrupted: " + tre.getMessage());
        }
    };

    /**
     * 超时监听器。
     */
    public interface AnrListener {
        void onAnr(String message);
        
        void onRecovered();
    }

    /**
     * 异常中断处理器。
     */
    public interface InterruptedHandler {
        void onInterrupted(InterruptedException e);
    }
    
    AnrWatchdog.AnrListener listener;
    private AnrWatchdog.InterruptedHandler interruptHandler;
    private final Handler mainHandler;
    String message;
    private final int timeoutMs;
    private boolean paused;
    /**
     * Written on the main thread and read on the watchdog thread. Wrapping modulo 10 is harmless
     * because only inequality with lastTick is tested.
     */
    private volatile int tick;
    private final Runnable tickRunnable;
    
    public AnrWatchdog(int timeoutMs) {
        this.listener = emptyListener;
        this.interruptHandler = emptyInterruptHandler;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.message = "";
        this.paused = false;
        this.tick = 0;
        this.tickRunnable = new Runnable() {
            @Override
            public final void run() {
                tick = (tick + 1) % 10;
            }
        };
        this.timeoutMs = timeoutMs;
    }

    public AnrWatchdog() {
        this(5000);
    }

    @Override
    public final void run() {
        this.setName("ANR-WatchDog");
        int anrRecoveryCount = 1;

        while(!this.isInterrupted()) {
            int lastTick = this.tick;
            this.mainHandler.post(this.tickRunnable);

            try {
                // Integer division: 5000 gives five one-second checks, and any remainder below a
                // second is dropped.
                int seconds = this.timeoutMs / 1000;

                for(int i = 1; i <= seconds; ++i) {
                    Thread.sleep(1000L);

                    if(this.tick != lastTick) {
                        this.listener.onRecovered();
                        ++anrRecoveryCount;
                        // The counter starts at 1, so every third response lifts it to 4 and
                        // causes a 60-second pause before it resets.
                        if(anrRecoveryCount > 3) {
                            Thread.sleep(60000L);
                            anrRecoveryCount = 1;
                        } else {
                            // Waits out the rest of the window. For example, a response at i = 2
                            // of 5 sleeps three more seconds, so passes stay about timeoutMs
                            // apart.
                            Thread.sleep((long)((seconds - i) * 1000));
                        }
                        break;
                    }
                }
            } catch (InterruptedException e) {
                this.interruptHandler.onInterrupted(e);
                return;
            }

            // the main thread did not respond within the timeout
            if(this.tick == lastTick && MotuCrashReporter.getInstance().getCrashReporterState() == -1) {
                this.listener.onAnr(this.message);
                return;
            }
        }

    }

}
