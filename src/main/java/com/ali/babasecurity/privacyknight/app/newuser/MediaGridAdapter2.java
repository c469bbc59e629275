/*
 * Shows media items as a grid of thumbnails with checkboxes, below or between the rows that
 * HeaderFooterAdapter adds. Callers must assign `items` and `selected` before any row is bound,
 * because binding reads both lists directly. Selection lives only in the shared `selected` list:
 * tapping a thumbnail or its checkbox adds or removes the item, updates the checkbox and then
 * calls `listener`. Each thumbnail is decoded by Glide from the item's file path at a fixed size,
 * with no disk caching.
 */
package com.ali.babasecurity.privacyknight.app.newuser;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.adapter.HeaderFooterAdapter;
import com.ali.babasecurity.privacyknight.manager.media.MediaCollection.MediaItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.List;

final class MediaGridAdapter2 extends HeaderFooterAdapter {
    List<MediaItem> items;
    List<MediaItem> selected;
    OnSelectionChangedListener listener;
    /**
     * Target decode size for every thumbnail, passed to Glide's override in
     * onBindContentViewHolder.
     */
    private final int thumbWidth;
    private final int thumbHeight;

    MediaGridAdapter2(Context context) {
        super(context);
        // screen width minus the horizontal spacing on both sides
        thumbWidth = (context.getResources().getDisplayMetrics().widthPixels - context.getResources().getDimensionPixelSize(R.dimen.gv) * 2) ;
        // Fixed thumbnail height taken from a dimension resource, not from the screen.
        thumbHeight = context.getResources().getDimensionPixelSize(R.dimen.h7);
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
        final MediaViewHolder viewHolder;
        final View view = inflater.inflate(R.layout.cv, parent, false);
        viewHolder = new MediaViewHolder(view);
        return viewHolder;

    }

    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final MediaItem item = items.get(position);
        final MediaViewHolder holder = (MediaViewHolder) viewHolder;
        // Recycled holders may have shown another item, so the checked state is reset from the
        // selection on every bind.
        holder.checkBox.setChecked(selected.contains(item));
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox forwards its click to the thumbnail, so both share one toggle path;
                // the checkbox's own toggle is then overwritten by the setChecked call in that
                // handler.
                holder.thumbnail.performClick();
            }
        });
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle by membership: an item not yet in `selected` is added and its box
                // checked, and a second tap removes it.
                final boolean select = !selected.contains(item);
                if (select) {
                    selected.add(item);
                } else {
                    selected.remove(item);
                }
                // Reads membership again rather than using `select`, so the box always matches the
                // list.
                holder.checkBox.setChecked(selected.contains(item));
                if (listener != null) {
                    listener.onSelectionChanged();
                }
            }
        });
        // The title shows the item's `mimeType` field.
        holder.titleText.setText(item.mimeType);
        // Both branches give the overlay about half opacity: 0.5 as a float, or 128 out of 255
        // through ImageView's integer setter on older platforms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            holder.overlay.setAlpha((float) 0.5);//For HoneyComb+
        } else {
            holder.overlay.setAlpha(128);//For Pre-HoneyComb
        }
        if (item.rotation > 0) {
            // `rotation` is handled as milliseconds here; for example 65000 becomes 65 seconds and
            // is shown as "01:05".
            holder.durationText.setText(DateUtils.formatElapsedTime(item.rotation / 1000));
            holder.durationText.setVisibility(View.VISIBLE);
        } else {
            // A zero or negative value hides the duration label and frees its space.
            holder.durationText.setVisibility(View.GONE);
        }
        // Glide is tied to the application context, not the activity; DiskCacheStrategy.NONE
        // writes nothing to disk, and override plus centerCrop decode and crop to the fixed
        // thumbnail size.
        Glide.with(PrivacyShieldApplication.getInstance())
                .load(new File(item.path))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .crossFade()
                .override(thumbWidth, thumbHeight)
                .centerCrop()
                .into(holder.thumbnail);
    }

    @Override
    public int getContentCount() {
        return items.size();
    }

    @Override
    public int getContentItemViewType(int position) {
        // All content rows share a single view type.
        return 0;
    }

    /**
     * Keeps the caller's list reference as it is and rebinds every row; `selected` is left
     * unchanged.
     */
    void setItems(List<MediaItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    final class MediaViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        ImageView thumbnail;
        CheckBox checkBox;
        TextView titleText, durationText;
        ImageView overlay;

        MediaViewHolder(View view) {
            super(view);
            this.itemView = view;
            thumbnail = (ImageView) view.findViewById(R.id.pi);
            checkBox = (CheckBox) view.findViewById(R.id.bn);
            titleText = (TextView) view.findViewById(R.id.pl);
            durationText = (TextView) view.findViewById(R.id.pm);
            overlay = (ImageView) view.findViewById(R.id.pk);
        }
    }

    /**
     * Called after every toggle, with no arguments; receivers read `selected` themselves.
     */
    interface OnSelectionChangedListener {
        void onSelectionChanged();
    }
}
