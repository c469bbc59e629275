/*
 * Parses JSON command strings and executes them one at a time on a single lowest-priority
 * background thread. postCommand packs the command, user id and service id into a Message Bundle
 * and posts it to a Handler whose looper thread is created lazily on the first call. handleMessage
 * parses the JSON, sends an acknowledgement through CommandSender and commits an AppMonitor
 * counter. It then switches on the numeric "command" field to handlers that change log switches,
 * upload state, file-name parameters or the realtime upload configuration. A merged command
 * re-enters postCommand for each sub-command, so those run later on the same thread in posting
 * order, and most handlers report their outcome back through CommandSender with a status string
 * and success flag.
 */
package com.taobao.tao.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.alibaba.mtl.appmonitor.AppMonitor;
import com.taobao.tao.log.cache2.AssistLogCache;
import com.taobao.tao.log.file.LogFileParams;
import com.taobao.tao.log.upload.UploadConfig;
import com.taobao.tao.log.upload.UploadManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TLog指令解析
 */
public final class TLogCommandParser {

    /**
     * Created and started once, inside postCommand; its single looper serializes all command
     * handling, so no two handlers ever run at the same time.
     */
    private HandlerThread thread;
    /**
     * Bound to the thread's looper; every message, including sub-commands re-posted by
     * handleExecuteCommand, queues here and is handled in FIFO order.
     */
    private Handler handler;
    /**
     * Single object
     */
    private static TLogCommandParser instance;

    /**
     * Private, so the only instance is the one postCommand creates lazily.
     */
    private TLogCommandParser() {
    }

    /**
     * 解析并分发命令
     *
     * @param commandString 命令
     * @param userNick 用户ID
     * @param serviceId serviceID
     * @deprecated 该接口已经废弃
     */
    @Deprecated
    public static synchronized void dispatchCommand(String commandString, String userNick, String serviceId) {
        // Both methods lock the class monitor; Java monitors are reentrant, so calling the
        // synchronized postCommand from here does not block.
        postCommand(commandString, userNick, serviceId);
    }

    /**
     * Being static synchronized makes the lazy creation of instance and its thread happen once,
     * even under concurrent first calls; the lock is held only while posting, never while the
     * command runs. It is also called from the handler thread for merged sub-commands. Null or
     * empty commands return before any thread is created.
     */
    synchronized static void postCommand(String commandString, String userNick, String serviceId){
        if (TextUtils.isEmpty(commandString)){
            return;
        }
        // The three values travel in the Bundle under the keys "result", "userId" and "serviceId",
        // which handleMessage reads back by the same names.
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("result", commandString);
        bundle.putString("userId", userNick);
        bundle.putString("serviceId", serviceId);
        msg.setData(bundle);
        if (instance == null) {
            instance = new TLogCommandParser();
            // THREAD_PRIORITY_LOWEST keeps command parsing from competing with the app's
            // foreground work.
            instance.thread = new HandlerThread("tlog-command-pareser", Process.THREAD_PRIORITY_LOWEST);
            instance.thread.start();
            // The thread is started first so getLooper can return its looper; the anonymous
            // Handler then runs handleMessage on that thread for every queued command.
            instance.handler = new Handler(instance.thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        Bundle b = msg.getData();
                        //命令内容
                        String commandString = b.getString("result", null);
                        String userNick = b.getString("userId", null);
                        // Bundle.getString with a default also returns the default when the stored
                        // value is null, so a null serviceId passed to postCommand becomes "mtop"
                        // here.
                        String serviceId = b.getString("serviceId", "mtop");
                        // Sub-commands re-posted by handleExecuteCommand carry a null user, so
                        // they leave the current user id unchanged.
                        if (userNick != null) {
                            LogInitializer.setUserId(userNick);
                        }
                        if (commandString != null) {
                            // A malformed string throws from fastjson and lands in the outer
                            // catch, where only the stack trace is printed and no reply is sent.
                            JSONObject result = JSON.parseObject(commandString);
                            if (result != null) {
                                // getIntValue yields 0 for a missing serialNumber or taskId,
                                // whereas getInteger("command") is unboxed to int, so a command
                                // without that field ends in the outer catch before any reply.
                                int serialNumber = result.getIntValue("serialNumber");
                                int taskId = result.getIntValue("taskId");
                                int commandID = result.getInteger("command");
                                String session = result.getString("session");
                                // A fresh map is built per message and passed to every reply for
                                // this command; several handlers also store the same map object in
                                // shared singletons.
                                Map<String, String> extraParams = new HashMap<String, String>();
                                extraParams.put("userId", userNick);
                                extraParams.put("serviceId", serviceId);
                                extraParams.put("serialNumber", String.valueOf(serialNumber));
                                extraParams.put("taskId", String.valueOf(taskId));
                                extraParams.put("session", session);
                                //返回接收成功
                                CommandSender.sendCommand(65525, "", "0", extraParams, true, null);
                                AppMonitor.Counter.commit("tlog_monitor_module", "tlog_command_receiver", "commandID : " + commandID, 1);
                                switch (commandID) {
                                    case 65533:
                                        //合并命令
                                        handleExecuteCommand(result, extraParams);
                                        break;
                                    case 1:
                                        //上传日志命令
                                        handleUploadCommand(result, extraParams);
                                        break;
                                    case 3:
                                        //动态开关命令
                                        TLog.logi("TestCostTime", "StartRecording Command is : " + result.toString());
                                        // Case 3 reads the switch strategy from "data";
                                        // tlog_destroy and tlog_switch are fetched as Boolean and
                                        // unboxed, so a missing one throws into the outer catch
                                        // with no case-3 reply.
                                        JSONObject strategy = result.getJSONObject("data");
                                        if (strategy != null) {
                                            SharedPreferences sharedPreferences = PreferenceManager
                                                    .getDefaultSharedPreferences(LogInitializer.getContext());
                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            boolean shouldDestroyLevel = strategy.getBoolean("tlog_destroy");
                                            boolean shouldTurnOn = strategy.getBoolean("tlog_switch");
                                            String levels = strategy.getString("tlog_level");
                                            String modules = strategy.getString("tlog_module");
                                            Integer lifeTime = strategy.getInteger("tlog_endtime");
                                            LogController controller = LogInitializer.getCallback();
                                            // With no controller registered, neither the
                                            // preferences nor the controller change and no reply
                                            // is sent.
                                            if (controller != null) {
                                                // The destroy path deletes local log files, disables
                                                // logging, persists tlog_switch as false and replies
                                                // with no data, skipping the level, module and
                                                // end-time settings.
                                                if (shouldDestroyLevel) {
                                                    //关闭LOG,同时删除本地文件
                                                    LogInitializer.cleanLogFiles();
                                                    controller.setProfessionLogEnabled(true);
                                                    controller.setEnabled(false);
                                                    editor.putBoolean("tlog_switch", false);
                                                    editor.apply();
                                                    CommandSender.sendCommand(4, "", "0", extraParams, true, null);
                                                } else {
                                                    controller.setProfessionLogEnabled(false);
                                                    //打开或者关闭动态日志开关
                                                    controller.setEnabled(shouldTurnOn);
                                                    //设置全局开关
                                                    editor.putBoolean("tlog_switch", shouldTurnOn);

                                                    // A non-empty level string is both handed to the
                                                    // controller and persisted; when it is absent only
                                                    // the preference is set to "ERROR" and the
                                                    // controller is not called.
                                                    if (!TextUtils.isEmpty(levels)) {
                                                        //设置日志级别
                                                        controller.setAppKey(levels);
                                                        editor.putString("tlog_level", levels);
                                                    } else {
                                                        //如无日志级别，默认为ERROR级别
                                                        editor.putString("tlog_level", "ERROR");
                                                    }

                                                    // The module string is parsed by
                                                    // LogUtils.parseModules into a tag-to-level map for
                                                    // the controller, and the raw string is persisted;
                                                    // absent modules persist an empty string.
                                                    if (!TextUtils.isEmpty(modules)) {
                                                        //该日志打印模块
                                                        Map<String, LogLevel> logLevelMaps = LogUtils.parseModules(modules);
                                                        //设置打印模式
                                                        controller.setTagLevels(logLevelMaps);
                                                        editor.putString("tlog_module", modules);
                                                    } else {
                                                        editor.putString("tlog_module", "");
                                                    }

                                                    // tlog_endtime is a duration in seconds turned into
                                                    // an absolute end time capped at one day. For
                                                    // example, 3600 gives now+3,600,000 ms, under the
                                                    // cap of now+86,400,000, and is kept; 100000 gives
                                                    // more than the cap and is clamped to it; 0 or a
                                                    // negative value falls to the last branch and ends
                                                    // logging now.
                                                    if (lifeTime != null) {
                                                        long currentTime = System.currentTimeMillis();
                                                        // Multiplying by 1000L promotes to long, so a large
                                                        // seconds value cannot overflow int arithmetic.
                                                        long orderServiceTime = lifeTime * 1000L + currentTime;
                                                        //最多开启的时间为1天
                                                        long maxTime = System.currentTimeMillis() + 86400000L;
                                                        if (orderServiceTime > System.currentTimeMillis()
                                                                && orderServiceTime < maxTime) {
                                                            controller.setMemoryLimit(orderServiceTime);
                                                            editor.putLong("tlog_endtime", orderServiceTime);
                                                        } else if (orderServiceTime >= maxTime) {
                                                            controller.setMemoryLimit(maxTime);
                                                            editor.putLong("tlog_endtime", maxTime);
                                                        } else {
                                                            controller.setMemoryLimit(System.currentTimeMillis());
                                                            editor.putLong("tlog_endtime", System.currentTimeMillis());
                                                        }

                                                    } else {
                                                        //默认开启时长为1天
                                                        long defaultTime = System.currentTimeMillis() + 86400000L;
                                                        controller.setMemoryLimit(defaultTime);
                                                        editor.putLong("tlog_endtime", defaultTime);
                                                    }
                                                    Context context = LogInitializer.getContext();
                                                    String version = LogUtils.getVersion(context);
                                                    editor.putString("tlog_version", version);
                                                    // All puts above, including the version string, are
                                                    // written together by this single asynchronous
                                                    // apply.
                                                    editor.apply();
                                                    JSONObject resultData = new JSONObject();
                                                    resultData.put("tlog_module", controller.getLogLevel());
                                                    // The reply echoes the received strategy object as
                                                    // its data.
                                                    CommandSender.sendCommand(4, "", "0", extraParams, true, strategy);

                                                    AppMonitor.Counter.commit("tlog_monitor_module", "tlog_command_execute", "commandID : 3", 1);
                                                }
                                            }
                                        } else {
                                            // A case-3 command without "data" gets status "2" with
                                            // a false success flag.
                                            CommandSender.sendCommand(4, "the param is null!",
                                                    "2", extraParams, false, null);
                                        }
                                        break;
                                    case 65530:
                                        try {
                                            // Clears the uploader held by UploadSender; any
                                            // exception is swallowed and nothing is sent beyond
                                            // the acknowledgement.
                                            UploadSender.getInstance().uploader = null;
                                        } catch (Exception e) {

                                        }
                                        break;
                                    case 9:
                                        //设置日志文件名前缀
                                        handleSetPrefixCommand(result, extraParams);
                                        break;
                                    case 65526:
                                        //设置各渠道的开关
                                        boolean openflag = false;
                                        try {
                                            // A missing data, serviceName or commandID throws
                                            // inside this try, leaving openflag false, so the
                                            // reply below carries status "2".
                                            JSONObject paramsData = result.getJSONObject("data");
                                            String serviceName = paramsData.getString("serviceName");
                                            int commandIDS = paramsData.getInteger("commandID");
                                            LogConfigBase configBase = LogInitializer.findChannel(serviceName);
                                            if (configBase != null) {
                                                // The found channel config is overwritten with this
                                                // command's extraParams map, the service name and
                                                // the commandID value as maxSize; its isEnabled
                                                // result then chooses between status "0" and "2".
                                                configBase.properties = extraParams;
                                                configBase.name = serviceName;
                                                configBase.maxSize = commandIDS;
                                                openflag = configBase.isEnabled();
                                            } else {
                                                openflag = false;
                                            }
                                        } catch (Exception e) {

                                        }

                                        if (openflag) {
                                            CommandSender.sendCommand(65527, "", "0", extraParams, true, null);
                                        } else {
                                            CommandSender.sendCommand(65527, "", "2",
                                                    extraParams, false, null);
                                        }
                                        AppMonitor.Counter.commit("tlog_monitor_module", "tlog_command_execute", "commandID : 65526", 1);
                                        break;
                                    case 11:
                                        //实时上传
                                        handleRealtimeCommand(result, extraParams);
                                        break;

                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
        }
        instance.handler.sendMessage(msg);
    }

    /**
     * Each element of the "data" array selects log files by prefix, recent day count or explicit
     * days; the matching files are queued into the UploadManager singleton and one upload is
     * started for all of them. A request arriving while an upload is running is refused with
     * status "1" and nothing is queued.
     */
    private static void handleUploadCommand(JSONObject result, Map<String, String> extraParams) {
        if (result != null) {
            JSONArray requestArr = result.getJSONArray("data");
            if (requestArr != null) {
                UploadManager manager = UploadManager.getInstance(LogInitializer.getContext());
                if (manager.uploading) {
                    TLog.logi("TLog.TLogCommandPareser", "There is uploadTasks is running now!");
                    CommandSender.sendCommand(2, "命令重复，当前有文件正在上传！", "1", extraParams, false, null);

                } else {
                    // The manager keeps this map, so later upload work carries this command's
                    // identity fields.
                    manager.extraParams = extraParams;// 扩展参数
                    for (int i = 0; i < requestArr.size(); i++) {
                        JSONObject params = requestArr.getJSONObject(i);
                        String prefix = params.getString("fileName");
                        // numberOfDay is unboxed from Integer; a missing value throws out of this
                        // method into handleMessage's catch, abandoning the remaining elements and
                        // the final reply.
                        int nearlyDays = params.getInteger("numberOfDay");
                        boolean onlyNet = params.containsKey("network") ? params
                                .getBoolean("network") : false;
                        // "day" is a comma-separated list, so "a,b" becomes a two-element array;
                        // empty or missing leaves dayStrs null.
                        String days = params.getString("day");
                        String[] dayStrs = null;
                        if (!TextUtils.isEmpty(days)) {
                            dayStrs = days.split(",");
                        }
                        // One of these two replies is sent per array element; the file searches
                        // below run whichever one was sent.
                        if (TextUtils.isEmpty(prefix) || (nearlyDays <= 0 && TextUtils.isEmpty(days))) {
                            //参数错误
                            CommandSender.sendCommand(2, "the params are wrong!", "2",
                                    extraParams, false, null);
                        } else {
                            //符合条件待上传
                            CommandSender.sendCommand(2, "", "0", extraParams, true, null);
                        }
                        // Two searches match on prefix and day selection, then two more collect
                        // files for the chosen days from the ext and assist data directories.
                        List<String> files = LogUtils.findLogFiles(prefix, nearlyDays,
                                dayStrs);
                        if (files != null && files.size() > 0) {
                            manager.addFiles(files);
                        }

                        List<String> longLinkFiles = LogUtils.findLogFilesByDate(prefix, nearlyDays,
                                dayStrs);
                        if (longLinkFiles != null && longLinkFiles.size() > 0) {
                            manager.addFiles(longLinkFiles);
                        }

                        List<String> extFiles = LogUtils.findFilesByDay(LogInitializer.getExtDataDir(), dayStrs);
                        if (extFiles != null && extFiles.size() > 0) {
                            // AssistLogCache.flush is called before the ext or assist files are
                            // queued.
                            AssistLogCache.getInstance().flush();
                            manager.addFiles(extFiles);
                        }

                        List<String> assistFiles = LogUtils.findFilesByDay(LogInitializer.getAssistDataDir(), dayStrs);
                        if (assistFiles != null && assistFiles.size() > 0) {
                            AssistLogCache.getInstance().flush();
                            manager.addFiles(assistFiles);
                        }
                        // The flag is overwritten on every element, so the last element's
                        // "network" value applies to the whole upload.
                        manager.networkOnly = onlyNet; // 网络条件标记
                    }
                    TLog.logi("TLog.TLogCommandPareser", "There is ", Integer.toString(manager.getFileCount()),
                            " files match condition to upload!");
                    // The count covers files queued from all elements; zero gives status "3" and
                    // no upload starts.
                    if (manager.getFileCount() == 0) {
                        //没有符合条件的日志
                        CommandSender.sendCommand(2, "there are not files matching the condition",
                                "3",
                                extraParams, false, null);
                        TLog.logi("TLog.TLogCommandPareser", "There is not log files to upload");
                    } else {
                        JSONObject content = new JSONObject();
                        content.put("content", "There are " + manager.getFileCount() + " files to upload!");
                        // The file count is reported before startUpload is called.
                        CommandSender.sendCommand(65534, "", "0", extraParams, true, content);
                        manager.startUpload();
                        AppMonitor.Counter.commit("tlog_monitor_module", "tlog_command_execute", "commandID : 1", 1);
                    }
                }
            }
        }

    }

    /**
     * Runs a merged command: data.commands holds sub-commands and data.orderBy a comma-separated
     * list of their serial numbers. When the two counts match, sub-commands are posted in orderBy
     * order, each taking the first element whose serialNumber equals that entry; for example
     * orderBy "7,5" posts the command with serialNumber 7, then the one with 5. With no orderBy,
     * they are posted in array order. A null result or any exception leads to the status-"2" reply
     * at the end.
     */
    private static void handleExecuteCommand(JSONObject result, Map<String, String> extraParams) {
        try {
            if (result != null) {
                //合并指令
                String serialNumberSquence = null;
                JSONArray commandsArr = null;
                JSONObject params = result.getJSONObject("data");
                serialNumberSquence = params.getString("orderBy");
                commandsArr = params.getJSONArray("commands");
                String[] serialNumberArray = null;
                if (!TextUtils.isEmpty(serialNumberSquence)) {
                    serialNumberArray = serialNumberSquence.split(",");
                }

                if (commandsArr != null && commandsArr.size() > 0 && serialNumberArray != null && serialNumberArray.length > 0 &&
                        commandsArr.size() == serialNumberArray.length) {
                    for (int i = 0; i < serialNumberArray.length; i++) {
                        String serialNumber = serialNumberArray[i];
                        for (int j = 0; j < commandsArr.size(); j++) {
                            JSONObject commandItem = commandsArr.getJSONObject(j);
                            // getString returns a numeric serialNumber in its string form, so it
                            // compares equal to the split text.
                            if (serialNumber.equals(commandItem.getString("serialNumber"))) {
                                // postCommand only queues the sub-command; it runs on the same
                                // thread after this handler returns, without a user id and with
                                // the outer command's service id.
                                postCommand(commandItem.toString(),null, extraParams.get("serviceId"));
                                break;
                            }
                        }
                    }

                } else if (serialNumberArray == null || serialNumberArray.length == 0) {
                    if (commandsArr != null) {
                        for (int i = 0; i < commandsArr.size(); i++) {
                            Object commandOb = commandsArr.get(i);
                            // In array order the service id is fixed to "mtop" rather than taken
                            // from extraParams.
                            postCommand(commandOb.toString(), null, "mtop");
                        }
                    }
                }
                // Success here means the sub-commands were queued, not that they have run.
                JSONObject resultData = new JSONObject();
                resultData.put("content", "命令解释执行成功");
                CommandSender.sendCommand(65534, "", "0", extraParams, true, resultData);
                AppMonitor.Counter.commit("tlog_monitor_module", "tlog_command_execute", "commandID : 65533", 1);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //执行错误
        CommandSender.sendCommand(65534, "", "2", extraParams, false, null);

    }

    /**
     * Stores a file-name prefix and a timestamp into the LogFileParams singleton along with the
     * current start time and a four-character process id. A missing data block or timestamp, whose
     * Long is unboxed, throws into the catch and yields the status-"2" reply.
     */
    private static void handleSetPrefixCommand(JSONObject result, Map<String, String> extraParams) {
        try {
            JSONObject strategy = result.getJSONObject("data");
            String bizFileName = strategy.getString("prefix");
            long time = strategy.getLong("timestamp");
            strategy.getString("traceModules");
            LogFileParams fileParams = LogFileParams.Holder.getInstance();
            fileParams.timestamp = time;
            fileParams.startTime = System.currentTimeMillis();
            fileParams.prefix = bizFileName;
            fileParams.processId = Integer.toString(Process.myPid());
            // The process id is forced to exactly four characters: 12345 keeps its last four,
            // "2345", while 87 is left-padded to "0087".
            if (fileParams.processId.length() > 4) {
                fileParams.processId = fileParams.processId.substring(fileParams.processId.length() - 4);
            } else if (fileParams.processId.length() < 4) {
                while (4 > fileParams.processId.length()) {
                    fileParams.processId = "0" + fileParams.processId;
                }
            }
            CommandSender.sendCommand(10, "", "0", extraParams, true, null);
            AppMonitor.Counter.commit("tlog_monitor_module", "tlog_command_execute", "commandID : 9", 1);
            return;
        } catch (Exception e) {

        }

        //执行错误
        CommandSender.sendCommand(10, "", "2", extraParams, false, null);
    }

    /**
     * Configures the UploadConfig singleton for realtime upload when data.model is "realtime". Any
     * other or missing model resets the config and returns without a reply. Exceptions from
     * missing fields lead to the status-"2" reply at the end.
     */
    private static void handleRealtimeCommand(JSONObject result, Map<String, String> extraParams) {
        try {
            //实时上传
            JSONObject paramsData = result.getJSONObject("data");
            UploadConfig config = UploadConfig.getInstance();
            config.params = extraParams;
            String type = paramsData.getString("model");
            if (type != null && type.equals("realtime")) {
                JSONObject strategy = paramsData.getJSONObject("strategy");
                if (strategy != null && strategy.size() > 0) {
                    // Each limit defaults to -1 when absent, so all three keys are always present
                    // and the containsKey checks below always pass.
                    Map<String, Integer> limitMap = new HashMap<String, Integer>(strategy.size());
                    limitMap.put("interval", strategy.getInteger("interval") != null ? strategy.getInteger("interval") : -1);

                    limitMap.put("logNum", strategy.getInteger("logNum") != null ? strategy.getInteger("logNum") : -1);

                    limitMap.put("logSize", strategy.getInteger("logSize") != null ? strategy.getInteger("logSize") : -1);

                    JSONArray networksArr = strategy.getJSONArray("network");
                    String[] networks = null;
                    if (networksArr != null) {
                        networks = new String[networksArr.size()];
                        for (int k = 0; k < networksArr.size(); k++) {
                            networks[k] = TypeUtils.castToString(networksArr.get(k));
                        }
                    }
                    // retryTimes and duration are unboxed, so either one missing throws into the
                    // catch; the retryTimes value is stored as config.threadCount.
                    int threadCount = strategy.getInteger("retryTimes");
                    long time = strategy.getLong("duration");
                    // Duration is in seconds and capped at one hour: 600 gives 600,000 ms and 7200
                    // gives 3,600,000 ms; a non-positive value leaves startTime as it was.
                    if (time > 0) {
                        if (time <= 60 * 60) {
                            config.startTime = time * 1000;
                        } else {
                            config.startTime = 60 * 60 * 1000; //超过1小时
                        }
                    }
                    //组装属性
                    config.allowedNetworks = networks;
                    config.limits = limitMap;
                    if (limitMap.containsKey("interval")) {
                        // The interval in seconds must lie in 10..120, or it becomes 30, and it is
                        // then converted to milliseconds: 45 gives 45,000 and an absent value (-1)
                        // gives 30,000.
                        config.maxFileCount = config.limits.get("interval").intValue(); //基础间隔时间
                        if (config.maxFileCount > 120 || config.maxFileCount < 10) {
                            config.maxFileCount = 30;
                        }
                    }
                    config.maxFileCount = config.maxFileCount * 1000;
                    if (limitMap.containsKey("logNum")) {
                        // logNum must lie in 1..100, or it becomes 30.
                        config.maxRetries = config.limits.get("logNum").intValue();
                        if (config.maxRetries > 100 || config.maxRetries <= 0) {
                            config.maxRetries = 30;
                        }
                    }
                    if (limitMap.containsKey("logSize")) {
                        // logSize must lie in 100..200, or it becomes 200, and it is then
                        // multiplied by 1024: 150 gives 153,600 and an absent value gives 204,800.
                        config.maxRecords = config.limits.get("logSize").intValue();
                        if (config.maxRecords > 200 || config.maxRecords < 100) {
                            config.maxRecords = 200;
                        }
                    }
                    config.maxRecords = config.maxRecords * 1024;
                    config.threadCount = threadCount;
                    config.enabled = false;
                    // The expiry is measured from now using startTime, which may still hold a
                    // previous value if duration was non-positive.
                    config.expireTime = System.currentTimeMillis() + config.startTime;//开启到截止时间
                    config.lastUploadTime = System.currentTimeMillis();
                }

                //数据解析成功
                CommandSender.sendCommand(12, "", "0", extraParams, true, null);
                AppMonitor.Counter.commit("tlog_monitor_module", "tlog_command_execute", "commandID : 11", 1);
                return;
            } else {
                //非实时模式，重置配置
                config.reset();
                return;
            }

        } catch (Exception e) {

        }
        //执行错误
        CommandSender.sendCommand(12, "", "2", extraParams, false, null);
    }

}
