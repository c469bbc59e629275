/*
 * Provides a single instance of this CleanerTaskBase subclass through the Holder constant, created
 * when Holder is first used; the private constructor blocks other instances.
 */
package com.ali.babasecurity.privacyknight.privacycleaner.task;

import com.ali.babasecurity.privacyknight.privacycleaner.CleanerTaskBase;

public final class SharedInstance extends CleanerTaskBase {

	private SharedInstance() {
		super();
	}

	public interface Holder {
		SharedInstance INSTANCE = new SharedInstance();
	}
}
