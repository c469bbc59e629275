/*
 * Holds per-dimension include or exclude rules parsed from JSON and gives a sampling decision only
 * when a record's dimension values satisfy all of them. Otherwise it returns null so that a caller
 * can try another sampler.
 */
package com.alibaba.mtl.appmonitor.sampling;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.mtl.appmonitor.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class DimensionSampler extends AbstractSampler<JSONObject> {

	private Map<String, DimensionRule> rules = new HashMap<String, DimensionRule>();

	public DimensionSampler(int rate) {
		super(rate);
	}

	public final void loadDimensions(JSONObject object) {
		this.updateFromConfig(object);
		JSONArray dimensions = object
				.getJSONArray("dimensions");
		if (dimensions != null) {
			for (int i = 0; i < dimensions.size(); i++) {

				// Each array element is an object whose keys are dimension names and whose values
				// hold a "values" JSON string and an "include" code.
				Map<String, Object> map = dimensions.getJSONObject(i);
				Iterator<Map.Entry<String, Object>> iterator = map.entrySet()
						.iterator();
				while (iterator.hasNext()) {

					Map.Entry<String, Object> entry = iterator.next();
					JSONObject include = (JSONObject) entry.getValue();

					String valuesJson = include
							.getString("values");
					if (StringUtils.isNotBlank(valuesJson)) {
						Set<String> values = JSON.parseObject(
								valuesJson, HashSet.class);

						String key = entry.getKey();
						Integer includeMode = include
								.getInteger("include");

						// Entries with a blank key, an empty value set or no include code are
						// ignored.
						if (StringUtils.isNotBlank(key)
								&& (!values.isEmpty())
								&& (includeMode != null)) {
							DimensionRule rule = new DimensionRule(key,
									values, includeMode);
							// Rules are keyed by dimension, so a later entry for the same key
							// replaces the earlier one.
							this.rules.put(rule.key, rule);
						}

					}
				}
			}
		}
	}

	/**
	 * Returns the sampling decision when every rule accepts its dimension
	 * value, or null when this sampler does not apply.
	 */
	public final Boolean matches(int samplingSeed,
			Map<String, String> dimensionValue) {
		if ((dimensionValue == null) || (this.rules == null)) {
			return null;
		}

		boolean isInclude = true;
		Iterator<String> iterator = this.rules.keySet().iterator();

		while (iterator.hasNext()) {

			String key = iterator.next();
			DimensionRule rule = this.rules.get(key);
			String value = dimensionValue.get(key);
			// A missing or empty value fails the rule whatever its mode, so even an exclude rule
			// rejects the record.
			if (TextUtils.isEmpty(value)) {
				isInclude = false;
			} else {

				isInclude = rule.values.contains(value);
				if (rule.mode != DimensionRule.IncludeMode.INCLUDE) {
					// an excluded value must not be present
					isInclude = !isInclude;
				}
			}

			// Stops at the first failing rule; with no rules at all the loop does nothing and the
			// rate decides.
			if (!isInclude) {
				break;
			}
		}

		if (isInclude) {
			return isSampled(samplingSeed);
		} else {
			return null;
		}
	}

}
