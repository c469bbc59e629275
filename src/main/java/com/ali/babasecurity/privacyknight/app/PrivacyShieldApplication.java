/*
 * Sets up each process of the app at startup. attachBaseContext runs first, reads the process name
 * and, on Lollipop and later in the main or ":daemon" process, starts a DaemonClient. Its
 * configuration pairs PrivacyService with PersistentReceiver and DaemonService with
 * DaemonReceiver, and its callbacks track start and failure events. onCreate then stores the
 * singleton and starts PrivacyService. It also sets up app locking, statistics, crash reporting
 * with a daily report alarm, remote logging and push, listeners for new-user data, a splash-config
 * fetch and in-app routes. The version name and code are read from the package manager only when
 * first asked for, and then kept in fields.
 */
package com.ali.babasecurity.privacyknight.app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.analytics.StatisticsHolder;
import com.ali.babasecurity.analytics.UtStatistics;
import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.config.AppConfig;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.dispatch.HttpRequest;
import com.ali.babasecurity.dispatch.RequestTask;
import com.ali.babasecurity.dispatch.TaskResult;
import com.ali.babasecurity.privacyknight.app.activity.AppListActivity;
import com.ali.babasecurity.privacyknight.app.activity.MainActivity;
import com.ali.babasecurity.privacyknight.app.activity.PreferenceSettingActivity;
import com.ali.babasecurity.privacyknight.app.activity.PrivacyCleanActivity;
import com.ali.babasecurity.privacyknight.app.newuser.NewUserDataLoader;
import com.ali.babasecurity.privacyknight.app.push.AccsServiceConfig;
import com.ali.babasecurity.privacyknight.app.receiver.DaemonReceiver;
import com.ali.babasecurity.privacyknight.app.receiver.PersistentReceiver;
import com.ali.babasecurity.privacyknight.app.reporter.ReportReceiver;
import com.ali.babasecurity.privacyknight.app.safebox.activity.SafeBoxDisplayActivity;
import com.ali.babasecurity.privacyknight.app.service.DaemonService;
import com.ali.babasecurity.privacyknight.app.service.PrivacyService;
import com.ali.babasecurity.privacyknight.manager.media.MediaHider;
import com.ali.babasecurity.privacyknight.net.request.SplashConfigRequest;
import com.ali.babasecurity.privacyknight.net.model.SplashConfig;
import com.ali.babasecurity.privacyknight.packages.LabelLoader;
import com.ali.babasecurity.privacyknight.packages.PackageContainer;
import com.ali.babasecurity.privacyknight.privacycleaner.task.SharedInstance;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.ScanManager;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.ProcessUtils;
import com.ali.babasecurity.privacyknight.util.Router;
import com.ali.babasecurity.state.StateHolder;
import com.ali.babasecurity.util.DeviceUtils;
import com.alibaba.motu.crashreporter.MotuCrashReporter;
import com.alibaba.motu.crashreporter.ReporterConfigure;
import com.marswin89.marsdaemon.DaemonClient;
import com.marswin89.marsdaemon.DaemonConfigurations;
import com.taobao.accs.ACCSManager;
import com.taobao.accs.utl.ALog;
import com.taobao.tao.log.TLogController;
import com.taobao.tao.log.LogInfoProvider;
import com.taobao.tao.log.LogInitializer;
import com.taobao.tao.log.LogLevel;
import com.taobao.tao.log.LogUtils;
import com.ta.utdid2.device.UTUtdid;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrivacyShieldApplication extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null before that, for example during
     * attachBaseContext.
     */
    private static PrivacyShieldApplication instance;
    private DaemonClient daemonClient;
    /**
     * Set on the first call so that a second call to attachBaseContext returns at once and does
     * not set everything up again.
     */
    private boolean baseAttached;
    private String processName;
    /**
     * -1 and an empty versionName mean "not loaded yet" to the getters below.
     */
    private int versionCode = -1;
    private String versionName = "";

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before any other step because the service start on the next lines goes through
        // it.
        instance = this;

        StateHolder.setState(DeviceUtils.getEnvironment(this));
        Intent intent = new Intent(instance, PrivacyService.class);
        instance.startService(intent);

        AppLockManager.getInstance().init(this, new LabelLoader(this));

        StatisticsHolder.tracker = new UtStatistics(this);
        StatisticsHolder.tracker.start();

        // Crash reporting, the report alarm and the one-time installed-apps event run on a
        // background thread. They run at the same time as the rest of onCreate, with no ordering
        // against it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.info("PrivacyShieldApplication", "BuildConfig.DEBUG = false");
                ReporterConfigure configure = new ReporterConfigure();
                configure.setEnableDebug(false);
                configure.setEnableDumpSysLog(true);
                configure.setEnableDumpRadioLog(false);
                configure.setEnableDumpEventsLog(true);
                configure.setEnableCatchANRException(true);
                configure.setEnableANRMainThreadOnly(true);
                configure.setEnableDumpAllThread(true);
                configure.enableDeduplication = true;
                String versionName = DeviceUtils.getAppVersionName(PrivacyShieldApplication.this);
                String channelId = DeviceUtils.getChannel(PrivacyShieldApplication.this);
                MotuCrashReporter.getInstance().enable(PrivacyShieldApplication.this, AppConfig.instance.getAppKey(), versionName, channelId, null, configure);

                try {
                    Intent i = new Intent(PrivacyShieldApplication.this, ReportReceiver.class);
                    // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on
                    // every launch. setRepeating with that PendingIntent replaces the earlier
                    // alarm rather than adding a second one.
                    PendingIntent sender = PendingIntent.getBroadcast(PrivacyShieldApplication.this,
                            0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager am;
                    am = (AlarmManager) getSystemService(ALARM_SERVICE);
                    // Daily report starting at today's midnight
                    Calendar calendar = Calendar.getInstance();
                    // Today's midnight is usually already past, and AlarmManager fires a past
                    // trigger at once. So a launch at 15:00 sends a report right away and then one
                    // at every following midnight.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(PrefsUtils.getBoolean("once_data_report", true)) {
                    Map<String, String> params = new HashMap<>();

                    StringBuffer sb = new StringBuffer();
                    PackageManager pm = PrivacyShieldApplication.this.getPackageManager();
                    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    List<ResolveInfo> appList = pm.queryIntentActivities(mainIntent, 0);
                    if (appList != null) {
                        // Each launcher activity adds its package name followed by "|", so two
                        // apps give "a.b|c.d|". An app with two launcher activities is listed
                        // twice.
                        for (ResolveInfo info : appList) {
                            if (info != null && info.activityInfo != null) {
                                sb.append(info.activityInfo.packageName).append("|");
                            }
                        }
                    }
                    params.put("user_installed_packagename", sb.toString());
                    StatisticsFacade.trackEvent("installed_apps", params);

                    // Cleared only after trackEvent returns. apply writes the preference in the
                    // background.
                    PrefsUtils.putBoolean("once_data_report", false)
                            .apply();
                }



            }
        }).start();
        // Both Holder singletons get the Application context, so they can later work outside any
        // Activity.
        ScanManager.Holder.INSTANCE.setContext(this);
        SharedInstance.Holder.INSTANCE.setContext(this);

        com.yunos.faceunlock.f.a().a = new com.yunos.faceunlock.f.a_2() {
        };

        // Remote logging and push binding are set up only on Ice Cream Sandwich (API 14) and
        // later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            ALog.setUseTlog(false);
            anet.channel.util.ALog.setUseTlog(false);

            // The whole logging setup is inside one Throwable catch. If any step fails, an error
            // is logged and the code goes on to the ACCS binding below.
            try {
                com.taobao.tao.log.TLogController.c().f = false;
                com.taobao.tao.log.TLogController.c().b("ERROR");
                com.taobao.tao.log.TLogController.c().e = true;
                com.taobao.tao.log.TLogController.c().a = null;

                //初始化操作
                TLogController controller = TLogController.c();
                if (this == null) {
                    new RuntimeException("the context can not be null!");
                }
                controller.d = this;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // Settings saved under tlog_switch, tlog_level and tlog_module are used only when
                // the saved tlog_version equals the current app version. If there is no saved
                // version, or it differs, as after an upgrade, the defaults set just above are
                // kept.
                if (preferences.contains("tlog_version")) {
                    String savedVersion = preferences.getString("tlog_version", null);
                    String appVersion = LogUtils.getVersion(this);
                    if (appVersion != null && appVersion.equals(savedVersion)) {
                        controller.g = false;
                    } else {
                        controller.g = true;
                    }
                } else {
                    controller.g = true;
                }
                if (preferences.contains("tlog_switch") && !controller.g) {
                    controller.f = preferences.getBoolean("tlog_switch", false);
                    Log.i("TLog.TLogControler",
                            "TLogControler init --> SharePreference get tlogswitch : " + controller.f);
                } else {
                    Log.v("TLog.TLogControler",
                            "TLogControler init --> default params tlogSwitch : isOpenTLog -->" + controller.f);
                }
                if (preferences.contains("tlog_level") && !controller.g) {
                    String level = preferences.getString("tlog_level", "ERROR");
                    Log.i("TLog.TLogControler", "TLogControler init --> SharePreference get tloglevel : " + level);
                    controller.b(level);
                }
                if (preferences.contains("tlog_module") && !controller.g) {
                    String modules = preferences.getString("tlog_module", null);
                    controller.a = LogUtils.parseModules(modules);
                    Log.i("TLog.TLogControler", "TLogControler init --> SharePreference get tlogModule : " + modules);
                } else {
                    Log.i("TLog.TLogControler", "TLogControler init --> tlogModules is default!");
                }
                if (controller.e) {
                    // A saved end time is used in one of three ways. If it is already past, it is
                    // kept and the level is set to LogLevel.E. If it is less than 24 hours
                    // (86400000 ms) ahead, for example two hours, it is kept as is. If it is
                    // further ahead, for example three days, it is replaced by the current time.
                    if (preferences.contains("tlog_endtime")) {
                        long endTime = preferences.getLong("tlog_endtime", -1L);
                        Log.i("TLog.TLogControler", "TLogController init --> SharePreference get tlogEndTime : " + endTime);
                        if (endTime <= System.currentTimeMillis()) {
                            controller.c = endTime;
                            controller.b = LogLevel.E;
                        } else if (endTime < System.currentTimeMillis() + 86400000L) {
                            controller.c = endTime;
                        } else {
                            controller.c = System.currentTimeMillis();
                        }
                    } else {
                        Log.i("TLog.TLogControler", "TLogController init  --> mEndTime is System.currentTimeMillis");
                        controller.c = System.currentTimeMillis();
                    }
                } else {
                    controller.e = false;
                }

                // The log provider sends the UTDID device value as the device id and the
                // distribution channel as the user id.
                LogInitializer.setInfoProvider(new LogInfoProvider() {
                    @Override
                    public String getDeviceId(Context context) {
                        return UTUtdid.instance(context).getValue();
                    }

                    @Override
                    public String getUserId(Context context) {
                        return DeviceUtils.getChannel(context);
                    }

                    @Override
                    public String getAppKey() {
                        return AppConfig.instance.getAppKey();
                    }

                    @Override
                    public String getAppVersion(Context context) {
                        return DeviceUtils.getAppVersionName(context);
                    }
                });

                // The info provider is registered before the controller and the context are
                // passed to LogInitializer.
                LogInitializer.setCallback(TLogController.c());
                LogInitializer.init(this);
            }  catch (Throwable throwable) {
                LogUtil.error("PrivacyShieldApplication","TLog initialize faile.");
            }
            ACCSManager.setMode(this, 3);
            // The app key and the channel are the same values given to the crash reporter in the
            // background thread.
            ACCSManager.bindApp(this, AppConfig.instance.getAppKey(), DeviceUtils.getChannel(this) , new AccsServiceConfig());


        }

        // The first image and video loads report to the same callbacks that are then registered as
        // listeners. So NewUserDataLoader gets both the starting lists and later changes through
        // one path.
        NewUserDataLoader newUserDataLoader = NewUserDataLoader.InstanceHolder.instance;
        PackageContainer.getInstance().addPackageListener(newUserDataLoader.appCallback, null);
        MediaHider.getInstance().getImages(null, newUserDataLoader.imageCallback);
        MediaHider.getInstance().getVideos(null, newUserDataLoader.videoCallback);
        MediaHider.getInstance().addListener(newUserDataLoader.imageCallback, 1);
        MediaHider.getInstance().addListener(newUserDataLoader.videoCallback, 2);

        // The request runs on its own and its result is used only in the callback. onCreate does
        // not wait for it.
        HttpRequest splashConfigRequest = new SplashConfigRequest(this);
        splashConfigRequest.callback = new RequestTask.ResultCallback() {
            @Override
            public void onSuccess(final TaskResult result) {
                try {
                    // A wrong response type or a null field throws inside the try and is printed,
                    // and fields written before the error stay written.
                    final SplashConfig splashConfig = (SplashConfig) result.getResponse();
                    // start and end are kept as the server's "yyyy/MM/dd/HH/mm/ss" strings, the
                    // form WelcomeActivity reads back with getRawString.
                    PrefsUtils.putInt("pref.splash.time", splashConfig.showTime).apply();
                    PrefsUtils.putBoolean("pref.splash.display.once", splashConfig.displayOnce).apply();
                    PrefsUtils.putString("pref.splash.url", splashConfig.imageUrl).apply();
                    PrefsUtils.putString("pref.splash.start", splashConfig.start).apply();
                    PrefsUtils.putString("pref.splash.end", splashConfig.end).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // On failure nothing is written, so the splash preferences saved by the last
            // successful request stay in place.
            @Override
            public void onFailure(TaskResult.ErrorInfo errorInfo) {
            }
        };
        splashConfigRequest.execute();

        try {
            // The context must be set before routes are added. Segments such as ":mediaType" stand
            // for a path part that is filled in when a route is opened. Any exception here is
            // printed so onCreate still finishes.
            Router.RouterHolder.getInstance().context = this;
            Router.RouterHolder.getInstance().addRoute("launch", MainActivity.class);
            Router.RouterHolder.getInstance().addRoute("safeBoxDisplay/:mediaType", SafeBoxDisplayActivity.class);
            Router.RouterHolder.getInstance().addRoute("appLock", AppListActivity.class);
            Router.RouterHolder.getInstance().addRoute("privacyClean", PrivacyCleanActivity.class);
            Router.RouterHolder.getInstance().addRoute("secretDoor/:prefType", PreferenceSettingActivity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * If the package cannot be found, both fields keep their "not loaded" values, so the next
     * getter call tries again.
     */
    private void loadPackageInfo() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
            this.versionName = packageInfo.versionName;
            this.versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    public static final PrivacyShieldApplication getInstance() {
        return instance;
    }

    /**
     * Reads the package info on the first call only, and afterwards returns the cached value.
     */
    public final int getVersionCode() {
        if (versionCode == -1) {
            loadPackageInfo();
        }
        return versionCode;
    }

    /**
     * A null or empty versionName makes every call read the package info again.
     */
    private String getVersionName() {
        if (TextUtils.isEmpty(this.versionName)) {
            loadPackageInfo();
        }
        return versionName;
    }

    /**
     * In each process the system calls this before onCreate. So nothing set up in onCreate,
     * including instance, is available here.
     */
    @Override
    protected void attachBaseContext(final Context base) {
        if (this.baseAttached) {
            return;
        }
        this.baseAttached = true;
        super.attachBaseContext(base);
        // A null first lookup gets one more try. If that result is also null or empty, startup
        // fails with a RuntimeException.
        this.processName = ProcessUtils.getProcessName(base);
        if (this.processName == null) {
            processName = ProcessUtils.getProcessName(base);
            if (TextUtils.isEmpty(processName)) {
                throw new RuntimeException("Moneyshield application get process name fail");
            }
        }
        try {
            // Loading the class here runs its static initialization on the thread that attaches
            // the application, before any other code uses AsyncTask.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
        // Only the main process and the ":daemon" process on Lollipop and later start the
        // DaemonClient. Other processes skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ("com.ali.babasecurity.privacyknight:daemon".equals(processName)
                || "com.ali.babasecurity.privacyknight".equals(this.processName))) {
            String persistentServiceName = PrivacyService.class.getCanonicalName();
            String persistentReceiverName = PersistentReceiver.class.getCanonicalName();
            DaemonConfigurations.DaemonConfiguration persistentConfig = new DaemonConfigurations.DaemonConfiguration(
                    "com.ali.babasecurity.privacyknight",
                    persistentServiceName, persistentReceiverName);
            // Every listener method is empty, so these events do nothing here.
            DaemonConfigurations.DaemonListener persistentListener = new DaemonConfigurations.DaemonListener() {
                @Override
                public void onPersistentStart(Context context) {
                }

                @Override
                public void onDaemonAssistantStart(Context context) {
                }


                @Override
                public void onWatchDaemonDead() {
                }
            };
            String daemonService = DaemonService.class.getCanonicalName();
            String daemonReceiver = DaemonReceiver.class.getCanonicalName();
            DaemonConfigurations.DaemonConfiguration daemonConfig = new DaemonConfigurations.DaemonConfiguration(
                    "com.ali.babasecurity.privacyknight:daemon", daemonService, daemonReceiver);
            // Each start or failure event of the persistent side or the daemon side is tracked as
            // one statistics event.
            DaemonConfigurations.DaemonRestartCallBack restartCallBack = new DaemonConfigurations.DaemonRestartCallBack() {

                @Override
                public void onPersistentStart() {
                    StatisticsFacade.trackEvent("persistent_start");
                }

                @Override
                public void onDaemonAssistantStart() {
                    StatisticsFacade.trackEvent("daemon_assistant_start");
                }

                @Override
                public void onPersistentStartFail() {
                    StatisticsFacade.trackEvent("persistent_fail");
                }

                @Override
                public void onDaemonAssistantStartFail() {
                    StatisticsFacade.trackEvent("daemon_assistant_fail");
                }
            };
            DaemonConfigurations config = new DaemonConfigurations(persistentConfig, daemonConfig, persistentListener, restartCallBack);
            daemonClient = new DaemonClient(config);
            // getVersionName reads the package info now, because no earlier code in this process
            // has loaded it.
            daemonClient.onAttachBaseContext(this, processName, getVersionName());
        }
    }
}
