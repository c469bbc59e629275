/*
 * Simple contact screen with its own layout instead of the toolbar base. A touch listener on one
 * view acts as a close button: it swaps the view's background while pressed and finishes the
 * activity on release.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.ali.babasecurity.privacyknight.R;

public class ContactUsActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a2);
        findViewById(R.id.d2).setOnTouchListener(this);
        findViewById(R.id.cx).setOnClickListener(this);
    }

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true for every event, so the view consumes its touches and receives the
        // ACTION_UP that follows its ACTION_DOWN. Other actions, such as cancel, leave the
        // background unchanged.
        switch (v.getId()) {
        case R.id.d2:
            final int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.az);
            } else if (action == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.ew);
                finish();
            }
            break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cx:
                break;
        }
    }

}
