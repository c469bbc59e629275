/*
 * Base type that gives every task result a CleanerStats status for tasks to set codes on.
 */
package com.ali.babasecurity.privacyknight.privacycleaner.task.model;

import com.ali.babasecurity.privacyknight.privacycleaner.CleanerStats;

/**
 * 任务执行结果基本model，包含result code
 */
abstract public class Result {

	public CleanerStats status = new CleanerStats();

	public Result() {
	}
}
