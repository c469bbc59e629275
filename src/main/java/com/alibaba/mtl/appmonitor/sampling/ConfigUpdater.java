/*
 * Applies the app-monitor configuration JSON, stored through Config, to the per-event-type
 * samplers in SampleRegistry and to server-side system settings. ConfigRegistrar applies the
 * stored config when it is constructed and again when it runs, then registers ConfigReceiver with
 * the config center once the login name is non-null. Each broadcast fetches the latest string,
 * stores it and reapplies it through updateConfig. Sampling rules are re-parsed only when the
 * string differs from the last one applied, while the SYSTEM section is re-read on every call.
 */
package com.alibaba.mtl.appmonitor.sampling;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.mtl.appmonitor.event.EventType;
import com.alibaba.mtl.appmonitor.exception.ExceptionReporter;
import com.alibaba.mtl.appmonitor.util.StringUtils;
import com.alibaba.mtl.log.UTDC;
import com.alibaba.mtl.log.config.Config;
import com.alibaba.mtl.log.track.ApTracker;
import com.alibaba.mtl.log.util.Logger;
import com.alibaba.mtl.log.util.TaskExecutor;
import com.taobao.wswitch.business.ConfigContainer;

@SuppressLint("NewApi")
public final class ConfigUpdater {

	private static final class ConfigReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			try {
				// The string is stored before updateConfig runs because updateConfig reads it back
				// from Config rather than taking a parameter.
				String configString = (String) ConfigContainer.getInstance()
						.getConfig("motu_appmonitor_new",
								"motu_appmonitor_config", null);
				Config.setAppMonitorConfig(configString);
				updateConfig();
			} catch (Throwable e) {
				ExceptionReporter.report(e);
			}
		}

	}

	static final class ConfigRegistrar implements Runnable {

		private static final String TAG = null;

		private Context context;

		public ConfigRegistrar(Context context) {
			this.context = context;

			updateConfig();
		}

		@Override
		public final void run() {
			try {
				updateConfig();

				String userLoginName = UTDC.getUser() != null ? UTDC.getUser()
						.getLoginName() : "";
				// A null name means a user exists without a name yet, so the registrar reschedules
				// itself; with no user at all the name is empty and registration goes ahead.
				if (userLoginName == null) {
					// not ready yet, retry later
					TaskExecutor.getInstance().schedule(7, this, 200L);
					return;
				}

				ConfigContainer.getInstance().init(null, null, null, context,
						true,
						new String[] { "motu_appmonitor_new" });
				ConfigContainer.getInstance().addIntentActionNameMapping(
						new String[] { "motu_appmonitor_new" });
				String intentName = ConfigContainer.getInstance()
						.getIntentActionName(
								"motu_appmonitor_new");

				IntentFilter filter = new IntentFilter();
				filter.addAction(intentName);

				context.registerReceiver(new ConfigReceiver(), filter);
			} catch (Throwable e) {
				Logger.log(TAG, "register config center error", e);
			}
		}
	}

	static void updateConfig() {
		String config = Config.getAppMonitorConfig();
		if (StringUtils.isNotBlank(config)) {
			Logger.log("AuksConfigCenter", new Object[] { "config:", config });
			SampleRegistry registry = SampleRegistry.getInstance();
			Logger.log("SampleRules", new Object[] { "config:", config });

			// sampling rules are only reloaded when the config changed
			boolean unchanged;
			synchronized (registry) {
				unchanged = StringUtils.isBlank(config)
						|| registry.config != null
						&& registry.config.equals(config);
			}
			if (!unchanged) {
				try {
					JSONObject rules = JSON.parseObject(config);
					// Each event type looks up its section by its toString name; types missing
					// from the JSON or from registry.samplers are skipped.
					for (EventType type : EventType.values()) {
						JSONObject typeConfig = rules.getJSONObject(type
								.toString());
						EventTypeSampler sampler = registry.samplers.get(type);
						if (typeConfig != null && sampler != null) {
							Logger.log(SampleRegistry.TAG, type, typeConfig);
							sampler.update(typeConfig);
						}
					}
					// Recorded only after every update succeeds, so a parse or update failure
					// keeps the old string and the next call tries again.
					registry.config = config;
				} catch (Throwable e) {
				}
			}

			// server side system settings
			if (!TextUtils.isEmpty(config)) {
				JSONObject system;
				try {
					JSONObject root = JSON.parseObject(config);
					// Without a SYSTEM section the method returns here, so the discardap and cdb
					// handling below is skipped and Config.discardAp keeps its value.
					if (root == null || !root.containsKey("SYSTEM")) {
						return;
					}
					Logger.log("SystemConfig", new Object[] {
							"server system config ", config });
					system = root.getJSONObject("SYSTEM");
					if (system == null) {
						return;
					}
					// Each setting has its own try, so one bad value does not stop the others.
					try {
						if (system.containsKey("useut")) {
							String useUt = system.getString("useut");
							// Values other than "1" or "0" leave sendToNewLogStore unchanged.
							if ("1".equalsIgnoreCase(useUt)) {
								UTDC.sendToNewLogStore = false;
							} else if ("0".equalsIgnoreCase(useUt)) {
								UTDC.sendToNewLogStore = true;
							}
						}
					} catch (Throwable e) {
					}
					try {
						if (system.containsKey("bg_interval")) {
							Config.setBackgroundInterval(system
									.getString("bg_interval"));
						}
					} catch (Throwable e) {
					}
					try {
						if (system.containsKey("fg_interval")) {
							Config.setForegroundInterval(system
									.getString("fg_interval"));
						}
					} catch (Throwable e) {
					}
					Logger.log("SystemConfig", "UTDC.bSendToNewLogStore:",
							Boolean.valueOf(UTDC.sendToNewLogStore));
					Logger.log("SystemConfig", "Config.BACKGROUND_PERIOD:",
							Long.valueOf(Config.getBackgroundPeriod()));
					Logger.log("SystemConfig", "Config.FOREGROUND_PERIOD:",
							Long.valueOf(Config.getForegroundPeriod()));
				} catch (Throwable e) {
					Logger.log("SystemConfig", "updateconfig", e);
					// Returning is required because system may be unassigned when the exception
					// came from parsing.
					return;
				}
				try {
					// A discardap of 1 stops ApTracker and 0 starts it; other values change
					// nothing. When the key is absent but discarding was on, it is switched off
					// and the tracker restarted.
					if (system.containsKey("discardap")) {
						int discardAp = system.getIntValue("discardap");
						if (discardAp == 1) {
							Config.discardAp = true;
							ApTracker.getInstance().stop();
						} else if (discardAp == 0) {
							Config.discardAp = false;
							ApTracker.getInstance().start();
						}
					} else if (Config.discardAp) {
						Config.discardAp = false;
						ApTracker.getInstance().start();
					}
				} catch (Throwable e) {
				}
				try {
					// The cleanup task is submitted only when the server's cdb number exceeds
					// DbCleaner's clean version, e.g. cdb 3 against version 2.
					if (system.containsKey("cdb")
							&& system.getIntValue("cdb") > DbCleaner
									.getCleanVersion()) {
						TaskExecutor.getInstance();
						TaskExecutor.submit(new DbCleaner.CleanFromConfigTask());
					}
				} catch (Throwable e) {
				}
			}
		}
	}
}
