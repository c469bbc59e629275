/*
 * Notifies that a cleaning task has finished; no result object is passed to the listener.
 */
package com.ali.babasecurity.privacyknight.privacycleaner.task;

import com.ali.babasecurity.privacyknight.privacycleaner.task.model.Result;

public interface Callback<T extends Result> {
	void onComplete();
}
