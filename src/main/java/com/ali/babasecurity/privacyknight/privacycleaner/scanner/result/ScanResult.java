package com.ali.babasecurity.privacyknight.privacycleaner.scanner.result;

import com.ali.babasecurity.privacyknight.privacycleaner.CleanerStats;

/**
 * 扫描结果的基类，所有结果都应该继承此类
 */
public abstract class ScanResult {
    /**
     * 有关此条结果的统计信息
     */
    public CleanerStats info = new CleanerStats();
}
