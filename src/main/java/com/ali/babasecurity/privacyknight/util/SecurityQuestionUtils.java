/*
 * A security question counts as set once its stored id is anything other than -1.
 */
package com.ali.babasecurity.privacyknight.util;

public final class SecurityQuestionUtils {

    public static boolean isSecurityQuestionSet() {
        return PrefsUtils.getIntOrMinusOne("pref.security_question_id") != -1;
    }
}
