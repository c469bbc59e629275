/*
 * Singleton entry point that builds a fresh scan task for each call, gives it the caller's
 * listener and handler, and then either queues it on the inherited executor or runs it inline.
 * Only the browser scan reads a ScanStatus; the domain scan gets a list of package names instead.
 */
package com.ali.babasecurity.privacyknight.privacycleaner.scanner;

import android.os.Handler;

import com.ali.babasecurity.privacyknight.privacycleaner.CleanerTaskBase;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.result.ScanResult;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.result.ScanStatus;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.task.BrowserScanTask;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.task.PackageSizeTask;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.task.ScanTask;

import java.util.List;

public final class ScanManager extends CleanerTaskBase {
    /**
     * The status object is stored by reference, so the task sees whatever code it holds when the
     * task reads it.
     */
    public final ScanResult startBrowserScan(ScanStatus status, Handler handler, ScanListener listener) {
          BrowserScanTask task = new BrowserScanTask(this.context);
          task.setListener(listener);
          task.setHandler(handler);
          task.status = status;
          return runTask(task, listener);
    }
    public final ScanResult startDomainScan(List<String> packages, Handler handler, ScanListener listener) {
        PackageSizeTask task = new PackageSizeTask(this.context);
        task.setListener(listener);
        task.setHandler(handler);
        // The names are copied into the task's pending list; a null list makes addAll throw
        // NullPointerException.
        task.pendingPackages.addAll(packages);
        return runTask(task, listener);
    }

    // With a listener the task runs asynchronously and null is returned; otherwise it runs inline.
    private ScanResult runTask(ScanTask task, ScanListener listener) {
        if(listener != null) {
            // onStart runs on the caller's thread before the task is queued, so it comes before
            // onFinish.
            listener.onStart();
            this.getExecutor().execute(task);
            return null;
        } else {
            return task.buildResult();
        }
    }

    /**
     * The private constructor leaves Holder.INSTANCE as the only instance; an interface field is
     * implicitly static and final and is created when Holder is first used.
     */
    private ScanManager() {
    }

    public interface Holder {
        ScanManager INSTANCE = new ScanManager();
    }
}
