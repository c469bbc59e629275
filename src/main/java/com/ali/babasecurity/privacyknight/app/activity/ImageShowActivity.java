/*
 * Displays a single image file full screen, given its path in the image_path_extra extra that
 * start sets. Glide loads the file with no disk or memory caching, and a failed load finishes the
 * activity. Tapping either the image or the back view also closes it.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.util.IntentChecker;

import java.io.File;

public class ImageShowActivity extends BaseActivity implements View.OnClickListener {
    private View backView;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // An intent rejected by IntentChecker finishes the screen before any layout is set or any
        // loading starts.
        if (!IntentChecker.isValid(getIntent())) {
            finish();
            return;
        }
        setContentView(R.layout.a6);
        this.backView = findViewById(R.id.d3);
        this.backView.setOnClickListener(this);
        this.imageView = (ImageView) findViewById(R.id.de);
        this.imageView.setOnClickListener(this);
        // Closes the screen when the image fails to load.
        Glide.with(this).load(new File(getIntent().getStringExtra("image_path_extra"))).listener(new RequestListener<File, GlideDrawable>() {
            @Override
            public final boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // Returning false lets Glide place the loaded drawable into imageView itself.
                return false;
            }

            @Override
            public final boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                ImageShowActivity.this.finish();
                // Returning false leaves Glide's default error handling in place once finish has
                // been requested.
                return false;
            }
        }).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(this.imageView);
    }

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Both the back view and the image close the screen; any other id does nothing.
            case com.ali.babasecurity.privacyknight.R.id.d3:
            case R.id.de:
                finish();
                return;
            default:
                return;
        }
    }

    public static void start(Context context, String imagePath) {
        // A null context does nothing; the path is passed on unchecked, and onCreate builds a File
        // from it.
        if (context != null) {
            Intent intent = new Intent(context, ImageShowActivity.class);
            intent.putExtra("image_path_extra", imagePath);
            context.startActivity(intent);
        }
    }
}
