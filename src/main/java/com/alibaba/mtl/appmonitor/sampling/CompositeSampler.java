/*
 * Combines a default rate with dimension-specific samplers loaded from a config's "extra" array. A
 * seed is judged by the first dimension sampler that applies, or else by the composite's own rate.
 */
package com.alibaba.mtl.appmonitor.sampling;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class CompositeSampler extends AbstractSampler<JSONObject> {

	private String name;

	protected List<DimensionSampler> samplers;

	public CompositeSampler(String name, int rate) {
		super(rate);
		this.name = name;
	}

	/**
	 * Samplers are tried in list order and the first non-null answer wins, so earlier extra
	 * entries take precedence; with no samplers or no dimension map, the own rate decides.
	 */
	public boolean matches(int samplingSeed, Map<String, String> dimensionValue) {
		if (this.samplers != null && dimensionValue != null) {
			Iterator<DimensionSampler> iterator = this.samplers.iterator();
			while (iterator.hasNext()) {
				DimensionSampler sampler = (DimensionSampler) iterator.next();
				Boolean isTrue = sampler.matches(samplingSeed, dimensionValue);
				if (isTrue != null) {
					return isTrue.booleanValue();
				}
			}
		}

		return isSampled(samplingSeed);
	}

	public void loadExtra(JSONObject object) {
		this.updateFromConfig(object);

		JSONArray array = object.getJSONArray("extra");
		if (array != null) {
			for (int i = 0; i < array.size(); i++) {
				JSONObject sampleDic = array.getJSONObject(i);
				// Each dimension sampler starts from the composite rate just read; its own
				// "sampling" entry may then override it.
				DimensionSampler aSampler = new DimensionSampler(rate);

				if (samplers == null) {
					samplers = new ArrayList<DimensionSampler>();
				}
				samplers.add(aSampler);

				aSampler.loadDimensions(sampleDic);
			}
		}
	}
}
