/*
 * Reads and writes int values in the app-private "prefs.common" SharedPreferences file; a missing
 * key reads as -1, so a stored -1 cannot be told apart from an absent key.
 */
package com.ali.babasecurity.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SP工具类
 */
public final class PreferenceUtils {

	/**
	 * 从"prefs.common"中读取int值
	 *
	 * @param key  存储的键名
	 * @return 存储的值，不存在时为-1
	 */
	public static int getPrefInt(Context context, String key) {
		SharedPreferences mPrefs = context.getSharedPreferences("prefs.common", Context.MODE_PRIVATE);
		return mPrefs.getInt(key, -1);
	}

	/**
	 * 保存int值至"prefs.common"
	 *
	 * @param key   存储的键名
	 * @param value 存储的值
	 */
	public static void putPrefInt(Context context, String key, int value) {
		SharedPreferences mPrefs = context.getSharedPreferences("prefs.common", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(key, value);
		// commit writes synchronously, blocking the calling thread until the value is stored.
		editor.commit();
	}

}
