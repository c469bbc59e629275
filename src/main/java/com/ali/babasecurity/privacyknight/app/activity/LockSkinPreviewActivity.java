/*
 * Shows the skin preview layout with a toolbar set up like the skin picker's: logo hidden, the
 * same page title in its own title view, and a navigation icon that acts as back.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;

/**
 * Preview page for lock skins.
 */
public class LockSkinPreviewActivity extends AppCompatActivity {

    private final static String TAG = LockSkinPreviewActivity.class.getSimpleName();
    private View headerView;
    private Toolbar toolbar;
    private ImageView logoView;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a8);

        headerView = findViewById(R.id.cy);
        toolbar = (Toolbar) findViewById(R.id.dg);

        // Cleared before the toolbar becomes the action bar so that only titleView shows text.
        setTitle("");
        setSupportActionBar(toolbar);

        logoView = (ImageView) toolbar.findViewById(R.id.d0);
        logoView.setVisibility(View.GONE);

        titleView = (TextView) toolbar.findViewById(R.id.d1);
        titleView.setText(R.string.m8);

        toolbar.setNavigationIcon(getResources().getDrawable(com.ali.babasecurity.privacyknight.R.drawable.j2));
        // Goes back through the navigation icon; no result or state is set.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LockSkinPreviewActivity.this.onBackPressed();
            }
        });
    }

}
