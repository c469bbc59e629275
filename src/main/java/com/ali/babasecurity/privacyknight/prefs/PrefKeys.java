/*
 * Holds the preference key for the message dot setting.
 */
package com.ali.babasecurity.privacyknight.prefs;

public final class PrefKeys {

    public static String showMessageDotKey = "pref.show_message_dot";
}
