/*
 * Shows media items in a grid of square cells inside a header/footer adapter, and tracks selection
 * in a list that the owner supplies. Binding a cell reads `selected` to set its checkbox and
 * scale. A tap on either the thumbnail or the checkbox toggles the item in that shared list,
 * animates the cell between full and 85% scale, and then tells selectionListener. Cell size is
 * fixed once in the constructor from the screen width, and Glide loads each thumbnail from the
 * item's file path. Both items and selected must be assigned before the grid is bound.
 */
package com.ali.babasecurity.privacyknight.app.newuser;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.adapter.HeaderFooterAdapter;
import com.ali.babasecurity.privacyknight.manager.media.MediaCollection;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

final class MediaGridAdapter extends HeaderFooterAdapter {

    /**
     * Read by getContentCount and by binding, so it must be set, for example through setItems,
     * before the adapter is attached.
     */
    List<MediaCollection.MediaItem> items;
    /**
     * Owned by the caller and changed here on every tap; lookups use contains and remove, so item
     * equality decides which cell shows as checked.
     */
    List<MediaCollection.MediaItem> selected;

    OnSelectionChangedListener selectionListener;

    private final int itemSize;

    MediaGridAdapter(Context context) {
        super(context);
        // Three equal columns: the screen width minus four times R.dimen.gv, divided by three with
        // integer truncation; for example a 1080-pixel width and a 12-pixel dimension give (1080 -
        // 48) / 3 = 344 pixels per side.
        itemSize =
                (context.getResources().getDisplayMetrics().widthPixels - context.getResources()
                        .getDimensionPixelSize(R.dimen.gv) * 4) / 3;
    }

    @Override public final RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.cu, parent, false);
        return new MediaViewHolder(view);
    }

    @Override public final int getContentCount() {
        return items.size();
    }

    @Override public final int getContentItemViewType(int position) {
        return 0;
    }

    @Override public final void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        final MediaCollection.MediaItem item = items.get(position);
        final MediaViewHolder mediaHolder = (MediaViewHolder) holder;
        mediaHolder.checkBox.setChecked(selected.contains(item));
        // The checkbox forwards its click to the thumbnail, so both paths run the same toggle
        // once.
        mediaHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mediaHolder.thumbnail.performClick();
            }
        });
        mediaHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!selected.contains(item)) {
                    selected.add(item);
                } else {
                    selected.remove(item);
                }
                // Resets the checkbox from the list, overriding the toggle the checkbox applied to
                // itself when it was clicked.
                mediaHolder.checkBox.setChecked(selected.contains(item));
                animateScale(selected.contains(item), mediaHolder.thumbnail);
                animateScale(selected.contains(item), mediaHolder.background);
                if (selectionListener != null) {
                    selectionListener.onMediaSelectionChanged();
                }
            }
        });
        // Snaps the scale to the selection state before animating, because a recycled holder keeps
        // whatever scale the previous item left; the animations that follow then target the value
        // already set.
        if (selected.contains(item)) {
            ViewCompat.setScaleY(mediaHolder.background, 0.85f);
            ViewCompat.setScaleX(mediaHolder.background, 0.85f);
            ViewCompat.setScaleY(mediaHolder.thumbnail, 0.85f);
            ViewCompat.setScaleX(mediaHolder.thumbnail, 0.85f);
        } else {
            ViewCompat.setScaleY(mediaHolder.background, 1f);
            ViewCompat.setScaleX(mediaHolder.background, 1f);
            ViewCompat.setScaleY(mediaHolder.thumbnail, 1f);
            ViewCompat.setScaleX(mediaHolder.thumbnail, 1f);
        }
        animateScale(selected.contains(item), mediaHolder.thumbnail);
        animateScale(selected.contains(item), mediaHolder.background);

        // Both views are forced to itemSize squares; a view without layout params keeps its
        // inflated size.
        ViewGroup.LayoutParams params = mediaHolder.thumbnail.getLayoutParams();
        if (null != params) {
            params.width = itemSize;
            params.height = itemSize;
            mediaHolder.thumbnail.setLayoutParams(params);
        }
        ViewGroup.LayoutParams backgroundParams = mediaHolder.background.getLayoutParams();
        if (null != backgroundParams) {
            backgroundParams.width = itemSize;
            backgroundParams.height = itemSize;
            mediaHolder.background.setLayoutParams(backgroundParams);
        }
        // Loaded through the application instance, so the request is not tied to an activity
        // lifecycle; centerCrop fills the square cell.
        Glide.with(PrivacyShieldApplication.getInstance()).load(new File(item.path)).centerCrop().into(
                mediaHolder.thumbnail);
    }

    /**
     * Stores the caller's list itself, not a copy, then rebinds everything.
     */
    final void setItems(List<MediaCollection.MediaItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Scales to 0.85 when add is true and back to 1.0 otherwise, linearly over 200 ms; the
     * ViewCompat animation starts on its own without a start call.
     */
    private static void animateScale(boolean add, View view) {
        if (add) {
            ViewCompat.animate(view).setDuration(200).scaleX(0.85f)
                    .scaleY(0.85f).setInterpolator(new LinearInterpolator());
        } else {
            ViewCompat.animate(view).setDuration(200).scaleX(1.0f)
                    .scaleY(1.0f).setInterpolator(new LinearInterpolator());
        }
    }

    /**
     * Caches the inflated cell's three child views so binding does no view lookups.
     */
    private final class MediaViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        ImageView thumbnail;
        CheckBox checkBox;
        View background;

        MediaViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            background = itemView.findViewById(R.id.pj);
            thumbnail = (ImageView) itemView.findViewById(R.id.pi);
            checkBox = (CheckBox) itemView.findViewById(R.id.bn);
        }
    }

    /**
     * Called after each tap-driven toggle, but not when binding or setItems changes the data.
     */
    interface OnSelectionChangedListener {
        void onMediaSelectionChanged();
    }
}
