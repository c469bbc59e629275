/*
 * Lists intruder photos stored under CameraController's storage directory in a RecyclerView. In
 * read-only mode each row only shows its image. Otherwise a tap either opens a full-screen
 * fragment at that photo or, in selection mode, toggles the photo's selected flag, and a long
 * press turns selection mode on. Selection state is kept on each IntruderPhoto and in the
 * selectionMode flag, both read when rows are rebound, and a SelectionListener is told when
 * selection starts or changes. setItems must supply a list before counts or selections are asked
 * for.
 */
package com.ali.babasecurity.privacyknight.app.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.activity.ActionBarActivity;
import com.ali.babasecurity.privacyknight.app.fragment.IntruderDetectionFullScreenFragment;
import com.ali.babasecurity.privacyknight.intruder.camera.CameraController;
import com.ali.babasecurity.privacyknight.packages.PackageContainer;
import com.ali.babasecurity.privacyknight.util.BitmapUtils;
import com.ali.babasecurity.privacyknight.util.DensityUtil;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.util.TimeUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public final class IntruderPhotoAdapter extends RecyclerView.Adapter {
    public SelectionListener selectionListener;
    /**
     * Used by both listeners and by onBindViewHolder; when true, every row shows its checkbox.
     */
    boolean selectionMode;
    /**
     * The full-screen fragment is given this same list object as its records.
     */
    List<IntruderPhoto> items;
    private int thumbWidth;
    private View emptyView;
    private int thumbHeight;
    private float thumbRatio;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private IntruderDetectionFullScreenFragment detailFragment;
    private ActionBarActivity activity;
    private int selectedCount = 0;
    /**
     * Stays null when the storage directory is empty, which makes getItemCount report 0 rows.
     */
    private String intruderDir = null;

    private boolean readOnly = false;

    /**
     * Leaves every field at its default, so the activity, the listeners and the thumbnail sizes
     * are not set.
     */
    public IntruderPhotoAdapter() {
    }

    public IntruderPhotoAdapter(ActionBarActivity activity, View emptyView, boolean readOnly) {
        this.activity = activity;
        selectionMode = false;
        this.emptyView = emptyView;
        // The trailing separator lets each photo's relative path be appended directly.
        if (!TextUtils.isEmpty(CameraController.storageDirectory)) {
            intruderDir = CameraController.storageDirectory + File.separatorChar;
        }


        // 计算缩略图尺寸
        thumbRatio = PrefsUtils.getFloat("pref.intruder_ratio");
        // Worked example: a 1080 px wide screen at density 3 gives a 12 px gap and a 1068 px
        // usable width. A stored ratio of 0.75 then gives a width of 267 and a height of 356.
        if (thumbRatio > 0) {
            int gap = (int) DensityUtil.dpToPx(this.activity.getResources(), 4f);
            final int containerWidth = this.activity.getResources().getDisplayMetrics().widthPixels - gap;
            thumbWidth = (int) (thumbRatio * containerWidth / 3);
        } else {
            // Without a stored ratio, the width is half the usable width at ratio 1.5, so 1068 px
            // gives 534 by 356.
            thumbRatio = 1.5f;
            int gap = (int) DensityUtil.dpToPx(this.activity.getResources(), 4f);
            final int containerWidth = this.activity.getResources().getDisplayMetrics().widthPixels - gap;
            thumbWidth = containerWidth / 2;
        }
        thumbHeight = (int) (thumbWidth / thumbRatio);
        this.readOnly = readOnly;

        // Read-only adapters create no listeners, so their rows ignore taps.
        if (!this.readOnly) {
            clickListener = new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    Object tag = v.getTag();
                    // A row not bound by this adapter has no tag and is ignored.
                    if (tag == null) {
                        return;
                    }
                    if (tag instanceof IntruderViewHolder) {
                        IntruderViewHolder holder = (IntruderViewHolder) tag;
                        if (selectionMode) {
                            // 选择模式
                            int position = holder.getAdapterPosition();
                            // -1 means the holder has no adapter position. That case, and a
                            // position beyond the list, both return without indexing the list.
                            if (position == -1 || position > items.size() - 1)
                                return;
                            IntruderPhoto item = items.get(position);

                            // The checkbox is toggled first and its new state is copied to the
                            // item, so the view and the data match.
                            holder.checkBox.setChecked(!holder.checkBox.isChecked());
                            item.selected = holder.checkBox.isChecked();
                            if (selectionListener != null) {
                                selectionListener.onSelectionChanged();
                            }
                        } else {
                            // 阅读模式
                            int pos = holder.getAdapterPosition();
                            if (pos == -1 || pos > items.size() - 1)
                                return;
                            // One fragment instance is reused for every tap; only its start
                            // position and records are updated before it replaces the activity's
                            // fragment container.
                            if (detailFragment == null) {
                                detailFragment = new IntruderDetectionFullScreenFragment();
                            }
                            detailFragment.initialPosition = pos;
                            detailFragment.records = items;
                            FragmentTransaction fg = IntruderPhotoAdapter.this.activity.getSupportFragmentManager().beginTransaction();
                            // The transaction is added to the back stack, so back returns to the
                            // grid. commitAllowingStateLoss lets the commit run even after the
                            // activity has saved its state.
                            fg.addToBackStack(null);
                            fg.replace(IntruderPhotoAdapter.this.activity.fragmentContainer.getId(), detailFragment).commitAllowingStateLoss();

                        }
                    }
                }
            };
            longClickListener = new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View v) {
                    // Only a long press outside selection mode has any effect. Returning true
                    // consumes it, so no click follows.
                    if (!selectionMode) {
                        Object tag = v.getTag();
                        if (tag == null) {
                            return false;
                        }
                        if (tag instanceof IntruderViewHolder) {
                            final int position = ((IntruderViewHolder) tag).getAdapterPosition();
                            if (position == -1 || position > items.size() - 1)
                                return false;

                            selectionMode = true;
                            // Marks the pressed photo, then rebinds every row so all checkboxes
                            // appear.
                            if (position >= 0 && position < items.size()) {
                                items.get(position).selected = true;
                            }
                            if (selectionListener != null) {
                                selectionListener.onSelectionStarted();
                            }
                            notifyDataSetChanged();
                            return true;
                        }
                    }
                    return false;
                }
            };
        }
    }

    /**
     * Recounts from scratch on each call, because the flags change through the listeners and
     * selectAll. items must be non-null.
     */
    public final int getSelectedCount() {
        selectedCount = 0;
        for (IntruderPhoto item : items) {
            if (item.selected)
                selectedCount++;
        }
        return selectedCount;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        IntruderViewHolder intruderViewHolder = (IntruderViewHolder) holder;
        final IntruderPhoto item = items.get(position);
        // Read-only rows get no tag or listeners, and they skip both Glide caches, so the image is
        // read from the file each time.
        if (readOnly) {
            intruderViewHolder.checkBox.setVisibility(View.GONE);
            Glide.with(activity).load(new File(intruderDir + item.path)).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(intruderViewHolder.thumbnailView);
        } else {
            // The holder itself is the tag the listeners use to find the adapter position.
            intruderViewHolder.itemView.setTag(intruderViewHolder);
            intruderViewHolder.thumbnailView.setMinimumHeight(thumbWidth);
            if (selectionMode) {
                intruderViewHolder.checkBox.setVisibility(View.VISIBLE);
                intruderViewHolder.checkBox.setChecked(item.selected);
            } else {
                intruderViewHolder.checkBox.setVisibility(View.GONE);
            }
            // Only the disk cache is skipped here. Glide center-crops the file to the override
            // size thumbHeight by thumbWidth, computed in the constructor.
            Glide.with(activity).load(new File(intruderDir + item.path)).diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop().override(thumbHeight, thumbWidth).into(intruderViewHolder.thumbnailView);
            // The checkbox does not take taps itself, so a tap reaches the row's click listener,
            // which toggles the checkbox.
            intruderViewHolder.checkBox.setClickable(false);
            intruderViewHolder.itemView.setOnClickListener(clickListener);
            intruderViewHolder.itemView.setOnLongClickListener(longClickListener);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(this.activity).
                inflate(R.layout.cf, parent, false);
        return new IntruderViewHolder(itemView);
    }

    @Override
    public final int getItemCount() {
        // Counting also updates the empty view: it is shown with an icon above its title when
        // there are no photos, and hidden otherwise. Read-only adapters leave it alone.
        if (!readOnly) {
            if (this.items == null || this.items.size() <= 0) {
                emptyView.findViewById(R.id.dh).setVisibility(View.VISIBLE);
                View basicEmptyView = emptyView.findViewById(R.id.dh);
                TextView titleView = (TextView) basicEmptyView.findViewById(R.id.h7);
                Drawable drawable = basicEmptyView.getResources().getDrawable(R.drawable.kj);
                // setCompoundDrawables uses the drawable's own bounds, so they are set to its
                // minimum size first; otherwise the drawable would not show.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                titleView.setCompoundDrawables(null, drawable, null, null);
                titleView.setText(R.string.hs);
            } else {
                emptyView.findViewById(R.id.dh).setVisibility(View.GONE);
            }
        }
        // Reports zero rows when no list is set or the storage directory is unknown.
        return (this.items == null || TextUtils.isEmpty(intruderDir)) ? 0 : items.size();
    }

    public final void setSelectionMode(boolean set) {
        selectionMode = set;
        notifyDataSetChanged();
    }

    /**
     * Sets every item's flag, then rebinds all rows so the checkboxes show the new state.
     */
    public final void selectAll(boolean selected) {
        if (selected) {
            for (IntruderPhoto item : this.items) {
                item.selected = true;
            }
        } else {
            for (IntruderPhoto item : this.items) {
                item.selected = false;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * A null list is ignored and the current list is kept.
     */
    public final void setItems(List<IntruderPhoto> items) {
        if (items != null) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    public final List<IntruderPhoto> getSelectedItems() {
        final List<IntruderPhoto> list = new ArrayList<>();
        IntruderPhoto item;
        // Holds the list's own monitor while scanning. The returned list is new, but it holds the
        // same photo objects.
        synchronized (this.items) {
            for (IntruderPhoto photo : this.items) {
                item = photo;
                if (item.selected) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    public interface SelectionListener {
        void onSelectionStarted();

        void onSelectionChanged();
    }

    public static final class IntruderViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnailView;
        private CheckBox checkBox;

        public IntruderViewHolder(View itemView) {
            super(itemView);
            thumbnailView = (ImageView) itemView.findViewById(R.id.g4);
            checkBox = (CheckBox) itemView.findViewById(R.id.oa);

        }
    }

    /**
     * One stored photo, identified by package name and capture time. dateHeader and sizeText are
     * computed once, at construction.
     */
    public static final class IntruderPhoto implements Comparable {
        public final String appName;
        public String path;
        public String packageName;
        public int index = 0;
        public String timeMillis;
        public String dateHeader;
        public final String sizeText;
        public boolean selected = false;
        private SoftReference<Bitmap> thumbnailRef = null;

        /**
         * timeMillis must be a decimal long string, or Long.valueOf throws NumberFormatException.
         */
        public IntruderPhoto(String packageName, String path, String timeMillis, int index) {
            this.packageName = packageName;
            this.path = path;
            this.timeMillis = timeMillis;
            this.index = index;

            appName = PackageContainer.getInstance().getAppLabel(this.packageName);
            String now = this.timeMillis;
            String date = "";
            // The current year and month must be read before setTimeInMillis moves the same
            // Calendar to the photo's time.
            Calendar calendar = Calendar.getInstance();
            int nowYear = calendar.get(Calendar.YEAR);
            int nowMonth = calendar.get(Calendar.MONTH);
            calendar.setTimeInMillis(Long.valueOf(now));
            int thenYear = calendar.get(Calendar.YEAR);
            int thenMonth = calendar.get(Calendar.MONTH);
            // There are three cases. The same year and month gives one fixed string. The same year
            // but another month gives the photo month's short name in the default locale. Any
            // other year gives a second fixed string.
            if (thenYear == nowYear) {
                if (nowMonth == thenMonth) {
                    // 本月
                    date = PrivacyShieldApplication.getInstance().getResources().getString(R.string.bs);
                } else {
                    // 同年的其他月份
                    date = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                }
            } else {
                // 其他年份
                date = PrivacyShieldApplication.getInstance().getResources().getString(R.string.ia);
            }

            dateHeader = date;
            // Holds TimeUtils' formatting of the capture time.
            sizeText = TimeUtils.formatDate(PrivacyShieldApplication.getInstance(), Long.valueOf(this.timeMillis));
        }

        @Override
        public final int compareTo(Object o) {
            IntruderPhoto anotherItem = (IntruderPhoto) o;
            // Compares the time strings in reverse order, so "1500" sorts before "1400".
            return -this.timeMillis.compareTo(anotherItem.timeMillis);
        }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof IntruderPhoto)) {
                return false;
            } else {
                IntruderPhoto param = (IntruderPhoto) o;
                // Two photos are equal when their package and time strings match; path and index
                // are not compared.
                return (this.packageName.equals(param.packageName) && this.timeMillis.equals(param.timeMillis));
            }
        }

        public final Bitmap getThumbnail() {
            // 检查是否能够加载图片
            Bitmap bitmap = null;
            // Decodes only when nothing is cached or the soft reference has been cleared; a
            // cleared bitmap is decoded again on the next call.
            if (thumbnailRef == null || thumbnailRef.get() == null) {
                if (TextUtils.isEmpty(path)) {
                    return bitmap;
                }
                try {
                    String pathName = CameraController.storageDirectory + File.separatorChar + this.path;
                    File file = new File(pathName);
                    // A missing file clears path, so every later call returns null at once through
                    // the empty check.
                    if (!file.exists()) {
                        this.path = null;
                        return bitmap;
                    } else {
                        bitmap = BitmapUtils.decodeSampledBitmap(pathName, 8);
                        thumbnailRef = new SoftReference<>(bitmap);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    return bitmap;
                }
            }
            bitmap = thumbnailRef.get();
            return bitmap;
        }
    }
}
