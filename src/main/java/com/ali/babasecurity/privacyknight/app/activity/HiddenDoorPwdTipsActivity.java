package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

/**
 * Shows the stored hidden-door passcode one digit per view. Releasing a touch on d2 closes the
 * screen.
 */
public class HiddenDoorPwdTipsActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.a4);
        findViewById(R.id.d2).setOnTouchListener(this);
        findViewById(R.id.cx).setOnClickListener(this);
        String string = PrefsUtils.getString("pref.hidden.door.passcode");
        // Uses the same "0000" fallback as HiddenDoorPhoneActivity, so both screens agree on the
        // default.
        if (string == null || string.trim().length() == 0) {
            string = "0000";
        }
        // Shows the four passcode digits one per view.
        View findViewById = findViewById(R.id.d4);
        // A stored value of any length other than four leaves the digit views as the layout
        // defines them.
        if (findViewById != null && string.length() == 4) {
            TextView textView = (TextView) findViewById.findViewById(R.id.d5);
            if (textView != null) {
                textView.setText(string.substring(0, 1));
            }
            TextView textView2 = (TextView) findViewById.findViewById(R.id.d6);
            if (textView2 != null) {
                textView2.setText(string.substring(1, 2));
            }
            TextView textView3 = (TextView) findViewById.findViewById(R.id.d7);
            if (textView3 != null) {
                textView3.setText(string.substring(2, 3));
            }
            TextView textView4 = (TextView) findViewById.findViewById(R.id.d8);
            if (textView4 != null) {
                textView4.setText(string.substring(3, 4));
            }
        }
    }

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {
            case R.id.d2:
                int action = motionEvent.getAction();
                // 0 is ACTION_DOWN and 1 is ACTION_UP. Down shows the pressed background, and up
                // restores it and closes. Move and cancel change nothing.
                if (action == 0) {
                    view.setBackgroundResource(R.drawable.az);
                    break;
                } else if (action == 1) {
                    view.setBackgroundResource(R.drawable.ew);
                    finish();
                    break;
                }
                break;
        }
        // Consuming every event, including the down, is what lets the matching up reach this
        // listener.
        return true;
    }

    @Override
    public void onClick(View view) {
        // No ids are handled, so clicks on cx currently do nothing.
        switch (view.getId()) {
        }
    }
}
