/*
 * Builds a two-tab page that pairs a skin list with a theme list in a ViewPager, opening on the
 * skin tab. The titles array follows the same order as the fragment list, so index 0 is the skin
 * tab and index 1 the theme tab, and TabLayout takes its labels from the adapter. The toolbar's
 * logo is hidden, its own title view shows the page name, and the navigation icon goes back.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.adapter.FragmentTabAdapter;
import com.ali.babasecurity.privacyknight.app.fragment.LockSkinFragment;
import com.ali.babasecurity.privacyknight.app.fragment.ThemeFragment;

import java.util.ArrayList;

/**
 * Lets the user pick a lock skin or theme.
 */
public class LockSkinActivity extends TabBaseActivity {

    private final static String TAG = LockSkinActivity.class.getSimpleName();
    private View headerView;
    private Toolbar skinToolbar;

    private ImageView logoView;
    private TextView skinTitleView;

    private TabLayout tabLayout;
    public ViewPager viewPager;
    public FragmentTabAdapter pagerAdapter = null;

    /**
     * The lock check stays on for every intent.
     */
    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        headerView = findViewById(R.id.cy);
        skinToolbar = (Toolbar) findViewById(R.id.dg);

        tabLayout = (TabLayout) findViewById(R.id.eg);
        viewPager = (ViewPager) findViewById(R.id.eh);

        ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
        LockSkinFragment lockSkinFragment = new LockSkinFragment();
        ThemeFragment themeFragment = new ThemeFragment();
        // Kept in the same order as fragmentList below.
        String[] titles = new String[] {getString(R.string.m7), getString(R.string.mj)};

        fragmentList.add(lockSkinFragment);
        fragmentList.add(themeFragment);
        pagerAdapter = new FragmentTabAdapter(getSupportFragmentManager(), fragmentList, titles);

        viewPager.setAdapter(pagerAdapter);
        // Must follow setAdapter, since TabLayout builds its tabs from the pager's adapter at this
        // call.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);

        // An empty title stops the action bar from drawing its own text. skinTitleView shows the
        // title instead.
        setTitle("");
        setSupportActionBar(skinToolbar);

        // The logo and title views are looked up inside skinToolbar; the logo is hidden on this
        // page.
        logoView = (ImageView) skinToolbar.findViewById(R.id.d0);
        logoView.setVisibility(View.GONE);

        skinTitleView = (TextView) skinToolbar.findViewById(R.id.d1);
        skinTitleView.setText(R.string.m8);

        skinToolbar.setNavigationIcon(getResources().getDrawable(com.ali.babasecurity.privacyknight.R.drawable.j2));
        // The navigation icon behaves like the back key.
        skinToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LockSkinActivity.this.onBackPressed();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
