package com.taobao.tao.log;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.taobao.tao.log.file.LogFileParams;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File format, file names and helpers of the diagnostic log. A .tlog file is the 5-byte header
 * "MOTU" + 4, then blocks of a 4-byte big-endian length and that many encrypted bytes. Log files
 * are named <base>_<yyyyMMdd>_<n>.tlog in LogInitializer.getLogDir(); base is the process name
 * (":" -> "_"), or the prefix and process id that command 9 set.
 */
public final class LogUtils {
    /** The date form of file names and of the "day" values of command 1. */
    private static final String DATE_FORMAT = "yyyyMMdd";
    private static final Pattern NAME = Pattern.compile("^(.*)_(\\d{8})_(\\d+)\\.tlog$");
    private static final Pattern DATE_IN_NAME = Pattern.compile("_(\\d{8})(_|\\.)");
    private static String processName;

    private LogUtils() {
    }

    /** The approximate size in bytes a record takes in the cache. */
    public static int computeFlags(LogRecord record) {
        int size = 64;
        if (record.remark != null) {
            size += record.remark.length();
        }
        if (record.args != null) {
            for (Object arg : record.args) {
                size += String.valueOf(arg).length() + 1;
            }
        }
        return size;
    }

    public static byte[] getFileHeader() {
        byte[] m = TLogConstants.magic;
        return new byte[] {m[0], m[1], m[2], m[3], 4};
    }

    public static byte[] getLengthHeader(int length) {
        return new byte[] {(byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length};
    }

    /** The size at which a log file is closed and the next one started. */
    public static long getMaxFileBytes(Context context) {
        return 2L * 1024 * 1024;
    }

    /** The path of a new log file: the given name, or <base>_<today>_0.tlog. */
    public static String buildLogFilePath(Context context, String fileName) {
        if (fileName == null) {
            LogFileParams params = LogFileParams.Holder.getInstance();
            String base = !TextUtils.isEmpty(params.prefix)
                    ? params.prefix + "_" + params.processId
                    : getProcessName(context).replace(':', '_');
            fileName = base + "_" + getDateString() + "_0.tlog";
        }
        return getFilePath(context, fileName);
    }

    public static String getFilePath(Context context, String fileName) {
        String dir = LogInitializer.getLogDir();
        if (dir == null || TextUtils.isEmpty(fileName)) {
            return null;
        }
        return dir + File.separator + fileName;
    }

    /** <base>_<date>_<n>.tlog -> <base>_<today>_<n+1>.tlog (or _0 on a new day). */
    public static String getNextFileName(String fileName) {
        String today = getDateString();
        String[] info = parseLogFileName(fileName);
        if (info == null) {
            String base = fileName.endsWith(".tlog") ? fileName.substring(0, fileName.length() - 5) : fileName;
            return base + "_" + today + "_0.tlog";
        }
        int index = today.equals(info[1]) ? Integer.parseInt(info[2]) + 1 : 0;
        return info[0] + "_" + today + "_" + index + ".tlog";
    }

    /** Keeps the name of the file being written, per process. */
    public static void recordFileName(String fileName) {
        Context context = LogInitializer.getContext();
        if (context != null && fileName != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("tlog_file_name" + getSuffix(context), fileName).apply();
        }
    }

    /** {base, date, index} of a log file name, or null when it is not one. */
    public static String[] parseLogFileName(String fileName) {
        Matcher m = fileName == null ? null : NAME.matcher(fileName);
        if (m == null || !m.matches()) {
            return null;
        }
        return new String[] {m.group(1), m.group(2), m.group(3)};
    }

    public static void updateLogFileInfo(String[] info) {
        if (info != null) {
            recordFileName(info[0] + "_" + info[1] + "_" + info[2] + ".tlog");
        }
    }

    public static String getDateString() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    /** The next midnight, in ms. */
    public static long getNextRotateTime() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    /** Keeps the newest `keep` files of dir whose names start with prefix, deletes the rest. */
    public static void rotateFiles(String dir, String prefix, int keep) {
        File[] files = listFiles(dir, prefix);
        if (files.length <= keep) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (int i = keep; i < files.length; i++) {
            files[i].delete();
        }
    }

    /** Log files of prefix whose name carries one of the days, or a date within nearlyDays. */
    public static List<String> findLogFiles(String prefix, int nearlyDays, String[] days) {
        List<String> result = new ArrayList<String>();
        for (File f : listFiles(LogInitializer.getLogDir(), prefix)) {
            Matcher m = DATE_IN_NAME.matcher(f.getName());
            if (f.getName().endsWith(".tlog") && m.find() && dayMatches(m.group(1), nearlyDays, days)) {
                result.add(f.getAbsolutePath());
            }
        }
        return result;
    }

    /** Log files of prefix without a date in the name, matched by their modification day. */
    public static List<String> findLogFilesByDate(String prefix, int nearlyDays, String[] days) {
        List<String> result = new ArrayList<String>();
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        for (File f : listFiles(LogInitializer.getLogDir(), prefix)) {
            if (f.getName().endsWith(".tlog") && !DATE_IN_NAME.matcher(f.getName()).find()
                    && dayMatches(format.format(new Date(f.lastModified())), nearlyDays, days)) {
                result.add(f.getAbsolutePath());
            }
        }
        return result;
    }

    /** Files of dir whose name contains one of the days. */
    public static List<String> findFilesByDay(String dir, String[] days) {
        List<String> result = new ArrayList<String>();
        if (days == null) {
            return result;
        }
        for (File f : listFiles(dir, "")) {
            for (String day : days) {
                if (!TextUtils.isEmpty(day) && f.getName().contains(day.trim())) {
                    result.add(f.getAbsolutePath());
                    break;
                }
            }
        }
        return result;
    }

    private static boolean dayMatches(String day, int nearlyDays, String[] days) {
        if (days != null) {
            for (String d : days) {
                if (day.equals(d.trim())) {
                    return true;
                }
            }
        }
        if (nearlyDays > 0) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, 1 - nearlyDays);
            return day.compareTo(new SimpleDateFormat(DATE_FORMAT, Locale.US).format(c.getTime())) >= 0;
        }
        return false;
    }

    private static File[] listFiles(String dir, String prefix) {
        File[] files = dir == null ? null : new File(dir).listFiles();
        List<File> result = new ArrayList<File>();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().startsWith(prefix == null ? "" : prefix)) {
                    result.add(f);
                }
            }
        }
        return result.toArray(new File[0]);
    }

    /** "WIFI", "2G", "3G", "4G", or null without a connection. */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return null;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        switch (info.getSubtype()) {
            case 13:
                return "4G";
            case 1: case 2: case 4: case 7: case 11:
                return "2G";
            default:
                return "3G";
        }
    }

    /** The process suffix of per-process preference keys: "" in the main process, "_x" in ":x". */
    public static String getSuffix(Context context) {
        String name = getProcessName(context);
        int colon = name.indexOf(':');
        return colon < 0 ? "" : "_" + name.substring(colon + 1);
    }

    private static String getProcessName(Context context) {
        if (processName == null) {
            String name = context.getPackageName();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo p : processes) {
                    if (p.pid == Process.myPid() && p.processName != null) {
                        name = p.processName;
                    }
                }
            }
            processName = name;
        }
        return processName;
    }

    public static String getVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /** "tag:LEVEL,tag2:LEVEL" -> per-tag levels. */
    public static Map<String, LogLevel> parseModules(String modules) {
        Map<String, LogLevel> result = new HashMap<String, LogLevel>();
        if (modules != null) {
            for (String item : modules.split(",")) {
                String[] pair = item.split(":");
                LogLevel level = pair.length == 2 ? toLogLevel(pair[1]) : null;
                if (level != null && pair[0].trim().length() > 0) {
                    result.put(pair[0].trim(), level);
                }
            }
        }
        return result;
    }

    static LogLevel toLogLevel(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim().toUpperCase(Locale.US);
        if (n.length() == 0) {
            return null;
        }
        for (LogLevel level : LogLevel.values()) {
            if (n.charAt(0) == level.label.charAt(0)) {
                return level;
            }
        }
        return null;
    }

    /** The controller's encryption (null without a controller). */
    public static byte[] encrypt(byte[] data) {
        LogController controller = LogInitializer.getCallback();
        return controller == null ? null : controller.encrypt(data);
    }
}
