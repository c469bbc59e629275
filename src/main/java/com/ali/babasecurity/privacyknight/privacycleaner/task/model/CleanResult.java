/*
 * Task result that adds the list of deleted URLs to the inherited status.
 */
package com.ali.babasecurity.privacyknight.privacycleaner.task.model;

import java.util.ArrayList;
import java.util.List;

public final class CleanResult extends Result {
	public List<String> deletedUrls = new ArrayList<String>();
	public CleanResult() {
		super();
	}
}
