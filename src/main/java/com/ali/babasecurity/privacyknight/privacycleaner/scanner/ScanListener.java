/*
 * Callbacks for one scan: onStart before the work is queued, then onFinish with the typed result.
 */
package com.ali.babasecurity.privacyknight.privacycleaner.scanner;

import com.ali.babasecurity.privacyknight.privacycleaner.scanner.result.ScanResult;

public interface ScanListener<T extends ScanResult> {

    public void onStart();

    public void onFinish(T scanResult);
}
