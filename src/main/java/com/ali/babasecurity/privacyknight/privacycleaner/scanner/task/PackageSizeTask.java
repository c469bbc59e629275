/*
 * Looks up the storage used by each package in pendingPackages, one package at a time, and gathers
 * the results into a UsageResult. It calls the package manager's getPackageSizeInfo, found by
 * reflection, with statsObserver as the callback. The caller fills pendingPackages before run().
 * run() takes the first name, and each later step starts when the previous reply arrives or its
 * call fails. When the list is empty, notifyResult receives the collected result and the observer
 * reference is cleared.
 */
package com.ali.babasecurity.privacyknight.privacycleaner.scanner.task;

import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.RemoteException;

import com.ali.babasecurity.privacyknight.privacycleaner.scanner.result.ScanResult;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.result.UsageResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class PackageSizeTask extends ScanTask{

    // 缓存大小数据
    private UsageResult statsCollector;

    // 待查询的包名
    public List<String> pendingPackages = new ArrayList<>(2);

    // 包管理器实例
    private PackageManager packageManager;

    // 包管理器类对象
    private Class packageManagerClass;

    // 大小查询接口
    private Method sizeInfoMethod = null;

    // 大小查询回调
    private IPackageStatsObserver statsObserver = new IPackageStatsObserver.Stub() {

        // Runs once per requested package. A failed reply adds nothing but still moves the chain
        // on. On API levels up to GINGERBREAD_MR1 the external data size is recorded as 0L; above
        // that it is read from the stats.
        @Override
        public void onGetStatsCompleted(PackageStats stats, boolean succeeded)
            throws RemoteException {
            if(succeeded) {
                UsageResult.UsageEntry entry = null;
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    entry = new UsageResult.UsageEntry(stats.packageName, stats.dataSize, stats.cacheSize, stats.externalDataSize);
                } else {
                    entry = new UsageResult.UsageEntry(stats.packageName, stats.dataSize, stats.cacheSize, 0L);
                }
                statsCollector.entries.add(entry);
            }
            // Only one request is in flight at a time: the next query is issued from this
            // callback, so entries are appended in the order the packages were queued, minus
            // failures.
            if(pendingPackages.size() > 0) {
                querySize(pendingPackages.remove(0));
            } else {
                notifyResult(statsCollector);
                statsObserver = null;
            }
        }

    };

    /**
     * The collector and the package manager's runtime class are set up once here; the reflective
     * method lookup is deferred to the first query.
     */
    public PackageSizeTask(Context context) {
        super(context);
        statsCollector = new UsageResult();
        packageManager = context.getPackageManager();
        packageManagerClass = packageManager.getClass();
    }

    @Override
    public void run() {
        // With nothing queued, the empty collector is reported at once, so a listener still gets a
        // result.
        if(pendingPackages != null && pendingPackages.size() > 0) {
            querySize(pendingPackages.remove(0));
        } else {
            notifyResult(statsCollector);
        }
    }

    @Override
    public ScanResult buildResult() {
        return null;
    }

    /**
     * Resolves getPackageSizeInfo on the first call and reuses it afterwards. A successful invoke
     * only sends the request; the size comes back later through statsObserver, which then
     * continues the chain.
     */
    private void querySize(String pkgName) {
        try {
            if(sizeInfoMethod == null) {
                sizeInfoMethod = packageManagerClass.getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            }
            sizeInfoMethod.invoke(packageManager, pkgName, statsObserver);
            // Returning here leaves the next step to the callback; only a reflective failure falls
            // through to advance the chain directly.
            return;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // A failed request adds no entry but still advances the chain.
        if(pendingPackages.size() > 0) {
            querySize(pendingPackages.remove(0));
        } else {
            notifyResult(statsCollector);
            statsObserver = null;
        }
    }

}
