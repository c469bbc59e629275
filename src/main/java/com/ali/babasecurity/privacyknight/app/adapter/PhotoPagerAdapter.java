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

import com.a.a.e_2;
import com.a.a.d.b.b_2;
import com.a.a.h.d;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.photoview.PhotoView;
import com.ali.babasecurity.privacyknight.app.photoview.PhotoViewer;
import com.ali.babasecurity.privacyknight.manager.media.MediaCollection;
import com.ali.babasecurity.privacyknight.manager.media.loader.MediaDataFetcher;
import com.ali.babasecurity.privacyknight.manager.media.loader.MediaModelLoader;

import java.util.ArrayList;

/**
 * One page per media item. Each page is a zoomable PhotoView with a placeholder image on top that
 * is hidden once the image has loaded.
 */
public final class PhotoPagerAdapter extends PagerAdapter {
    public PhotoViewer.OnPhotoTapListener tapListener;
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
        // items must be non-null, because it is used directly for the count and for every page.
        return this.items.size();
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page layout itself as the key object, so identity comparison
        // is enough.
        return view == object;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        RelativeLayout layout = (RelativeLayout) this.inflater.inflate(R.layout.ci, container, false);
        final PhotoView view = (PhotoView) layout.findViewById(R.id.ok);
        final ImageView placeholder = (ImageView) layout.findViewById(R.id.ol);

        final String s = this.items.get(position).path;
        // Paths starting with "http" load as remote addresses. Every other path, including an
        // empty or null one, goes through MediaModelLoader and MediaDataFetcher.
        if (!TextUtils.isEmpty(s) && s.startsWith("http")) {
            e_2.a(this.activity).a(s).a(b_2.SOURCE).a(new d() {
                @Override
                public final boolean b(Object exception) {
                    return false;
                }

                @Override
                public final boolean a(Object resource) {
                    // The placeholder is hidden only on a successful load. On failure it stays
                    // visible.
                    placeholder.setVisibility(View.GONE);
                    return false;
                }
            }).a(view);
        } else {
            e_2.a(this.activity).a(new MediaModelLoader())
                    .a(new MediaDataFetcher(s))
                    .a(new d() {
                        @Override
                        public final boolean b(Object exception) {
                            return false;
                        }

                        @Override
                        public final boolean a(Object resource) {
                            placeholder.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .a(view);
        }

        // The photo-tap listener is taken from the field when the page is built, so pages created
        // earlier keep the old one. The view-tap callback below reads the field at tap time.
        view.setOnPhotoTapListener(tapListener);
        view.setOnViewTapListener(new PhotoViewer.OnViewTapListener() {
            @Override
            public final void onViewTap() {
                if (tapListener != null) tapListener.onViewTapped();
            }
        });

        container.addView(layout);
        return layout;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public final int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager destroy and rebuild every page on notifyDataSetChanged, so
        // changes to the item list show up.
        return POSITION_NONE;
    }
}
