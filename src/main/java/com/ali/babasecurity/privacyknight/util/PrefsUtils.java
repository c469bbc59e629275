/*
 * Wraps the "prefs.default" SharedPreferences of the running application. Every put method writes
 * into one shared pending editor, so puts from any caller pile up until commitPending applies them
 * and starts a new batch. String reads can decrypt through SecurityUtils. The file is looked up
 * again whenever PrivacyShieldApplication returns a different instance.
 */
package com.ali.babasecurity.privacyknight.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.text.TextUtils;

import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.util.SecurityUtils;

public final class PrefsUtils {

    /**
     * Cached file handle, read through prefs() so the application check runs first.
     */
    private static SharedPreferences prefs;

    /**
     * Batch of unapplied edits shared by all put methods. It is null after a commit, and setting
     * it to null when the application changes drops its edits.
     */
    private static Editor pendingEditor;

    /** The application whose "prefs.default" file prefs is. */
    private static Context owner;

    /**
     * The file of the running application. Looked up again when the application object changes
     * (a new one per test run), and the pending editor of the old one is dropped.
     */
    private static synchronized SharedPreferences prefs() {
        Context app = PrivacyShieldApplication.getInstance();
        if (prefs == null || app != owner) {
            owner = app;
            prefs = app.getSharedPreferences("prefs.default", Context.MODE_PRIVATE);
            pendingEditor = null;
        }
        return prefs;
    }

    public static synchronized Editor getEditor() {
        SharedPreferences current = prefs();
        if (pendingEditor == null) {
            pendingEditor = current.edit();
        }
        return pendingEditor;
    }

    public static synchronized Editor putString(String key, String value) {
        Editor editor = getEditor();
        editor.putString(key, value);
        return editor;
    }

    /**
     * Stores the SecurityUtils ciphertext, or the plain value when encryption gives an empty
     * result, so the stored string may be in either form.
     */
    public static synchronized Editor putEncryptedString(String key, String value) {
        Editor editor = getEditor();
        String encryptedStr = SecurityUtils.encrypt(PrivacyShieldApplication.getInstance(), value);
        if (!TextUtils.isEmpty(encryptedStr)) {
            value = encryptedStr;
        }

        editor.putString(key, value);
        return editor;
    }

    /**
     * Pairs with putEncryptedString: returns the decrypted value, or the stored string as it is
     * when decryption yields nothing, which also covers plain values. A missing key is read as ""
     * before decryption.
     */
    public static String getString(String key) {
        String encryedStr = prefs().getString(key, "");
        String decryedStr = SecurityUtils.decrypt(PrivacyShieldApplication.getInstance(), encryedStr);
        if (!TextUtils.isEmpty(decryedStr)) {
            return decryedStr;
        } else {
            return encryedStr;
        }
    }

    /**
     * Unlike getString, returns the stored text undecrypted, and null for a missing key.
     */
    public static String getRawString(String key) {
        return prefs().getString(key, null);
    }

    public static String getStringOrDefault(String key, String defaultStr) {
        if (prefs().contains(key)) {
            return prefs().getString(key, null);
        } else {
            return defaultStr;
        }
    }

    public static synchronized Editor putBoolean(String key, boolean value) {
        Editor editor = getEditor();
        editor.putBoolean(key, value);
        return editor;
    }

	/**
	 * Bypasses the pending editor: writes false at once through the given context with its own
	 * apply, leaving queued edits untouched.
	 */
	public static void clearBoolean(Context context, String key) {
		SharedPreferences sharePref = context.getSharedPreferences("prefs.default",
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    	sharePref.edit().putBoolean(key, false).apply();
	}
    
    public static boolean getBoolean(String key, boolean defaultVal) {
        Boolean retVal = null;
        if (prefs().contains(key)){
            // Because of the contains check, defaultVal is used only for a missing key and the
            // false passed here never applies.
            retVal = prefs().getBoolean(key, false);
        }
        return retVal != null ? retVal : defaultVal;
    }

    /**
     * Applies everything queued since the last commit. If nothing is pending, getEditor makes an
     * empty editor, which applies nothing.
     */
    public static synchronized void commitPending() {
        applyEditor(getEditor());
        pendingEditor = null;
    }

    public static void applyEditor(Editor editor) {
        if (editor != null) {
            // apply arrived in API 9 and writes to disk in the background; older releases fall
            // back to the blocking commit.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                editor.commit();
            } else {
                editor.apply();
            }
        }
    }

    /**
     * -1 doubles as the not-set marker, which SecurityQuestionUtils relies on.
     */
    public static int getIntOrMinusOne(String key) {
        return prefs().getInt(key, -1);
    }

    public static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static synchronized Editor putInt(String key, int val) {
        Editor editor = getEditor();
        editor.putInt(key, val);
        return editor;
    }

    public static long getLong(String key) {
        return prefs().getLong(key, -1);
    }

    public static float getFloat(String key) {
        return prefs().getFloat(key, 0);
    }

    public static synchronized Editor putLong(String key, long val) {
        Editor editor = getEditor();
        editor.putLong(key, val);
        return editor;
    }

    public static synchronized Editor putFloat(String key, float val) {
        Editor editor = getEditor();
        editor.putFloat(key, val);
        return editor;
    }

    public static boolean contains(String key) {
        return prefs().contains(key);
    }
}
