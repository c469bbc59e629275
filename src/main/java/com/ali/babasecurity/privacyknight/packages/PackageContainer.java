/*
 * Keeps one process-wide, sorted list of launchable apps and pushes it, and later single-item
 * changes, to registered PackageListener objects. Every change to the list runs in handleMessage
 * through MSG_ codes that callers queue with sendHelperMessage on one lazily created
 * HandlerThread, so rebuilds and edits never overlap. retrievePackages rebuilds the whole list,
 * and createPackageInfo builds each PackageEntry from PackageManager, the lock checker,
 * recommendation stats and the locked-app table. PackageComparator sets the order. Listener
 * callbacks run either on a Handler the listener registered or directly on the helper thread, and
 * label and icon lookups are answered from packageCache and an LRU icon cache.
 */
package com.ali.babasecurity.privacyknight.packages;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.LruCache;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.applock.core.lock.AppLockChecker;
import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.LockedAppTable;
import com.ali.babasecurity.privacyknight.util.PasscodeState;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.util.DeviceUtils;
import com.ali.babasecurity.util.TextKeyUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Built once through getInstance. handleMessage is the Handler.Callback entry point for all list
 * edits.
 */
public final class PackageContainer implements Handler.Callback {
    private static final String TAG = "PackageContainer";
    /**
     * Read from the locked-app table for each app when a passcode is set. protect_times goes into
     * PackageEntry.flags and intruder_times into PackageEntry.state, and the comparator sorts
     * locked apps by both.
     */
    private static final String[] queryColumns = {"protect_times", "intruder_times"};
    /**
     * 应用列表缓存
     */
    private final SparseArray<PackageEntry> packageCache;
    /**
     * 应用排序统计
     */
    public PackageFilter packageFilter;
    /**
     * Handler消息标识:加载应用列表
     */
    private static final int MSG_PACKAGE_LOADED = 10;
    /**
     * Handler消息标识:添加监听器
     */
    private static final int MSG_ADD_PACKAGE_LISTENER = 11;
    /**
     * Handler消息标识:添加一条应用记录
     */
    private static final int MSG_INSERT_PACKAGE = 12;
    /**
     * Handler消息标识:删除一条应用记录
     */
    private static final int MSG_REMOVE_PACKAGE = 13;
    /**
     * Handler消息标识:替换一条应用记录
     */
    private static final int MSG_REPLACE_PACKAGE = 14;
    /**
     * Handler消息标识:更新一条应用记录
     */
    private static final int MSG_UPDATE_PACKAGE = 15;
    /**
     * Handler消息标识:重新排序应用列表并通知
     */
    private static final int MSG_RELOAD_PACKAGE = 17;
    /**
     * Handler消息标识:刷新推荐统计并重新排序
     */
    private static final int MSG_IMPORT_RECOMMENDED = 16;
    /**
     * 是否启用智能推荐，未设置密码时启用
     */
    private volatile boolean recommendEnabled = false;
    /**
     * 应用列表
     */
    private ArrayList<PackageEntry> packages;
    /**
     * Stays null until getHelperHandler runs on the first addPackageListener. Until then
     * sendHelperMessage returns false and drops its message.
     */
    private Handler helperHandler;
    //监听器相关字段
    private ArrayList<PackageListener> listeners;
    /**
     * Keys are listener.hashCode() values, not the listeners themselves. The Handler is held
     * weakly, so a handler that has been collected makes callbacks run directly on the helper
     * thread.
     */
    private SparseArray<WeakReference<Handler>> listenerHandlers;
    /**
     * 用于加载完整应用列表的线程池
     */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * recommendEnabled is fixed here from the passcode state at construction. Later passcode
     * changes do not update it.
     */
    private PackageContainer() {
        packages = new ArrayList<PackageEntry>();
        packageCache = new SparseArray<PackageEntry>();
        packageFilter = new PackageFilter();
        recommendEnabled = !PasscodeState.isPasscodeSet();
    }

    /**
     * Returns the instance from ContainerHolder, which the JVM creates on the first call only.
     */
    public static PackageContainer getInstance() {
        return ContainerHolder.instance;
    }

    /**
     * Runs on the helper HandlerThread, so the branches never interleave with each other. In every
     * branch except IMPORT_RECOMMENDED, an empty list is first filled by a full retrievePackages,
     * which makes the per-item notifications apply only once a list exists. Returns false for
     * unknown codes so that other handling can take place.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final boolean handleMessage(final Message msg) {
        LogUtil.debug(TAG, "handleMessage:" + msg);
        // Local alias to the shared list. The same object is mutated in place, so listeners that
        // keep the reference see the edits.
        final ArrayList<PackageEntry> packages = this.packages;
        switch (msg.what) {
            // Full rebuild followed by a whole-list callback to every listener.
            case MSG_PACKAGE_LOADED: {
                retrievePackages(packages);
                notifyListeners(packages);
                return true;
            }
            case MSG_ADD_PACKAGE_LISTENER: {
                // The first listener usually arrives before any load, so this is where the initial
                // list gets built.
                if (packages.size() == 0) {
                    retrievePackages(packages);
                }
                PackageListener listener = null;
                // The message carries a WeakReference, so a listener that has already been
                // collected yields null here.
                if (msg.obj instanceof WeakReference) {
                    Object obj = ((WeakReference) msg.obj).get();
                    if (obj instanceof PackageListener) {
                        listener = (PackageListener) obj;
                    }
                }
                // When the weak reference was cleared, every remaining listener gets the full list
                // rather than nobody.
                if (listener == null) {
                    notifyListeners(packages);
                } else {
                    notifyListener(packages, listener);
                }
                return true;
            }
            case MSG_INSERT_PACKAGE: {
                // With an empty list, the full load already contains the new app, so only a
                // whole-list notify follows.
                if (packages.size() == 0) {
                    retrievePackages(packages);
                } else {
                    if (msg.obj instanceof String) {
                        // insertAt is -1 when PackageManager cannot find the app, and that case
                        // falls through to a whole-list notify.
                        int insertAt = insertPackage((String) msg.obj, packages);
                        if (insertAt != -1) {
                            notifySingleChanged(packages.get(insertAt), insertAt, 2);
                            return true;
                        }
                    }
                }
                notifyListeners(packages);
                return true;
            }
            case MSG_REMOVE_PACKAGE: {
                if (msg.obj instanceof String) {
                    // Both caches are evicted even when the list is empty or the package is not in
                    // it, so later label and icon lookups cannot return data for the removed app.
                    synchronized (packageCache) {
                        packageCache.remove(((String) msg.obj).hashCode());
                    }
                    synchronized (this) {
                        if (iconCache != null) {
                            iconCache.remove((String) msg.obj);
                        }
                    }
                }
                if (packages.size() == 0) {
                    retrievePackages(packages);
                } else {
                    if (msg.obj instanceof String) {
                        // A package that is not in the list, for example one filtered out, falls
                        // through to the whole-list notify below.
                        int removeAt = indexOfPackage(packages, (String) msg.obj);
                        if (removeAt != -1) {
                            PackageEntry removed = packages.remove(removeAt);
                            notifySingleChanged(removed, removeAt, 1);
                            return true;
                        }
                    }
                }
                notifyListeners(packages);
                return true;
            }
            case MSG_REPLACE_PACKAGE: {
                if (packages.size() == 0) {
                    retrievePackages(packages);
                } else {
                    if (msg.obj instanceof String) {
                        // replacePackage returns -1 when the app cannot be resolved or is not in
                        // the list. The list is then rebuilt from scratch and sent whole.
                        int replaceAt = replacePackage((String) msg.obj, packages);
                        if (replaceAt != -1) {
                            notifySingleChanged(packages.get(replaceAt), replaceAt, 0);
                            return true;
                        } else {
                            retrievePackages(packages);
                        }
                    }
                }
                notifyListeners(packages);
                return true;
            }
            case MSG_UPDATE_PACKAGE: {
                if (packages.size() == 0) {
                    retrievePackages(packages);
                } else {
                    if (msg.obj instanceof String) {
                        // Handled the same way as MSG_REPLACE_PACKAGE. updatePackage lets other
                        // code force one entry to be rebuilt, for example after its lock state
                        // changes.
                        int updateAt = replacePackage((String) msg.obj, packages);
                        if (updateAt != -1) {
                            notifySingleChanged(packages.get(updateAt), updateAt, 0);
                            return true;
                        } else {
                            retrievePackages(packages);
                        }
                    }
                }
                notifyListeners(packages);
                return true;
            }
            // Reloads the recommendation stats and re-sorts without notifying anyone.
            // addPackageListener queues it ahead of MSG_ADD_PACKAGE_LISTENER, so the load and
            // notify triggered by that message see the fresh stats.
            case MSG_IMPORT_RECOMMENDED: {
                packageFilter.reload();
                TreeSet<PackageEntry> snapshot = new TreeSet(new PackageComparator(packageFilter));
                snapshot.addAll(packages);
                packages.clear();
                packages.addAll(snapshot);
                return true;
            }
            // Re-sorts with a fresh comparator, so lock, intruder and recommendation changes
            // already stored in the entries take effect, and then sends the whole list.
            case MSG_RELOAD_PACKAGE: {
                TreeSet<PackageEntry> snapshot = new TreeSet(new PackageComparator(packageFilter));
                snapshot.addAll(packages);
                packages.clear();
                packages.addAll(snapshot);
                notifyListeners(packages);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a fresh entry and caches it by hashCode. It rebuilds the sorted list with the new
     * entry and returns its index. An entry that compares equal to an existing one, such as an
     * already listed package with unchanged data, is not added by the TreeSet, and the index of
     * the existing entry is returned.
     */
    private int insertPackage(String packageName, ArrayList<PackageEntry> packages) {
        final Context context = PrivacyShieldApplication.getInstance();
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignore) {
            LogUtil.debug(TAG, ignore.toString());
        }
        if (appInfo == null) {
            return -1;
        }
        Resources labels = context.getResources();
        final PackageEntry info = createPackageInfo(pm, AppLockManager.getInstance().lockChecker, appInfo);

        synchronized (packageCache) {
            packageCache.put(info.packageName.hashCode(), info);
        }

        // The sort order depends on lock state, counters and labels, so the list is rebuilt
        // through a TreeSet instead of being inserted into by binary search.
        TreeSet<PackageEntry> snapshot = new TreeSet<PackageEntry>(new PackageComparator(packageFilter));
        snapshot.addAll(packages);
        snapshot.add(info);
        packages.clear();
        packages.addAll(snapshot);
        int insertAt = indexOfPackage(packages, packageName);
        LogUtil.info(TAG, "insertPackage");
        return insertAt;
    }

    /**
     * Linear scan by exact package name, from the end. Returns the last match or -1.
     */
    private static int indexOfPackage(ArrayList<PackageEntry> packages, String packageName) {
        for (int i = packages.size() - 1; i >= 0; i--) {
            if (packages.get(i).packageName.equals(packageName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds the entry for an existing package in place, at its current index, without
     * re-sorting. The one onItemChanged position therefore stays valid. Returns -1 if the app is
     * gone or is not in the list, and the caller then does a full reload.
     */
    private int replacePackage(String packageName, ArrayList<PackageEntry> packages) {
        final Context context = PrivacyShieldApplication.getInstance();
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignore) {
            LogUtil.debug(TAG, ignore.toString());
        }
        if (appInfo == null) {
            return -1;
        }
        Resources labels = context.getResources();
        final PackageEntry info = createPackageInfo(pm, AppLockManager.getInstance().lockChecker, appInfo);

        synchronized (packageCache) {
            packageCache.put(info.packageName.hashCode(), info);
        }

        int replacedAt = indexOfPackage(packages, packageName);
        if (replacedAt != -1) {
            // The hidden flag is carried over from the old entry so that a rebuild does not reset
            // it.
            info.hidden = packages.get(replacedAt).hidden;
            packages.set(replacedAt, info);
        }
        return replacedAt;
    }

    /**
     * @return an empty list if the query fails
     */
    private static final List<ResolveInfo> queryLauncherActivities(PackageManager pm) {
        List<ResolveInfo> packages = new ArrayList<ResolveInfo>();
        // ACTION_MAIN with CATEGORY_LAUNCHER returns one ResolveInfo per launcher activity, so an
        // app with two launcher icons appears twice here.
        final Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        try {
            packages = pm.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
        } catch (Exception e) {
            LogUtil.error(TAG, e.toString());
        } finally {
            // Returning from finally swallows any failure, and the caller then sees the initial
            // empty list.
            return packages;
        }
    }

    /**
     * Replaces the contents of packages with a freshly sorted entry for each unfiltered launcher
     * app. Duplicate activities of one app build equal entries that the TreeSet collapses into
     * one. When the query comes back empty it returns early and leaves the list untouched, so a
     * list that was empty stays empty and the next message retries the load.
     */
    private void retrievePackages(ArrayList<PackageEntry> packages) {
        long start = System.currentTimeMillis();
        final Context context = PrivacyShieldApplication.getInstance();
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolves = queryLauncherActivities(pm);

        if (resolves.size() == 0) {
            return;
        }
        // One-time install statistics, guarded by a preference flag that is cleared and committed
        // after the event is sent. getLabelAndIcon returns null for any package that is not
        // installed, and that serves as a presence test for a fixed set of other apps. The lookups
        // also seed packageCache with those apps.
        if (PrefsUtils.getBoolean("install_app_total_count", true)) {
            Pair<String, Drawable> ucintl = ContainerHolder.instance.getLabelAndIcon("com.UCMobile.intl");
            Pair<String, Drawable> uc = ContainerHolder.instance.getLabelAndIcon("com.uc.browser.en");
            Pair<String, Drawable> uchd = ContainerHolder.instance.getLabelAndIcon("com.uc.browser.hd");
            Pair<String, Drawable> ucmini = ContainerHolder.instance.getLabelAndIcon("com.UCMobile");

            Pair<String, Drawable> gp = ContainerHolder.instance.getLabelAndIcon("com.android.vending");

            Pair<String, Drawable> shareit = ContainerHolder.instance.getLabelAndIcon("com.lenovo.anyshare.gps");

            Pair<String, Drawable> baidu = ContainerHolder.instance.getLabelAndIcon("com.baidu.dusecurity.hydrogen");
            Pair<String, Drawable> baidu_duapps = ContainerHolder.instance.getLabelAndIcon("com.duapps.antivirus");

            Pair<String, Drawable> liebao = ContainerHolder.instance.getLabelAndIcon("com.cleanmaster.mguard");
            Pair<String, Drawable> liebao_security = ContainerHolder.instance.getLabelAndIcon("com.cleanmaster.security");
            Pair<String, Drawable> liebao_cmslock = ContainerHolder.instance.getLabelAndIcon("cms.lock");
            Pair<String, Drawable> liebao_cmcmlocker = ContainerHolder.instance.getLabelAndIcon("com.cmcm.locker");

            Pair<String, Drawable> qihooantivirus = ContainerHolder.instance.getLabelAndIcon("com.qihoo.security");
            Pair<String, Drawable> qihooantivirus_lite = ContainerHolder.instance.getLabelAndIcon("com.qihoo.security.lite");
            Map<String, String> stat = new HashMap<String, String>(7);
            // app_total_count is the number of launcher activities, not distinct apps.
            stat.put("app_total_count", String.valueOf(resolves.size()));
            stat.put("has_uc", String.valueOf(ucintl != null || uc != null || uchd != null || ucmini != null));
            stat.put("has_baidu", String.valueOf(baidu != null || baidu_duapps != null));
            stat.put("has_gp", String.valueOf(gp != null));
            stat.put("has_liebao", String.valueOf(liebao != null || liebao_security != null || liebao_cmslock != null || liebao_cmcmlocker != null));
            stat.put("has_qie_zi", String.valueOf(shareit != null));
            stat.put("has_360", String.valueOf(qihooantivirus != null || qihooantivirus_lite != null));
            StatisticsFacade.trackEvent("install_app_total_count", stat);
            PrefsUtils.putBoolean("install_app_total_count", false);
            PrefsUtils.commitPending();
        }
        long end1 = System.currentTimeMillis() - start;
        // packages.size() here is still the old list size, because the rebuild has not happened
        // yet.
        LogUtil.info(TAG, "retrievePackages:" + packages.size() + " [elapsed]: end1:" + end1);

        AppLockChecker checker = AppLockManager.getInstance().lockChecker;
        // More than 70 activities are split among three workers, each filling its own TreeSet so
        // no set is shared between threads. The three sets are merged afterwards, and since all of
        // them use the same ordering the merge also removes duplicates across the workers.
        if (resolves.size() > 70) {
            TreeSet<PackageEntry> snapshot = new TreeSet(new PackageComparator(packageFilter));
            TreeSet<PackageEntry> sub_one = new TreeSet(new PackageComparator(packageFilter));
            TreeSet<PackageEntry> sub_two = new TreeSet(new PackageComparator(packageFilter));
            TreeSet<PackageEntry> sub_three = new TreeSet(new PackageComparator(packageFilter));
            // Each worker counts down once, and await returns only after all three have finished
            // their ranges.
            CountDownLatch latch = new CountDownLatch(3);
            // Index ranges are inclusive and contiguous. For 100 activities: 100/3 = 33 and
            // 2*100/3 = 66, so the ranges are 0..33, 34..66 and 67..99. For 71 activities they are
            // 0..23, 24..47 and 48..70.
            PackageScanWorker w_one = new PackageScanWorker(latch, 0, resolves.size() / 3, sub_one, resolves, checker, context);
            PackageScanWorker w_two = new PackageScanWorker(latch, resolves.size() / 3 + 1, 2 * resolves.size() / 3, sub_two, resolves, checker, context);
            PackageScanWorker w_three = new PackageScanWorker(latch, 2 * resolves.size() / 3 + 1, resolves.size() - 1, sub_three, resolves, checker, context);
            LogUtil.info(TAG, " 1 worker from 0 to " + (resolves.size() / 3) + " 2 worker from " + (resolves.size() / 3 + 1)
                    + " to " + (2 * resolves.size() / 3) + " 3 worker from " + (2 * resolves.size() / 3 + 1) + " to " + (resolves.size() - 1));
            // If EXECUTOR has been shut down, no worker runs and the sub-sets stay empty, so the
            // list below is cleared.
            if (!EXECUTOR.isShutdown()) {
                EXECUTOR.execute(w_one);
                EXECUTOR.execute(w_two);
                EXECUTOR.execute(w_three);
                try {
                    // An interrupt or other exception is ignored and the merge continues with
                    // whatever the workers have produced so far.
                    latch.await();
                } catch (Exception ignore) {
                }
            }
            snapshot.addAll(sub_one);
            snapshot.addAll(sub_two);
            snapshot.addAll(sub_three);
            packages.clear();
            packages.addAll(snapshot);
            int recommendedCount = 0;
            // The recommended count is only computed and tracked while no passcode is set, which
            // matches when recommendEnabled is true at construction.
            if (!PasscodeState.isPasscodeSet()) {
                for (PackageEntry entry : packages) {
                    // Type 3 marks recommended entries, as createPackageInfo chooses it. See the
                    // comment there.
                    if (entry.type == 3) {
                        recommendedCount++;
                    }
                }
                Map<String, String> event = new HashMap<String, String>(1);
                event.put("num", String.valueOf(recommendedCount));
                StatisticsFacade.trackEvent("recommend_app_count", event);
            }
            long end2 = System.currentTimeMillis() - start;
            LogUtil.info(TAG, "retrievePackages:" + packages.size() + " end2:" + end2 + " recommendedCount=" + recommendedCount);
        } else {
            // Sequential path for 70 or fewer activities. It does the same per-app work as
            // PackageScanWorker on the helper thread.
            TreeSet<PackageEntry> snapshot = new TreeSet<PackageEntry>(new PackageComparator(packageFilter));
            Resources labels = context.getResources();
            int recommendedCount = 0;
            for (ResolveInfo resolve : resolves) {
                final String pkgName = resolve.activityInfo.applicationInfo.packageName;
                // Packages that PackageFilter excludes never get an entry and never reach
                // listeners.
                if (!packageFilter.isFiltered(pkgName)) {
                    PackageEntry info = createPackageInfo(pm, checker, resolve.activityInfo.applicationInfo);
                    snapshot.add(info);
                    if (info.type == 3) {
                        recommendedCount++;
                    }
                }
            }
            packages.clear();
            packages.addAll(snapshot);

            if (!PasscodeState.isPasscodeSet()) {
                Map<String, String> event = new HashMap<String, String>(1);
                event.put("num", String.valueOf(recommendedCount));
                StatisticsFacade.trackEvent("recommend_app_count", event);
            }
            long end2 = System.currentTimeMillis() - start;
            LogUtil.info(TAG, "retrievePackages:" + packages.size() + " [elapsed]: end1:" + end1 + " end2:" + end2);
        }
    }

    /**
     * Queues a message for handleMessage. Returns false when no helper thread has been started
     * yet, which means no listener has ever been added, and in that case the request is dropped.
     */
    protected final boolean sendHelperMessage(final int what, final Object obj) {
        Handler helper = this.helperHandler;
        return helper != null && helper.sendMessage(helper.obtainMessage(what, obj));
    }

    public final void updatePackage(String packageName) {
        sendHelperMessage(MSG_UPDATE_PACKAGE, packageName);
    }

    /**
     * Registers a listener once, compared by identity, and returns false for null or for a
     * duplicate. Every new registration queues a message that delivers the full list to this
     * listener, loading it first if needed. The optional Handler picks the thread for its
     * callbacks. All state changes happen under the same lock that snapshotListeners takes.
     */
    public final boolean addPackageListener(final PackageListener listener, final Handler handler) {
        boolean added;
        if (listener == null) {
           return false;
        }
        long start = System.currentTimeMillis();
        synchronized (this) {
            ArrayList<PackageListener> targets = listeners;
            if (targets == null) {
                listeners = targets = new ArrayList<PackageListener>();
            }
            boolean found = false;
            for (PackageListener ml : targets) {
                if (ml == listener) {
                    found = true;
                    break;
                }
            }
            if (found) {
                added = false;
            } else { //addIfAbsent()
                targets.add(listener);
                /*
                *尝试启动后台线程一类操作，因为返回值表示操作是否真正执行了，实际上只要发送了
                * 消息就可以算成功，消息是异步的
                */
                Handler helper = getHelperHandler();
                // Work done only when the list goes from empty to one listener. Because listeners
                // are never unregistered from the receivers, this also happens when a later
                // listener is added after all earlier ones were removed, and registerReceivers
                // then returns without doing anything.
                if (targets.size() == 1) {
                    registerReceivers();
                    if (recommendEnabled) {
                        helper.sendEmptyMessage(MSG_IMPORT_RECOMMENDED);
                    }
                }
                // A Handler without a Looper cannot post, so the listener gets direct calls on the
                // helper thread instead.
                if (handler != null && handler.getLooper() != null) {
                    SparseArray<WeakReference<Handler>> htable = listenerHandlers;
                    if (htable == null) {
                        listenerHandlers = htable = new SparseArray<WeakReference<Handler>>();
                    }
                    htable.put(listener.hashCode(), new WeakReference<Handler>(handler));
                }
                //添加监听器后会调用listener回表现层返回结果
                Message msg = helper.obtainMessage(MSG_ADD_PACKAGE_LISTENER);
                // A weak reference keeps a queued message from holding on to a listener that is
                // about to be discarded.
                msg.obj = new WeakReference<PackageListener>(listener);
                helper.sendMessageDelayed(msg, 0);
                long elapsed = System.currentTimeMillis() - start;
                LogUtil.info(TAG, "addPackageListener success:" + listener
                        + " handler:" + handler + " [elapsed]:" + elapsed);
                added = true;
            }
        }
        return added;
    }

    /**
     * Removes the listener and its handler mapping. Returns true whenever the listener list
     * exists, whether or not the listener was in it, and false only for null or before any
     * registration. Already queued callbacks are not cancelled, although notifyListener checks
     * whether the listener is still registered.
     */
    public final boolean removePackageListener(PackageListener listener) {
        boolean removed;
        if (listener == null) {
            return false;
        }
        long start = System.currentTimeMillis();
        synchronized (this) {
            if (listeners == null) {
                return false;
            }
            boolean found = false;
            for (PackageListener ml : listeners) {
                if (ml == listener) {
                    found = true;
                    break;
                }
            }
            if (found) {
                listeners.remove(listener);
                if (listenerHandlers != null) {
                    listenerHandlers.remove(listener.hashCode());
                }
            }
            removed = true;
        }
        long elapsed = System.currentTimeMillis() - start;
        LogUtil.info(TAG, "removePackageListener success:" + listener
                + " [elapsed]:" + elapsed);
        return removed;
    }

    /**
     * Returns the cached label when the package has an entry in packageCache. Otherwise it asks
     * PackageManager and does not cache the result. Returns "" for an empty name or an unknown
     * package, never null.
     */
    public final String getAppLabel(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return "";
        }
        PackageEntry info = null;
        synchronized (packageCache) {
            // packageCache is keyed by the name's hashCode, not the name, and is guarded by its
            // own monitor rather than this.
            info = packageCache.get(packageName.hashCode());
        }
        if (info != null) {
            return info.label;
        }
        PackageManager pm = PrivacyShieldApplication.getInstance().getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo  = pm.getApplicationInfo(packageName, 0);
        } catch (Exception e) {
            LogUtil.warn(TAG, e.toString());
        }
        if (appInfo == null) {
            return "";
        }
        CharSequence loaded = appInfo.loadLabel(pm);
        String label = loaded != null ? loaded.toString() : "";
        return label;
    }


    /**
     * Returns the label and icon, or null for an empty name or an app that is not installed. On a
     * miss it builds a full PackageEntry, including the locked-table query when a passcode is set,
     * and stores it in packageCache for later lookups.
     */
    public final Pair<String, Drawable> getLabelAndIcon(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        PackageEntry info = null;
        synchronized (packageCache) {
            info = packageCache.get(packageName.hashCode());
        }
        if (info != null) {
            return Pair.create(info.label, loadIcon(packageName));
        }
        final Context context = PrivacyShieldApplication.getInstance();
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(packageName, 0);
        } catch (Exception e) {
            LogUtil.warn(TAG, e.toString());
        }
        if (appInfo == null) {
            return null;
        }
        Resources labels = context.getResources();
        info = createPackageInfo(pm, AppLockManager.getInstance().lockChecker, appInfo);

        synchronized (packageCache) {
            packageCache.put(packageName.hashCode(), info);
        }
        return Pair.create(info.label, loadIcon(packageName));
    }

    /**
     * Returns the cached icon if there is one, or else loads it from PackageManager and caches it
     * if it is not null. Any lookup failure is logged and gives null.
     */
    private Drawable loadIcon(String packageName) {
        Drawable result = getCachedIcon(packageName);
        if (result == null) {
            try {
                PackageManager pm = PrivacyShieldApplication.getInstance().getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                if (appInfo == null) {
                    result = null;
                } else {
                    result = appInfo.loadIcon(pm);
                    if (result != null) {
                        cacheIcon(appInfo.packageName, result);
                    }
                }
            } catch (Exception e) {
                LogUtil.warn(TAG, e.toString());
            }
        }
        return result;
    }

    /**
     * Same lookup as loadIcon, but only getApplicationInfo is inside the try, so an exception from
     * loadIcon reaches the caller. cacheIcon ignores a null icon.
     */
    public final Drawable getIcon(String packageName) {
        Drawable result = getCachedIcon(packageName);
        if (result == null) {
            ApplicationInfo appInfo = null;
            PackageManager pm = null;
            try {
                pm = PrivacyShieldApplication.getInstance().getPackageManager();
                appInfo = pm.getApplicationInfo(packageName, 0);
            } catch (Exception e) {
                LogUtil.warn(TAG, e.toString());
            }
            if (appInfo == null) {
                result = null;
            } else {
                result = appInfo.loadIcon(pm);
                cacheIcon(appInfo.packageName, result);
            }
        }
        return result;
    }

    /**
     * Sends the full list to one listener, but only if it is still registered, because it may have
     * been removed while the message was queued. The callback is posted to its Handler when one is
     * still alive and called directly on the helper thread otherwise.
     */
    private void notifyListener(final List<PackageEntry> targets, final PackageListener listener) {
        LogUtil.debug(TAG, "notifyOnChanged listener:" + listener);
        // A copy is taken because a posted callback runs later, while the helper thread may
        // already be changing the live list.
        final List<PackageEntry> snapshot = new ArrayList<PackageEntry>(targets);
        Handler handler = null;
        final boolean recommended = this.recommendEnabled;
        boolean found = false;
        synchronized (this) {
            SparseArray<WeakReference<Handler>> htable = listenerHandlers;
            if (htable != null) {
                WeakReference<Handler> hwr = htable.get(listener.hashCode());
                if (hwr != null) {
                    handler = hwr.get();
                }
            }
            // Reads listeners without a null check. That is only valid because this method is
            // called from MSG_ADD_PACKAGE_LISTENER, after addPackageListener has created the list.
            for (PackageListener ml : listeners) {
                if (ml.equals(listener)) {
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            LogUtil.debug(TAG, "notifyOnChanged listener has removed");
            return;
        }
        if (handler == null) {
            listener.onListLoaded(snapshot);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onListLoaded(snapshot);
            }
        });
    }

    /**
     * Sends the whole list to every registered listener from a consistent snapshot of the
     * registrations. An exception thrown by one listener is logged and does not stop the others.
     */
    private void notifyListeners(final List<PackageEntry> entries) {
        LogUtil.debug(TAG, "notifyOnChanged, list");
        final List<PackageEntry> snapshot = new ArrayList<PackageEntry>(entries);
        Pair<PackageListener[], SparseArray<WeakReference<Handler>>> registrants = snapshotListeners();
        // null means addPackageListener has never run. An empty listener array after removals is
        // not null and simply loops zero times.
        if (registrants == null) {
            // no listener has been registered yet
            return;
        }
        Handler handler = null;
        // With no handler table at all, every listener is called on the helper thread and gets the
        // live list.
        if (registrants.second == null) {//no handler mapping
            for (final PackageListener listener : registrants.first) {
                try {
                    // Direct calls receive the live list, which cannot change before the call
                    // returns because edits happen on this same thread. Posted calls below get the
                    // copy.
                    listener.onListLoaded(entries);
                } catch (Exception e) {
                    LogUtil.warn(TAG, e.toString());
                }
            }
        } else {
            for (final PackageListener listener : registrants.first) {
                WeakReference<Handler> hwr = registrants.second.get(listener.hashCode());
                handler = null;
                if (hwr != null) {
                    handler = hwr.get();
                }
                if (handler == null) {
                    try {
                        listener.onListLoaded(entries);
                    } catch (Exception e) {
                        LogUtil.warn(TAG, e.toString());
                    }
                    continue;
                }
                // The Runnable captures snapshot, so a later edit by the helper thread cannot
                // change what this listener sees.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onListLoaded(snapshot);
                        } catch (Exception e) {
                            LogUtil.warn(TAG, e.toString());
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends one item change to every listener, on its Handler when one is mapped and alive and
     * directly otherwise. what is passed on unchanged to dispatchChange. Unlike notifyListeners,
     * exceptions thrown by a listener are not caught here.
     */
    private void notifySingleChanged(final PackageEntry pkg, final int pos, final int what) {
        LogUtil.debug(TAG, "notifyOnChanged, single, type:" + what);
        Pair<PackageListener[], SparseArray<WeakReference<Handler>>> registrants = snapshotListeners();
        if (registrants == null) {
            // no listener has been registered yet
            return;
        }
        Handler handler = null;
        if (registrants.second == null) {//no handler mapping
            for (PackageListener listener : registrants.first) {
                dispatchChange(listener, pkg, pos, what);
            }
        } else {
            for (final PackageListener listener : registrants.first) {
                WeakReference<Handler> hwr = registrants.second.get(listener.hashCode());
                handler = null;
                if (hwr != null) {
                    handler = hwr.get();
                }
                if (handler == null) {
                    dispatchChange(listener, pkg, pos, what);
                    continue;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                       dispatchChange(listener, pkg, pos, what);
                    }
                });
            }
        }
    }

    // what: 0 changed, 1 removed, 2 added
    private static void dispatchChange(PackageListener target, PackageEntry pkg, int position, int what) {
        // A what value other than 0, 1 or 2 is silently ignored.
        switch (what) {
            case 0:
                target.onItemChanged(pkg, position);
                break;
            case 1:
                target.onItemRemoved(pkg, position);
                break;
            case 2:
                target.onItemAdded(pkg, position);
                break;
        }
    }

    /**
     * Copies the listeners and the handler table under the lock, so that callbacks can then run
     * without holding it and a listener that adds or removes listeners from inside a callback
     * cannot deadlock or corrupt the iteration. Returns null before the first registration. The
     * second element is null when no listener ever supplied a Handler.
     */
    private Pair<PackageListener[], SparseArray<WeakReference<Handler>>> snapshotListeners() {
        PackageListener[] regs = null;
        SparseArray<WeakReference<Handler>> htable = null;
        synchronized (this) {
            // 这里有两个map，listeners、listenerHandlers必须同步，所以把修改放在一个同步块中执行

            ArrayList<PackageListener> targets = listeners;
            if (targets == null) {
                return null;
            }
            regs = targets.toArray(new PackageListener[targets.size()]);

            SparseArray<WeakReference<Handler>> mappings = listenerHandlers;
            if (mappings != null) {
                int size = mappings.size();
                // The table is copied entry by entry, so a later put or remove on listenerHandlers
                // does not affect a notification that is already running.
                htable = new SparseArray<WeakReference<Handler>>(size);
                for (int i = 0; i < size; i++) {
                    htable.put(mappings.keyAt(i), mappings.valueAt(i));
                }
            }
        }
        return Pair.create(regs, htable);
    }

    /**
     * Lazily starts a single HandlerThread, which lives as long as the process. The helper Handler
     * gets a WeakHandlerCallback wrapping this container rather than this directly, and it is
     * created under the same lock as the listener state.
     */
    private Handler getHelperHandler() {
        synchronized (this) {
            Handler helper = this.helperHandler;
            if (helper == null) {
                long start = System.currentTimeMillis();
                HandlerThread dispatcher = new HandlerThread("PackageHelperThread");
                dispatcher.start();
                helper = new Handler(dispatcher.getLooper(),
                        new WeakHandlerCallback(this));
                this.helperHandler = helper;
                LogUtil.info(TAG, "retrieveHelperHandler success [elapsed]:" + (System.currentTimeMillis() - start));
            }
            return helper;
        }
    }

    /**
     * Created once by registerReceivers and never unregistered in this class.
     */
    private BroadcastReceiver packageReceiver;
    private BroadcastReceiver localeReceiver;

    /**
     * Registers the package and locale receivers once, guarded by packageReceiver being non-null.
     */
    private void registerReceivers() {
        synchronized (this) {
            if (packageReceiver == null) {
                long start = System.currentTimeMillis();
                IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
                filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                // Package broadcasts carry a package: data URI, and a filter only matches them
                // once this scheme is added.
                filter.addDataScheme("package");
                packageReceiver = new PackageReceiver(this);
                Context context = PrivacyShieldApplication.getInstance();
                context.registerReceiver(packageReceiver, filter);
                // The locale receiver uses its own filter because a filter that declares a data
                // scheme does not match ACTION_LOCALE_CHANGED, which has no data.
                this.localeReceiver = new PackageReceiver(this);
                context.registerReceiver(localeReceiver,
                        new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
                LogUtil.info(TAG, "registerReceiver [elapsed]:" + (System.currentTimeMillis() - start));
            }
        }
    }

    /**
     * Created on first use. Access goes through synchronized methods on this, and the
     * MSG_REMOVE_PACKAGE branch also locks this before touching it.
     */
    private LruCache<String, Drawable> iconCache;
    /**
     * A null name or null icon is not cached, so a lookup that failed is retried the next time.
     */
    private synchronized void cacheIcon(String packageName, Drawable icon) {
        if (packageName != null && icon != null) {
            if (iconCache == null) {
                initIconCache();
            }
            iconCache.put(packageName, icon);
        }
    }

    /**
     * Creates the cache even on a read, so that iconCache.get can never run on null.
     */
    private synchronized Drawable getCachedIcon(String packageName) {
        if (packageName == null) {
            return null;
        }
        if (iconCache == null) {
            initIconCache();
        }
        return iconCache.get(packageName);
    }

    private void initIconCache() {
        ActivityManager am = (ActivityManager) PrivacyShieldApplication.getInstance()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // maxSize for the LruCache: one ninth of the memory class in bytes. A memory class of 64
        // gives 1048576 * 64 / 9 = 7456540.
        int maxCapacity = 1024 * 1024 * am.getMemoryClass() / 9;
        iconCache = new LruCache<String, Drawable>(maxCapacity);
    }

    /**
     * Builds one PackageEntry. The fields it sets are the ones PackageComparator sorts on, so any
     * new sort input must be filled in here. When a passcode is set it runs one content-provider
     * query per app, which is the slow part that the parallel workers spread across threads.
     */
    private PackageEntry createPackageInfo(PackageManager pm, AppLockChecker checker, ApplicationInfo appInfo) {
        CharSequence loaded = appInfo.loadLabel(pm);
        String label = loaded != null ? loaded.toString() : "";
        boolean locked = checker.isLocked(appInfo.packageName);
        String pkgName = appInfo.packageName;
        // The lookup key is ownPackageKey, the device language read once when this class is
        // initialized. Counts are taken for that language only.
        LocaleSelector stats = packageFilter.getStats(pkgName);
        // 在当前地区有推荐统计的应用标为推荐类型
        int statType = stats != null && stats.getCount(ownPackageKey) > 0
                ? 3 : 1;
        // The constructor that takes stats is used only when the current language has a positive
        // count. The other entries are built without stats.
        PackageEntry backing = statType == 3
                ? new PackageEntry(locked, pkgName, packageFilter.getStats(pkgName)) : new PackageEntry(locked, pkgName);
        String appType = getTypeLabel(backing);
        // Without a passcode, flags and state are left as the constructor set them, so locked apps
        // cannot be told apart by the intruder or protect counters.
        if (PasscodeState.isPasscodeSet()) {
            Cursor cursor = null;
            try {
                cursor = PrivacyShieldApplication.getInstance().getContentResolver().query(LockedAppTable.getContentUri(), queryColumns, "package_name=?", new String[]{backing.packageName}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int flags = cursor.getInt(cursor.getColumnIndex("protect_times"));
                    // A package with no row in the table keeps its default counters. A missing
                    // column makes getColumnIndex return -1, the read throws, and the exception is
                    // logged without stopping the build.
                    backing.state = cursor.getInt(cursor.getColumnIndex("intruder_times"));
                    backing.flags = flags;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        backing.label = label;
        backing.version = appType;
        // extra is the key the comparator sorts by. Labels that TextKeyUtil flags get a converted
        // key, and all other labels are used as they stand.
        boolean is_pinyin = TextKeyUtil.needsSortKey(label);
        backing.extra = is_pinyin ? TextKeyUtil.toSortKey(label) : label;
        backing.appInfo = appInfo;
        return backing;
    }

    /**
     * Empties the icon cache without discarding it, and does nothing if it was never created.
     */
    public final synchronized void clearIconCache() {
        if (iconCache != null) {
            iconCache.evictAll();
        }
    }

    /**
     * Queues a re-sort and a whole-list notify. It is dropped if no listener has ever been added.
     */
    public final void reloadPackages() {
        sendHelperMessage(MSG_RELOAD_PACKAGE, "");
    }

    /**
     * Maps entry.config.category 1 to 5 to their string resources. A null config, category 6 or
     * any other value gives R.string.jb. The result is null only if a resource lookup throws.
     */
    private static String getTypeLabel(PackageEntry entry) {
        String label = null;
        try {
            label = PrivacyShieldApplication.getInstance().getResources().getString(R.string.jb);
            if (entry.config != null) {
                switch (entry.config.category) {
                    case 1:
                        label = PrivacyShieldApplication.getInstance().getResources().getString(R.string.b6);
                        break;
                    case 2:
                        label = PrivacyShieldApplication.getInstance().getResources().getString(R.string.il);
                        break;
                    case 3:
                        label = PrivacyShieldApplication.getInstance().getResources().getString(R.string.fr);
                        break;
                    case 4:
                        label = PrivacyShieldApplication.getInstance().getResources().getString(R.string.ny);
                        break;
                    case 5:
                        label = PrivacyShieldApplication.getInstance().getResources().getString(R.string.lj);
                        break;
                    case 6:
                        label = PrivacyShieldApplication.getInstance().getResources().getString(R.string.jb);
                        break;
                    default:
                        label = PrivacyShieldApplication.getInstance().getResources().getString(R.string.jb);
                        break;
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return label;
    }

    /**
     * Holder idiom: the JVM initializes this class, and with it the singleton, on the first
     * getInstance call, and does so thread-safely without explicit locking.
     */
    private static final class ContainerHolder {
        static final PackageContainer instance = new PackageContainer();
    }

    /**
     * Read once, when PackageContainer is initialized, so a later locale change does not update
     * it.
     */
    private static String ownPackageKey = DeviceUtils.getLanguage(PrivacyShieldApplication.getInstance());
    /**
     * Order: locked apps first. Among locked apps, a higher state (intruder count) comes first,
     * then higher flags. Next, type 3 before any other type, and among type 3 a higher count for
     * ownPackageKey first. Then keys starting with A to Z before the rest, then a case-insensitive
     * key comparison, and finally package name. Returning 0 only for the same package with
     * matching keys is what lets TreeSet drop duplicate launcher activities.
     */
    private static final class PackageComparator implements Comparator<PackageEntry> {
        /**
         * Caches whether each key starts with a letter. Each sort creates a new comparator, so the
         * cache lasts only for one sort.
         */
        private ArrayMap<String, Boolean> labelCache;

        private PackageFilter statsStore;

        PackageComparator(PackageFilter filterStore) {
            this.statsStore = filterStore;
        }

        @Override
        public int compare(PackageEntry lhs, PackageEntry rhs) {
            boolean lhsLocked = lhs.isLocked();
            boolean rhsLocked = rhs.isLocked();
            if (lhsLocked != rhsLocked) {
                return lhsLocked ? -1 : 1;
            }
            // Locked entries with equal counters fall through to the type and label rules below.
            if (lhsLocked) { // both sides are locked
                //先比较是否有入侵者访问
                if (lhs.state != rhs.state) {
                    return lhs.state > rhs.state ? -1 : 1;
                } else if (lhs.flags != rhs.flags) {
                    return lhs.flags > rhs.flags ? -1 : 1;
                }
            }
            int lhsType = lhs.type;
            int rhsType = rhs.type;
            if (lhsType != rhsType) {
                // Different types are ordered only as "3 first". Two different types that are both
                // not 3 always put lhs after rhs.
                return lhsType == 3 ? -1 : 1;
            }
            // Counts are looked up again from the filter at compare time, so a filter reload
            // changes the order of entries already built.
            if (lhsType == 3) {
                LocaleSelector lStats = statsStore.getStats(lhs.packageName);
                LocaleSelector rStats = statsStore.getStats(rhs.packageName);
                int lCount = lStats == null ? 0 : lStats.getCount(ownPackageKey);
                int rCount = rStats == null ? 0 : rStats.getCount(ownPackageKey);
                if (lCount != rCount) {
                    return lCount > rCount ? -1 : 1;
                }
            }
            ArrayMap<String, Boolean> cache = labelCache;
            if (cache == null) {
                labelCache = cache = new ArrayMap<String, Boolean>();
            }
            // 首字符为英文字母的排在前面
            String lKey = lhs.extra;
            Boolean lAlpha = cache.get(lKey);
            if (!TextUtils.isEmpty(lKey) && lAlpha == null) {
                // Only an ASCII A to Z counts, after uppercasing. For example "zeta" starts with Z
                // and sorts before "3d viewer", whose first character is a digit.
                lAlpha = lKey.substring(0, 1).toUpperCase().matches("[A-Z]");
                cache.put(lKey, lAlpha);
            }
            String rKey = rhs.extra;
            Boolean rAlpha = cache.get(rKey);
            if (!TextUtils.isEmpty(rKey) && rAlpha == null) {
                rAlpha = rKey.substring(0, 1).toUpperCase().matches("[A-Z]");
                cache.put(rKey, rAlpha);
            }
            // An empty key counts as non-alphabetic on either side.
            boolean lIsAlpha = Boolean.TRUE.equals(lAlpha);
            boolean rIsAlpha = Boolean.TRUE.equals(rAlpha);
            if (lIsAlpha != rIsAlpha) {
                return lIsAlpha ? -1 : 1;
            }
            // A null key compares as "", so it sorts before any non-empty key within the same
            // letter group.
            int result = (lKey == null ? "" : lKey).compareToIgnoreCase(rKey == null ? "" : rKey);
            if (result == 0) {
                // Tie-break on the exact package name, so two different apps with the same label
                // are never treated as equal and dropped by the TreeSet.
                result = lhs.packageName.compareTo(rhs.packageName);
            }
            return result;
        }
    }

    /**
     * Inner class, so it calls the outer createPackageInfo and reads the shared packageFilter from
     * its own pool thread. Its results go only to its own Set, which is read after the latch
     * releases.
     */
    private final class PackageScanWorker implements Runnable {

        List<ResolveInfo> resolves;
        int startIndex;
        int endIndex;
        int recommendedCount = 0;
        int processedCount = 0;
        Set<PackageEntry> packages;
        AppLockChecker checker;
        Resources labels;
        PackageManager pm;
        Context context;
        /**
         * Counted down once when the range is finished. retrievePackages waits on it for all three
         * workers.
         */
        private CountDownLatch start;

        public PackageScanWorker(CountDownLatch start, int startIndex, int endIndex, Set<PackageEntry> packages, List<ResolveInfo> resolves, AppLockChecker checker, Context context) {
            this.start = start;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.packages = packages;
            this.resolves = resolves;
            this.checker = checker;
            this.context = context;
            pm = this.context.getPackageManager();
            labels = this.context.getResources();
        }

        @Override
        public void run() {
            // endIndex is inclusive, matching the ranges that retrievePackages computes.
            for (int i = startIndex; i <= endIndex; i++) {
                ResolveInfo resolve = resolves.get(i);
                final String pkgName = resolve.activityInfo.applicationInfo.packageName;
                // The same filter check as the sequential path, so both paths produce the same set
                // of entries.
                if (!packageFilter.isFiltered(pkgName)) {
                    PackageEntry info;
                    if (processedCount > 10) {
                        info = createPackageInfo(pm, checker, resolve.activityInfo.applicationInfo);
                    } else {
                        info = createPackageInfo(pm, checker, resolve.activityInfo.applicationInfo);
                        processedCount++;
                    }
                    packages.add(info);
                    if (info.type == 3) {
                        recommendedCount++;
                    }
                }
            }
            LogUtil.info(TAG, "work start from " + startIndex + " finished! recommendedCount=" + recommendedCount);
            // This is the last step, so the waiting thread sees everything this worker has added
            // to its set.
            start.countDown();
        }
    }
}
