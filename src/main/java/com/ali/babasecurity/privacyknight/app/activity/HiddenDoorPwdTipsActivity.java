/*
 * Shows the hidden-door passcode read from preferences as four separate digits, using "0000" when
 * none is stored. The screen closes when the R.id.d2 view is released after a press, and the touch
 * listener on that view swaps its background on press and on release.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

public class HiddenDoorPwdTipsActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.a4);
        findViewById(R.id.d2).setOnTouchListener(this);
        findViewById(R.id.cx).setOnClickListener(this);
        // A stored passcode that is not exactly four characters long leaves the digit views
        // unchanged.
        String passcode = PrefsUtils.getString("pref.hidden.door.passcode");
        if (passcode == null || passcode.trim().length() == 0) {
            passcode = "0000";
        }
        // Shows the four passcode digits one per view.
        View digitsView = findViewById(R.id.d4);
        if (digitsView != null && passcode.length() == 4) {
            TextView firstDigit = (TextView) digitsView.findViewById(R.id.d5);
            if (firstDigit != null) {
                // substring(i, i + 1) picks one character each time; for "1234" the four views
                // read 1, 2, 3 and 4.
                firstDigit.setText(passcode.substring(0, 1));
            }
            TextView secondDigit = (TextView) digitsView.findViewById(R.id.d6);
            if (secondDigit != null) {
                secondDigit.setText(passcode.substring(1, 2));
            }
            TextView thirdDigit = (TextView) digitsView.findViewById(R.id.d7);
            if (thirdDigit != null) {
                thirdDigit.setText(passcode.substring(2, 3));
            }
            TextView fourthDigit = (TextView) digitsView.findViewById(R.id.d8);
            if (fourthDigit != null) {
                fourthDigit.setText(passcode.substring(3, 4));
            }
        }
    }

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        // Returns true for every intent, the same answer the other two screens here give.
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only R.id.d2 is given this listener in onCreate, so any other id falls through.
        switch (view.getId()) {
            case R.id.d2:
                int action = motionEvent.getAction();
                // Down shows the pressed background, and up restores it and closes. Move and cancel
                // change nothing.
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.drawable.az);
                    break;
                } else if (action == MotionEvent.ACTION_UP) {
                    view.setBackgroundResource(R.drawable.ew);
                    finish();
                    break;
                }
                break;
        }
        // Returns true for every event, so the touched view consumes it and its own touch handling
        // does not run.
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }
}
