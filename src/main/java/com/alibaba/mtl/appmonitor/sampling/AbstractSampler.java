/*
 * Holds an integer sampling rate that a JSON "sampling" entry can override; a seed below the rate
 * is sampled.
 */
package com.alibaba.mtl.appmonitor.sampling;

import com.alibaba.fastjson.JSONObject;

public abstract class AbstractSampler<T extends JSONObject> {

	protected int rate;

	public AbstractSampler(int rate) {
		this.rate = rate;
	}

	@SuppressWarnings("unchecked")
	protected void updateFromConfig(T config) {
		try {

			// If the key is absent, the rate is unchanged; a value that cannot be read as an
			// integer throws and is ignored.
			Integer samplingRate = config
					.getInteger("sampling");

			if (samplingRate != null) {
				rate = samplingRate.intValue();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * With rate 30, seed 29 is sampled and seed 30 is not.
	 */
	protected final boolean isSampled(int i) {
		return i < rate;
	}
}
