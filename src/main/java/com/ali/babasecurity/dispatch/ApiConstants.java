/*
 * Exposes two strings read from AppConfig once, when this interface is first initialized; later
 * reads see those same values.
 */
package com.ali.babasecurity.dispatch;

import com.ali.babasecurity.config.AppConfig;

public interface  ApiConstants {
	String apiHost = AppConfig.apiHost.get();
	String qbIndexValue = AppConfig.qbIndex.get();
}
