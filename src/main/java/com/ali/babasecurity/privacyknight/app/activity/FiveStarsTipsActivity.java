/*
 * Shows a tips overlay chosen by the for_guide_tips extra. Type 5 makes the root transparent,
 * starts RatingHelper and dismisses after one second. Type 6 reveals the five-star panel, wires
 * its button to GpButtonClickListener and reports display_gp_mask. Other values show the plain
 * layout.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.ali.babasecurity.stats.StatsReporter;
import com.ali.babasecurity.util.IntentChecker;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.helper.RatingHelper;

import pnf.this_.object.does.not.Exist;

public class FiveStarsTipsActivity extends BaseActivity implements View.OnClickListener {
	 
	/**
	 * Falls back to 1 when the extra is absent; only 5 and 6 change the layout.
	 */
	private int tipsType = 1;
	private View rootView;
	
	@Override
	protected boolean shouldCheckLock(Intent intent) {
		Exist.mark(Exist.check() ? 1 : 0);
		// Returns false for every Intent, so no lock check is requested for this overlay.
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Exist.mark(Exist.check() ? 1 : 0);
		Intent intent = getIntent();
		if (!IntentChecker.isValid(intent)) {
			// super.onCreate must run even on the early-exit path, since Android rejects an
			// onCreate that skips it.
			super.onCreate(savedInstanceState);
			finish();
			return;
		}
		tipsType = intent.getIntExtra("for_guide_tips", 1);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tips);
		
		rootView = findViewById(R.id.root_layout);
		rootView.setOnClickListener(this);
		
		if (tipsType == 5) {
		    rootView.setBackgroundColor(Color.TRANSPARENT);
			scheduleDismiss();
		} else if (tipsType == 6) {
		    View fiveStarsLayout = findViewById(R.id.five_stars_tips);
		    fiveStarsLayout.setVisibility(View.VISIBLE);
		    findViewById(R.id.five_stars_tips_btn).setOnClickListener(new GpButtonClickListener(this));
		    StatsReporter.report("display_gp_mask");
		}
	}
    
    @Override
    public void onClick(View v) {
        Exist.mark(Exist.check() ? 1 : 0);
    }
	
	private void scheduleDismiss() {
	    Exist.mark(Exist.check() ? 1 : 0);
	    RatingHelper.launch(this);
		// The Handler binds to the calling thread's Looper, so DismissRunnable runs there 1000 ms
		// later.
		new Handler().postDelayed(new DismissRunnable(this), 1000);
	}
}
