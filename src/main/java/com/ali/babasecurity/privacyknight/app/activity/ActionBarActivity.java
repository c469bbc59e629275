/*
 * Base for the toolbar screens. onCreate inflates a shared layout, makes its Toolbar the action
 * bar and caches the container, footer, content root and title views. Subclasses call
 * super.onCreate and then place a fragment in fragmentContainer. Back handling can be handed to a
 * fragment through backHandler.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.fragment.BaseFragment;

public abstract class ActionBarActivity extends BaseActivity {
	private static final String TAG = ActionBarActivity.class.getSimpleName();
	public View fragmentContainer;
	protected View footerView;
	protected View contentRoot;
	/** Strip over the content's top edge (the status bar's place); screens may colour it. */
	public View statusBarView;

	public Toolbar toolbar;
	public ImageView navigationIcon;
	private TextView titleView;
	/**
	 * While set and reporting isTitleHidden() true, back presses are ignored instead of closing
	 * the screen.
	 */
	public BaseFragment backHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.a1);
		} catch (Exception e) {
			LogUtil.error(TAG, e.getMessage());
		}
		toolbar = (Toolbar) findViewById(R.id.cz);
		// Blanks the activity title before the toolbar becomes the action bar; text is shown
		// through titleView via setTitleText instead.
		setTitle("");

		setSupportActionBar(toolbar);
		contentRoot = findViewById(R.id.cw);
		statusBarView = findViewById(R.id.status_bar);
		footerView = findViewById(R.id.cy);
		fragmentContainer = findViewById(R.id.cx);
		navigationIcon = (ImageView) toolbar.findViewById(R.id.d0);

		titleView = (TextView) toolbar.findViewById(R.id.d1);
	}

	public final void setTitleText(String title) {
		titleView.setText(title);
	}

	public final void setNavigationIcon(Drawable navigationIconUp) {
		toolbar.setNavigationIcon(navigationIconUp);
		// The toolbar button and the navigationIcon image take turns. A null drawable removes the
		// click handler and shows the image; a non-null drawable routes clicks to onBackPressed
		// and hides the image.
		if (navigationIconUp == null) {
			toolbar.setNavigationOnClickListener(null);
			navigationIcon.setVisibility(View.VISIBLE);
		} else {
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}

			});
			navigationIcon.setVisibility(View.GONE);
		}
	}

	public final ViewGroup getContentRoot() {
		if (contentRoot instanceof ViewGroup) {
			return (ViewGroup) contentRoot;
		}
		return null;
	}

	@Override
	public void onBackPressed() {
		try {
			if (backHandler == null || !backHandler.isTitleHidden()) {
				super.onBackPressed();
			}
		} catch (Exception e) {
			LogUtil.error("ActionBarActivity", e.getMessage());
		}
	}
}
