/*
 * Robolectric tests of SecurityQuestionActivity. open launches it with the securityQuestionCode
 * extra. answer types into the EditText under R.id.te and clicks the view under R.id.lx. The tests
 * then read the result code, the finishing state, the hint text and the stored prefs. Prefs are
 * cleared at the start of each test, so the create step always runs on an empty store.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.codecreater.LockSetupFragmentTest;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.SecurityQuestionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The security question is created (code 1) and then verified (code 3). */
@RunWith(RobolectricTestRunner.class)
public class SecurityQuestionActivityTest {

    /**
     * Goes through LockSetupFragmentTest.launch, which idles the main looper after setup, so
     * posted work has run before views are touched.
     */
    private static SecurityQuestionActivity open(int code) {
        return LockSetupFragmentTest.launch(SecurityQuestionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SecurityQuestionActivity.class).putExtra("securityQuestionCode", code));
    }

    private static void answer(SecurityQuestionActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.te)).setText(text);
        activity.findViewById(R.id.lx).performClick();
    }

    @Test
    public void createThenVerifyAndAWrongAnswerIsRefused() {
        PrefsUtils.getEditor().clear().commit();
        SecurityQuestionActivity create = open(1);
        answer(create, "rex");
        // Creating ends with result code 2 and stores question id 0 together with the answer text.
        assertEquals(2, shadowOf(create).getResultCode());
        assertTrue(create.isFinishing());
        assertEquals(0, PrefsUtils.getIntOrMinusOne("pref.security_question_id"));
        assertEquals("rex", PrefsUtils.getString("pref.security_question_answer"));
        assertTrue(SecurityQuestionUtils.isSecurityQuestionSet());

        // Verification reads the prefs written by the create step above, so the order of the two
        // opens matters.
        SecurityQuestionActivity verify = open(3);
        answer(verify, "max");
        TextView hint = (TextView) verify.findViewById(R.id.tg);
        // A wrong answer shows the hint with string km and leaves the activity open, so the same
        // instance can take the right answer next and finish with code 1 and ConfirmResult true.
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(verify.getString(R.string.km), hint.getText().toString());
        assertFalse(verify.isFinishing());
        answer(verify, "rex");
        assertEquals(1, shadowOf(verify).getResultCode());
        assertTrue(shadowOf(verify).getResultIntent().getBooleanExtra("ConfirmResult", false));
        assertTrue(verify.isFinishing());
    }

    @Test
    public void anAnswerOverFiftyCharactersIsNotCreated() {
        PrefsUtils.getEditor().clear().commit();
        SecurityQuestionActivity create = open(1);
        // This answer is 56 characters long; it is refused with string kf, the activity stays
        // open, and no question is set.
        answer(create, "a dog called rex who lived with us on the farm for years");
        TextView hint = (TextView) create.findViewById(R.id.tg);
        assertEquals(create.getString(R.string.kf), hint.getText().toString());
        assertFalse(create.isFinishing());
        assertFalse(SecurityQuestionUtils.isSecurityQuestionSet());
    }
}
