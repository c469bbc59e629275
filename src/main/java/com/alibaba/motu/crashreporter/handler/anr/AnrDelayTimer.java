/*
 * Starts ANR monitoring 20 seconds after construction and turns the watchdog's callbacks into
 * crash-reporter actions. The constructor schedules a one-shot java.util.Timer task, which builds
 * an AnrWatchdog, installs a listener and starts it. A responsive main thread sets done and
 * records a recovery. A detected stall becomes an ANR record that is passed to the manager's
 * reporter.
 */
package com.alibaba.motu.crashreporter.handler.anr;

import android.content.Context;
import android.util.Log;

import com.alibaba.motu.crashreporter.handler.CrashManager;
import com.alibaba.motu.crashreporter.handler.log.SdkLogger;
import com.alibaba.motu.crashreporter.log.CrashLog;
import com.alibaba.motu.crashreporter.model.CrashRecord;
import com.alibaba.motu.crashreporter.model.InfoKey;
import com.alibaba.motu.crashreporter.storage.recorder.CrashRecorder;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ANR信息上传controller。
 */
public final class AnrDelayTimer {

	/**
	 * Set to true on the first recovery callback; compareAndSet makes any later recoveries no-ops
	 * for this flag.
	 */
	AtomicBoolean done;

	private AtomicBoolean enabled;

	public AnrDelayTimer(final Context context, final CrashManager crashManager, AtomicBoolean enabled, final int timeoutMs, final boolean clearMessage) {
		this.done = new AtomicBoolean(false);
		this.enabled = enabled;
		new Timer().schedule(new TimerTask() {

			@Override
			public final void run() {
				AnrWatchdog watchdog = new AnrWatchdog(timeoutMs);
				// With clearMessage set, onAnr receives null instead of the watchdog's default
				// empty-string message.
				if(clearMessage) {
					watchdog.message = null;
				}
				watchdog.listener = new AnrWatchdog.AnrListener() {

					@Override
					public final void onRecovered() {
						done.compareAndSet(false, true);
						CrashRecorder.recordRecovery(context);
					}

					@Override
					public final void onAnr(String message) {
						try {
							if (crashManager != null) {
								try {
									// All three are used below, so when any is missing no report
									// is built and nothing is logged.
									if (crashManager.collector != null && crashManager.configure != null && crashManager.context != null) {
										SdkLogger.log("TBCRASH_REPORTER_SDK", 2, CrashManager.statArgs);
										Log.d("MotuCrashReporter", "ANR handler start.");
										CrashRecord record = crashManager.collector.buildAnrRecord(message);
										// A null record or a disabled manager ends the handling
										// with nothing reported; 2 is the report type passed for
										// ANR records.
										if (record != null && !CrashManager.isDisabled()) {
											Map<InfoKey, String> infos = crashManager.collector.collectInfo(0, 0, 0, 0);
											crashManager.reporter.report(record, infos, 2);
										}
									}
								} catch (Exception e) {
									CrashLog.logError("handle stuck failure", e);
								}
							} else {
								Log.d("MotuCrashReporter", "stuck: crash manager is null!");
							}
						} catch (Throwable e) {
							CrashLog.logError("ANR handler error.", e);
						} finally {
							Log.d("MotuCrashReporter", "ANR handler end.");
						}
					}
				};
				watchdog.start();
			}
		}, 20000L);
	}

}
