/*
 * Feeds a grid of vault media to a RecyclerView as date header rows, image cells and video cells,
 * with an optional multi-select mode. Each VaultItem's getSize() value serves as the row's view
 * type (0 header, 1 or 3 image, 2 or 4 video). onCreateContentViewHolder and
 * onBindContentViewHolder switch on the same values, so each holder cast matches. A tap on a
 * thumbnail either goes to the listener as an item click or, in selection mode, toggles the
 * MediaItem in selectedItems and then reports onSelectionChanged. setItems, setSelectionMode and
 * selectAll change state and rebind everything, while clearSelection only changes state.
 */
package com.ali.babasecurity.privacyknight.app.safebox.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.adapter.HeaderFooterAdapter;
import com.ali.babasecurity.privacyknight.app.safebox.item.VaultItem;
import com.ali.babasecurity.privacyknight.manager.media.MediaCollection;
import com.ali.babasecurity.privacyknight.manager.media.loader.MediaDataFetcher;
import com.ali.babasecurity.privacyknight.manager.media.loader.MediaFileModel;
import com.ali.babasecurity.privacyknight.manager.media.loader.MediaModelLoader;
import com.ali.babasecurity.privacyknight.manager.media.loader.MediaDataFetcher2;
import com.ali.babasecurity.privacyknight.manager.media.loader.MediaTarget;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

public final class SafeBoxAdapter extends HeaderFooterAdapter {

    public interface OnSafeBoxActionListener {
        void onItemClick(MediaCollection.MediaItem mediaItem);

        void onSelectionChanged();
    }

    public OnSafeBoxActionListener listener;
    /**
     * While true, cells show checkboxes and thumbnail taps toggle selection instead of opening the
     * item; change it through setSelectionMode so the list is rebound.
     */
    public boolean selectionMode = false;
    private List<VaultItem> items = new ArrayList<>();
    /**
     * Side length in pixels of every square image cell and its container, fixed at construction.
     */
    private final int itemWidth;

    /**
     * Selected items based on MediaItems
     */
    public List<MediaCollection.MediaItem> selectedItems = new ArrayList<>();

    public SafeBoxAdapter(Context context) {
        super(context);
        this.context = context;

        Resources resources = context.getResources();
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        int horizonPadding = resources.getDimensionPixelSize(R.dimen.gv) * 4;
        // Three columns share the width left after four gaps of the padding dimension. Example: a
        // screen 1080 px wide with 8 px padding gives 1080 - 32 = 1048, and 1048 / 3 = 349 px
        // after integer division.
        itemWidth = (screenWidth - horizonPadding) / 3;
    }

    public void setSelectionMode(boolean enable) {
        selectionMode = enable;
        // Leaving selection mode drops the selection; entering it keeps whatever selectedItems
        // already holds.
        if (!selectionMode) {
            selectedItems.clear();
        }
        // Rebinds all rows so checkboxes appear or hide and cell scales reset to match the mode.
        notifyDataSetChanged();
    }

    public final void clearSelection() {
        // No notify call here: visible checkboxes and scales keep their old state until the next
        // rebind, so callers must refresh the list themselves.
        selectedItems.clear();
    }

    /**
     * Holder for image cells; the container and the thumbnail are sized and scaled together.
     */
    final class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        CheckBox checkBox;
        View container;

        ImageViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.pj);
            thumbnail = (ImageView) itemView.findViewById(R.id.pi);
            checkBox = (CheckBox) itemView.findViewById(R.id.bn);
        }
    }

    final class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        CheckBox checkBox;
        TextView nameText;
        TextView durationText;
        ImageView dimmer;

        VideoViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.pi);
            checkBox = (CheckBox) itemView.findViewById(R.id.bn);
            nameText = (TextView) itemView.findViewById(R.id.pl);
            durationText = (TextView) itemView.findViewById(R.id.pm);
            // dimmer is an overlay whose opacity is set on each bind.
            dimmer = (ImageView) itemView.findViewById(R.id.pk);
        }
    }

    private final class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView dateText;

        HeaderViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.om);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Types must match the getSize() values returned by getContentItemViewType; any other
        // value leaves holder null.
        switch (viewType) {
            /**
             * Create Header Holder
             */
            case 0:
                holder = new HeaderViewHolder(inflater.inflate(R.layout.cj, parent, false));
                break;

            /**
             * Create Image Holder
             */
            case 1:
                holder = new ImageViewHolder(inflater.inflate(R.layout.cu, parent, false));
                break;

            /**
             * Create Video Holder
             */
            case 2:
                holder = new VideoViewHolder(inflater.inflate(R.layout.cv, parent, false));
                break;

            // Type 3 uses the same image layout as type 1, and the bind switch handles both in one
            // case.
            case 3:
                holder = new ImageViewHolder(inflater.inflate(R.layout.cu, parent, false));
                break;

            case 4:
                holder = new VideoViewHolder(inflater.inflate(R.layout.cv, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder viewHolder, int itemPosition) {
        // Guards positions past the list, which getContentItemViewType also maps to type 0.
        if (itemPosition >= items.size()) {
            return;
        }

        // For header rows, time is read as epoch milliseconds and shown as an abbreviated month with
        // no day.
        final VaultItem vaultItem = items.get(itemPosition);

        // Switches on the same value that chose the holder type, which is what makes the casts
        // below valid.
        switch (vaultItem.getSize()) {

            /**
             * Bind Header
             */
            case 0:
                ((HeaderViewHolder) viewHolder).dateText.
                        setText(DateUtils.formatDateTime(context, vaultItem.time, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_MONTH_DAY));
                break;

            /**
             * Bind Image
             */
            case 1:
            case 3:

                final ImageViewHolder imageHolder = (ImageViewHolder) viewHolder;

                // Checkbox logic
                if (selectionMode) {
                    // Checked state is recomputed from selectedItems on every bind because the
                    // holder may be recycled from another item.
                    imageHolder.checkBox.setChecked(selectedItems.contains(vaultItem.item));

                    // The checkbox forwards its tap to the thumbnail so both go through one toggle
                    // path; the handler then overwrites the checkbox's own toggled state from
                    // selectedItems.
                    imageHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            imageHolder.thumbnail.performClick();
                        }
                    });

                    imageHolder.checkBox.setVisibility(View.VISIBLE);

                    // Set Scale
                    if (selectedItems.contains(vaultItem.item)) {
                        ViewCompat.setScaleY(imageHolder.container, 0.85f);
                        ViewCompat.setScaleX(imageHolder.container, 0.85f);
                        ViewCompat.setScaleY(imageHolder.thumbnail, 0.85f);
                        ViewCompat.setScaleX(imageHolder.thumbnail, 0.85f);
                    } else {
                        ViewCompat.setScaleY(imageHolder.container, 1.0f);
                        ViewCompat.setScaleX(imageHolder.container, 1.0f);
                        ViewCompat.setScaleY(imageHolder.thumbnail, 1.0f);
                        ViewCompat.setScaleX(imageHolder.thumbnail, 1.0f);
                    }
                } else {
                    // Outside selection mode, scale is reset to 1 in case the holder was last
                    // bound as a selected cell.
                    imageHolder.checkBox.setVisibility(View.GONE);
                    ViewCompat.setScaleY(imageHolder.container, 1.0f);
                    ViewCompat.setScaleX(imageHolder.container, 1.0f);
                    ViewCompat.setScaleY(imageHolder.thumbnail, 1.0f);
                    ViewCompat.setScaleX(imageHolder.thumbnail, 1.0f);
                }

                imageHolder.itemView.setBackgroundColor(context.getResources().getColor(R.color.d1));

                // Replaced on every bind so the listener captures the current vaultItem and
                // holder.
                imageHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Not in selection mode then execute this
                        if (!selectionMode) {
                            if (listener != null) {
                                listener.onItemClick(vaultItem.item);
                            }

                        } else {
                            // Selection mode to check/uncheck
                            if (!selectedItems.contains(vaultItem.item)) {
                                // contains and remove use MediaItem.equals, so checking contains
                                // first keeps taps from adding the same item twice.
                                selectedItems.add(vaultItem.item);
                            } else {
                                selectedItems.remove(vaultItem.item);
                            }
                            imageHolder.checkBox.setChecked(selectedItems.contains(vaultItem.item));

                            // UI response of selection change
                            if (selectedItems.contains(vaultItem.item)) {
                                // Animates over 150 ms to the same 0.85 or 1.0 scale that a later
                                // bind sets directly.
                                ViewCompat.animate(imageHolder.thumbnail).
                                        setDuration(150).
                                        scaleX(0.85f).
                                        scaleY(0.85f).
                                        setInterpolator(new LinearInterpolator());
                            } else {
                                ViewCompat.animate(imageHolder.thumbnail).
                                        setDuration(150).
                                        scaleX(1.0f).
                                        scaleY(1.0f).
                                        setInterpolator(new LinearInterpolator());
                            }

                            if (selectedItems.contains(vaultItem.item)) {
                                ViewCompat.animate(imageHolder.container).
                                        setDuration(150).
                                        scaleX(0.85f).
                                        scaleY(0.85f).
                                        setInterpolator(new LinearInterpolator());
                            } else {
                                ViewCompat.animate(imageHolder.container).
                                        setDuration(150).
                                        scaleX(1.0f).
                                        scaleY(1.0f).
                                        setInterpolator(new LinearInterpolator());
                            }

                            // The listener is told only after the list and the views are updated,
                            // so it can read the new selectedItems.
                            if (listener != null) {
                                listener.onSelectionChanged();
                            }
                        }
                    }
                });

                // Layout params may be null, in which case the cell keeps its inflated size.
                ViewGroup.LayoutParams imageParams = imageHolder.thumbnail.getLayoutParams();
                if (imageParams != null) {
                    imageParams.width = itemWidth;
                    imageParams.height = itemWidth;
                    imageHolder.thumbnail.setLayoutParams(imageParams);
                }
                ViewGroup.LayoutParams containerParams = imageHolder.container.getLayoutParams();
                if (containerParams != null) {
                    containerParams.width = itemWidth;
                    containerParams.height = itemWidth;
                    imageHolder.container.setLayoutParams(containerParams);
                }

                // Loads through the custom model loader with disk caching off, so Glide writes no
                // copy of the thumbnail to its disk cache; the application context ties the
                // request to the app rather than to this screen.
                Glide.with(PrivacyShieldApplication.getInstance())
                        .using(new MediaModelLoader())
                        .load(new MediaDataFetcher(vaultItem.item.path))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .centerCrop()
                        .into(imageHolder.thumbnail);
                break;

            /**
             * Bind Video
             */
            case 2:
            case 4:
                final VideoViewHolder videoHolder = (VideoViewHolder) viewHolder;
                final MediaCollection.MediaItem item = vaultItem.item;

                // Checkbox logic
                if (selectionMode) {
                    videoHolder.checkBox.setVisibility(View.VISIBLE);
                    // Unlike image cells, video cells show selection only through the checkbox; no
                    // scaling is applied.
                    videoHolder.checkBox.setChecked(selectedItems.contains(item));

                    videoHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            videoHolder.thumbnail.performClick();
                        }
                    });
                } else {
                    videoHolder.checkBox.setVisibility(View.GONE);
                }

                // Same toggle rules as the image case, but without any scale animation.
                videoHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!selectionMode) {
                            if (listener != null) {
                                listener.onItemClick(vaultItem.item);
                            }

                        } else {

                            if (!selectedItems.contains(item)) {
                                selectedItems.add(item);
                            } else {
                                selectedItems.remove(item);
                            }
                            videoHolder.checkBox.setChecked(selectedItems.contains(item));

                            if (listener != null) {
                                listener.onSelectionChanged();
                            }
                        }
                    }
                });

                // Strips the marker suffix from the name text taken from item.mimeType. Example:
                // "clip" followed by the marker gives pos 4 and shows "clip"; pos -1 (no marker)
                // or 0 (marker at the start) keeps the full text.
                int pos = item.mimeType.indexOf(".alibabamv");
                String displayName = item.mimeType;
                if (pos > 0) {
                    displayName = displayName.substring(0, pos);
                }
                videoHolder.nameText.setText(displayName);

                // API 11 and later take a float alpha from 0 to 1; older versions use
                // ImageView.setAlpha with a value from 0 to 255, where 128 is about half.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // Version 11
                    videoHolder.dimmer.setAlpha(0.5f);
                } else { // Under version 11
                    videoHolder.dimmer.setAlpha(128);
                }

                // Fill the duration here
                if (item.rotation > 0) {
                    // rotation is treated as milliseconds and cut to whole seconds. Example: 83500
                    // gives 83, shown as 01:23; zero or negative values hide the text instead.
                    videoHolder.durationText.setText(DateUtils.formatElapsedTime(item.rotation / 1000));
                    videoHolder.durationText.setVisibility(View.VISIBLE);
                } else {
                    videoHolder.durationText.setVisibility(View.GONE);
                }

                // Video thumbnails use a different loader and model than images, add a cross-fade,
                // and keep Glide's default caching.
                Glide.with(PrivacyShieldApplication.getInstance())
                        .using(new MediaDataFetcher2())
                        .load(new MediaFileModel(item.path))
                        .listener(new RequestListener() {
                            // Both callbacks cast the model to MediaTarget, so any other model
                            // throws ClassCastException.
                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                                ((MediaTarget) model).cleanup();
                                // Returning false lets Glide still place the resource in the view;
                                // cleanup runs on both success and failure.
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                                ((MediaTarget) model).cleanup();
                                // Returning false keeps Glide's normal error handling for the
                                // target.
                                return false;
                            }
                        })
                        .crossFade()
                        .centerCrop()
                        .into(videoHolder.thumbnail);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A VaultItem of size 0 is reported as type 0 here; every other position falls through to
        // the parent adapter's typing.
        if (position < items.size()) {
            VaultItem vaultItem = items.get(position);
            if (vaultItem.getSize() == 0) {
                return 0;
            }
        }

        return super.getItemViewType(position);
    }

    @Override
    public int getContentCount() {
        return items.size();
    }

    @Override
    public int getContentItemViewType(int position) {
        // Positions past the list map to 0, the header type.
        return position >= items.size() ? 0 : items.get(position).getSize();
    }

    public final void setItems(List<VaultItem> list) {
        items.clear();
        // The items are copied, so later changes to the caller's list are not seen without another
        // setItems call; the selection is not cleared here.
        items.addAll(list);
        notifyDataSetChanged();
    }

    public final void selectAll(boolean selected) {
        // Starting from an empty list means selectAll(false) deselects everything and
        // selectAll(true) does not repeat earlier selections.
        selectedItems.clear();

        if (selected) {
            for (VaultItem item : items) {
                // Headers (size 0) and rows with no MediaItem are never selected.
                if (item.item == null || item.getSize() == 0) {
                    continue;
                }
                selectedItems.add(item.item);
            }
        }

        notifyDataSetChanged();
    }

    private Context context;
}
