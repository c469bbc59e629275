/*
 * Shows guide cards in a RecyclerView, one for each GuideItem in the public items list, which
 * callers fill. Tapping a card logs an event chosen by the item's kind and opens the item's target
 * activity in guide mode. Each bind first puts the icon and background back to the defaults the
 * view holder recorded from the inflated layout. It then applies the changes for kinds 0, 1 and 2,
 * so a recycled card does not keep another kind's look.
 */
package com.ali.babasecurity.privacyknight.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.ActionBarActivity;
import com.ali.babasecurity.privacyknight.util.BitmapUtils;
import com.ali.babasecurity.privacyknight.util.DensityUtil;
import com.ali.babasecurity.util.BitmapLoader;

import java.util.ArrayList;
import java.util.List;

public final class GuideAdapter extends RecyclerView.Adapter {
    public List<GuideItem> items = new ArrayList<>();
    Activity activity;
    private Resources resources;
    private int imageHeight;
    /**
     * One listener is shared by every card. It reads the item from the view tag set in
     * onBindViewHolder, so a view must be bound before it can be clicked. Kinds other than 0, 1
     * and 2 log nothing but still open their activity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            GuideItem item = (GuideItem) v.getTag();
            if (item.kind == 0) {
                StatisticsFacade.trackEvent("click_fake_crash");
            } else if (item.kind == 1) {
                StatisticsFacade.trackEvent("click_shake_shake");
            } else if (item.kind == 2) {
                StatisticsFacade.trackEvent("click_fake_blow");
            }
            Intent intent = new Intent(activity, item.targetActivity);
            intent.putExtra("INITIAL_VALUE_GUIDE_MODE", true);
            activity.startActivity(intent);
        }
    };

    public GuideAdapter(ActionBarActivity activity) {
        this.activity = activity;
        resources = this.activity.getResources();
        if (resources != null) {
            imageHeight = resources.getDisplayMetrics().heightPixels * 8 / 27;
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GuideViewHolder guideHolder = (GuideViewHolder) holder;
        GuideItem item = items.get(position);
        // The tag is how the shared click listener finds out which item was tapped.
        guideHolder.itemView.setTag(item);
        guideHolder.titleView.setText(item.title);
        guideHolder.checkBox.setChecked(item.checked);

        // If decoding a drawable throws OutOfMemoryError, the error is swallowed. The title and
        // check state stay bound, but the remaining steps of this bind are skipped.
        try {
            // Items with iconRes 0 or less set no image here, so the view keeps whatever image it
            // last showed, unless kind 2 sets one below.
            if (item.iconRes > 0) {
                Drawable drawable = activity.getResources().getDrawable(item.iconRes);
                guideHolder.iconView.setMaxHeight((int) DensityUtil.dpToPx(activity.getResources(), 87f));
                guideHolder.iconView.setImageDrawable(drawable);
            }
            guideHolder.itemView.setOnClickListener(clickListener);
            // Puts back the size, scale type and background recorded when the holder was created,
            // undoing what an earlier bind changed for kind 1 or 2.
            guideHolder.iconView.getLayoutParams().width = guideHolder.defaultIconWidth;
            guideHolder.iconView.getLayoutParams().height = guideHolder.defaultIconHeight;
            guideHolder.iconView.setScaleType(guideHolder.defaultScaleType);
            // newDrawable builds a new drawable from the shared constant state, so cards do not
            // share one drawable instance. A layout with no background gets none.
            guideHolder.container.setBackgroundDrawable(guideHolder.defaultBackground != null ? guideHolder.defaultBackground.newDrawable(resources) : null);

            switch (item.kind) {
                case 0: {
                    guideHolder.container.setBackgroundColor(0xff000000);
                    break;
                }
                case 1: {
                    // The background bitmap is loaded only after the container has been laid out.
                    // The listener removes itself on its first call, so it runs once per bind.
                    guideHolder.container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public final void onGlobalLayout() {
                            try {
                                // removeOnGlobalLayoutListener exists only from API 16 on, so
                                // older versions use the older removeGlobalOnLayoutListener name.
                                if (Build.VERSION.SDK_INT < 16) {
                                    guideHolder.container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                } else {
                                    guideHolder.container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                                // If loading or setting the bitmap fails, the error is printed and
                                // the card keeps the default background set above.
                                Bitmap background = BitmapLoader.loadBitmap(activity);
                                BitmapUtils.setViewBackground(guideHolder.container, BitmapUtils.bitmapToDrawable(activity, background));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                }
                case 2: {
                    // Kind 2 fills the whole card with one fixed image, center-cropped so it
                    // covers the area without distortion.
                    guideHolder.iconView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    guideHolder.iconView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    guideHolder.iconView.setImageResource(R.drawable.hc);
                    guideHolder.iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;
                }
            }
        } catch (java.lang.OutOfMemoryError ignored) {
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.b1, parent, false);
        return new GuideViewHolder(itemView);
    }

    @Override
    public final int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Orders by sortOrder, ascending. The kind field picks both the click event and the styling
     * applied during bind.
     */
    public static final class GuideItem implements Comparable {
        public String title;
        public int iconRes;
        public int sortOrder;
        public int kind;
        public Class<?> targetActivity;
        public boolean checked;

        public GuideItem() {
        }

        @Override
        public final int compareTo(Object o) {
            GuideItem anotherItem = (GuideItem) o;
            // Uses comparisons rather than subtraction, so extreme sortOrder values cannot
            // overflow. For example, 2 against 5 gives -1, and equal orders give 0.
            return this.sortOrder < anotherItem.sortOrder ? -1 : this.sortOrder > anotherItem.sortOrder ? 1 : 0;
        }
    }

    public static final class GuideViewHolder extends RecyclerView.ViewHolder {
        public final CheckBox checkBox;
        public final ImageView iconView;
        public final View container;
        public final TextView titleView;
        private final int defaultIconWidth;
        private final int defaultIconHeight;
        private final ImageView.ScaleType defaultScaleType;
        private final Drawable.ConstantState defaultBackground;

        /**
         * Records the layout's own icon size, scale type and background once, before any bind
         * changes them, so onBindViewHolder can put them back.
         */
        public GuideViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.g4);
            container = itemView.findViewById(R.id.g3);
            titleView = (TextView) itemView.findViewById(R.id.b9);
            checkBox = (CheckBox) itemView.findViewById(R.id.bn);
            defaultIconWidth = iconView.getLayoutParams().width;
            defaultIconHeight = iconView.getLayoutParams().height;
            defaultScaleType = iconView.getScaleType();
            defaultBackground = container.getBackground() != null ? container.getBackground().getConstantState() : null;
        }
    }
}
