/*
 * Pages through full-screen photos from a list of media items, one zoomable PhotoView per page,
 * with a placeholder shown until the image arrives. Paths starting with http load directly through
 * Glide, which caches the source on disk; any other path goes through MediaModelLoader and
 * MediaDataFetcher. The pager creates and removes pages, and one optional tap listener receives
 * taps both on the photo and on the space around it.
 */
package com.ali.babasecurity.privacyknight.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.manager.media.MediaCollection;
import com.ali.babasecurity.privacyknight.manager.media.loader.MediaDataFetcher;
import com.ali.babasecurity.privacyknight.manager.media.loader.MediaModelLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import java.util.ArrayList;

public final class PhotoPagerAdapter extends PagerAdapter {
    /**
     * Read when each page is created. Pages built before it is set get no photo-tap listener, but
     * their view-tap callback reads the field at tap time.
     */
    public PhotoViewAttacher.OnPhotoTapListener tapListener;
    private ArrayList<MediaCollection.MediaItem> items;
    private LayoutInflater inflater;
    private Activity activity;

    public PhotoPagerAdapter(Activity activity, ArrayList<MediaCollection.MediaItem> items) {
        this.items = items;
        this.activity = activity;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the page layout itself, so an identity comparison
        // is enough.
        return view == object;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        RelativeLayout layout = (RelativeLayout) this.inflater.inflate(R.layout.ci, container, false);
        final PhotoView view = (PhotoView) layout.findViewById(R.id.ok);
        final ImageView placeholder = (ImageView) layout.findViewById(R.id.ol);

        final String path = this.items.get(position).path;
        // An empty or null path also takes the second branch and is handed to MediaDataFetcher.
        if (!TextUtils.isEmpty(path) && path.startsWith("http")) {
            Glide.with(this.activity).load(path).diskCacheStrategy(DiskCacheStrategy.SOURCE).listener(new RequestListener() {
                @Override
                public final boolean onException(Exception exception, Object model, Target target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public final boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                    // Hides the placeholder once the image is ready; returning false still lets
                    // Glide put the image into the view.
                    placeholder.setVisibility(View.GONE);
                    return false;
                }
            }).into(view);
        } else {
            Glide.with(this.activity).using(new MediaModelLoader())
                    .load(new MediaDataFetcher(path))
                    .listener(new RequestListener() {
                        @Override
                        public final boolean onException(Exception exception, Object model, Target target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public final boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                            placeholder.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(view);
        }

        view.setOnPhotoTapListener(tapListener);
        // Taps outside the drawn photo are passed on as photo taps, so callers get one callback
        // for both.
        view.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public final void onViewTap(View v, float x, float y) {
                if (tapListener != null) tapListener.onPhotoTap(v, x, y);
            }
        });

        // The pager expects instantiateItem to add the page to the container itself.
        container.addView(layout);
        return layout;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the layout returned by instantiateItem, so removing it removes the whole
        // page.
        container.removeView((View) object);
    }

    @Override
    public final int getItemPosition(Object object) {
        // POSITION_NONE makes the pager discard and rebuild every page on notifyDataSetChanged, so
        // a changed list is always redrawn.
        return POSITION_NONE;
    }
}
