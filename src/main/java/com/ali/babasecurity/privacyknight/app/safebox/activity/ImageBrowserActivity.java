/*
 * Opens on the requested photo and keeps the action bar title as "position/total". The list extra
 * drives the PhotoPagerAdapter, whose tap callback flips the toolbar, while a page listener
 * refreshes the title on each swipe.
 */
package com.ali.babasecurity.privacyknight.app.safebox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.BaseActivity;
import com.ali.babasecurity.privacyknight.app.adapter.PhotoPagerAdapter;
import com.ali.babasecurity.privacyknight.manager.media.MediaCollection.MediaItem;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Full-screen pager over hidden photos, decrypted in memory by PhotoPagerAdapter. Extras: "imageList"
 * (ArrayList of MediaItem) and "index" (the page to open). A tap shows or hides the toolbar.
 */
public class ImageBrowserActivity extends BaseActivity {

    Toolbar toolbar;
    ViewPager viewPager;
    private ArrayList<MediaItem> imageList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_browser);

        // An unchecked cast of the serializable extra; a missing extra becomes an empty list,
        // giving an empty pager and no title.
        imageList = (ArrayList<MediaItem>) getIntent().getSerializableExtra("imageList");
        if (imageList == null) {
            imageList = new ArrayList<>();
        }
        int index = getIntent().getIntExtra("index", 0);

        // Also installed as the support action bar, so updateTitle writes into this toolbar.
        toolbar = (Toolbar) findViewById(R.id.image_browser_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.image_browser_pager);
        PhotoPagerAdapter adapter = new PhotoPagerAdapter(this, imageList);
        adapter.tapListener = new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // Toggles between VISIBLE and GONE, so the pager grows into the freed space while
                // the bar is hidden.
                toolbar.setVisibility(toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        };
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle(position);
            }
        });
        // An out-of-range index is ignored and the pager stays on page 0.
        if (index >= 0 && index < imageList.size()) {
            viewPager.setCurrentItem(index, false);
        }
        // Needed because onPageSelected does not fire for the starting page; index 2 of five
        // photos shows "3/5".
        updateTitle(viewPager.getCurrentItem());
    }

    @Override
    protected boolean shouldCheckLock(Intent intent) {
        // Always true, so this screen is always subject to the app lock check.
        return true;
    }

    private void updateTitle(int position) {
        // Skipped for an empty list, where the title would otherwise read "1/0".
        if (getSupportActionBar() != null && !imageList.isEmpty()) {
            getSupportActionBar().setTitle((position + 1) + "/" + imageList.size());
        }
    }
}
