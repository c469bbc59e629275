/*
 * Pairs a dimension key with a set of values and whether matching values are included or excluded.
 */
package com.alibaba.mtl.appmonitor.sampling;

import java.util.Set;

public final class DimensionRule {

	String key;

	Set<String> values;

	int mode;

	public DimensionRule(String key, Set<String> values, int mode) {
		this.key = key;
		this.values = values;
		this.mode = IncludeMode.fromCode(mode);
	}

	static final class IncludeMode {
		public static final int INCLUDE = 1;
		public static final int EXCLUDE = 2;

		/**
		 * Code 0 maps to EXCLUDE and any other code, including negatives, to INCLUDE.
		 */
		public static int fromCode(int code) {
			if (code == 0) {
				return EXCLUDE;
			} else {
				return INCLUDE;
			}
		}

		private static final int MODES[] = { INCLUDE, EXCLUDE };

	}
}
