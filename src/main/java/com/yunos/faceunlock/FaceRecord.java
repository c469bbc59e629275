/*
 * Carries one enrolled face's image path, name, upload flag, and its space-separated landmark and
 * feature strings, which toContentValues turns into a database row.
 */
package com.yunos.faceunlock;

import android.content.ContentValues;

public final class FaceRecord {
	String path;
	String name;
	int uploaded;
	String landmark;
	
	public final ContentValues toContentValues() {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("landmark", landmark);
		v.put("feature", feature);
		v.put("path", path);
		v.put("uploaded", uploaded);
		return v;
	}
	
	String feature;
}
