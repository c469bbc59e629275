/*
 * Names one browser by package authority, along with the history URLs to delete from it.
 */
package com.ali.babasecurity.privacyknight.privacycleaner.task.model;

import java.util.ArrayList;
import java.util.List;

public final class CleanTarget extends BaseModel {
	public String authority = "";
	public List<String> urls = new ArrayList<String>();
	public CleanTarget() {
		super();
	}
}
