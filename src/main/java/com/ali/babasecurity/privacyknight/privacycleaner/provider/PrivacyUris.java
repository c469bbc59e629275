/*
 * Builds content URIs for the cleaner's own provider and for browser history providers, mapping a
 * browser package name to the authority its history provider uses.
 */
package com.ali.babasecurity.privacyknight.privacycleaner.provider;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class PrivacyUris {
	
	public interface Paths {
		
		public interface DnsType {
			
			/**
			 * The provider reads this as database website_basic.db and table dnsType.
			 */
			public static final Uri DNS_TYPE_URI = Uri.withAppendedPath(BASE_URI, "website_basic.db/dnsType");
		}
	}
	
	static final Uri BASE_URI = Uri.parse("content://com.ali.babasecurity.privacyknight.privacycleaner.data");
	
	public static final class BrowserHosts {
		
		/**
		 * Returns the mapped host for a listed package and the name itself otherwise, so
		 * com.android.chrome gives com.android.chrome.browser. Null or empty input gives an empty
		 * string.
		 */
		public static String resolveHost(String hostName) {
			String retval = "";
			if (!TextUtils.isEmpty(hostName)) {
				retval = hostName;
				String hostname = HOST_MAP.get(hostName);
				if (hostname != null) {
					retval = hostname;
				}
			}
			return retval;
		}
		
		private static Map<String, String> HOST_MAP = new HashMap<String, String>(2);
		
		static {
			/* =====================================
			 * authority(sourceApp)	|	 	host
			 * =====================================
			 * 001: chrome browser
			 * =====================================
			 */
			HOST_MAP.put("com.android.chrome", "com.android.chrome.browser");
		};
		
		public static final class HistoryUris {

			public static Uri historyUri(String sourceApp) {
				if (TextUtils.isEmpty(sourceApp)) {
					return null;
				}
				Uri retval = null;
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1
						&& "com.android.browser".equals(sourceApp)) {
					retval = Uri.parse("content://browser/bookmarks");
				} else {
					String host = BrowserHosts.resolveHost(sourceApp);
					if (TextUtils.isEmpty(host)) {
						host = sourceApp;
					}
					retval = Uri.withAppendedPath(Uri.parse("content://" + host), "history");
				}
				return retval;
			}
		}
	}
}
