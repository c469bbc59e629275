/*
 * Sets the ah layout in onCreate and returns false from shouldCheckLock for any intent; that hook
 * is not final here, so subclasses can override it.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ali.babasecurity.privacyknight.R;

public class TabBaseActivity extends ActionBarActivity{


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ah);
	}

    @Override
    protected boolean shouldCheckLock(Intent intent) {

        return false;
    }
}
