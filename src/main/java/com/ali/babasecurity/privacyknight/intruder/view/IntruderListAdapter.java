/*
 * Binds IntruderLogItem records to list rows and also supplies the sticky header views for them.
 * Each row shows the item's time info, its package label and an icon looked up through
 * PackageContainer. When a preview bitmap exists, the row also shows it, and clicking it opens
 * ImageShowActivity. Headers are inflated by createViewHolder and filled by bindTitle with the
 * item's intruderTimeText, the same text getStableId folds into a number. IntruderListActivity
 * fills items directly and then calls notifyDataSetChanged.
 */
package com.ali.babasecurity.privacyknight.intruder.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.ImageShowActivity;
import com.ali.babasecurity.privacyknight.stickyheader.StickyHeaderAdapter;
import com.ali.babasecurity.privacyknight.intruder.camera.CameraController;
import com.ali.babasecurity.privacyknight.intruder.model.IntruderLogItem;
import com.ali.babasecurity.privacyknight.packages.PackageContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class IntruderListAdapter extends RecyclerView.Adapter implements StickyHeaderAdapter {

    /**
     * Package-private so IntruderListActivity can replace the contents directly; it does so on the
     * UI thread and then notifies.
     */
    List<IntruderLogItem> items = new ArrayList<IntruderLogItem>();

    /**
     * Kept so a preview click can launch ImageShowActivity from this activity.
     */
    Activity activity;

    public IntruderListAdapter(Activity activity) {
        // With stable ids on, RecyclerView matches rows across notifyDataSetChanged using
        // getItemId, which here is the item's hashCode.
        setHasStableIds(true);
        this.activity = activity;
    }

    private IntruderLogItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching keeps the row's XML layout params, and
        // RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cd, parent, false);
        IntruderViewHolder viewHolder = new IntruderViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        IntruderViewHolder viewHolder = (IntruderViewHolder)holder;
        final IntruderLogItem item = getItem(position);
        viewHolder.nameView.setText(item.intruderTimeInfo);

        String packageName = item.packageName;
        viewHolder.hintView.setText(viewHolder.itemView.getContext().getResources().getString(R.string.g9));
        viewHolder.sizeView.setText(item.packageLabel);
        viewHolder.iconView.setImageDrawable(PackageContainer.getInstance().getIcon(packageName));

        Bitmap bitmap = item.getBitmap();
        // Both branches set visibility because holders are recycled; without the GONE branch a
        // reused row would keep a previous item's preview.
        if (bitmap != null) {
            viewHolder.previewView.setVisibility(View.VISIBLE);
            viewHolder.previewView.setImageBitmap(bitmap);
            viewHolder.previewView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Joins the storage directory and the stored file name, e.g. "dir" and "a.jpg"
                    // become "dir/a.jpg" on Android; an empty imagePath passes "" instead.
                    ImageShowActivity.start(activity, (!TextUtils.isEmpty(item.imagePath)) ? CameraController.storageDirectory + File.separatorChar + item.imagePath : "");
                }
            });
        } else {
            viewHolder.previewView.setVisibility(View.GONE);
        }

    }

    @Override
    public long getStableId(int position) {
        // Same 31-multiplier polynomial as String.hashCode but summed in a long, e.g. "ab" gives
        // 31*97+98 = 3105; it wraps only once the sum passes the long range.
        char[] chars = getItem(position).intruderTimeText.toCharArray();
        long sum = 0;
        for (int i=0; i<chars.length; i++) {
            sum = 31 * sum + (long)chars[i];
        }
        return sum;
    }

    /**
     * The row id depends entirely on IntruderLogItem's own hashCode implementation.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).hashCode();
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        // Inflating with a null parent drops the XML root's layout params, which is why
        // TitleViewHolder sets MATCH_PARENT width and WRAP_CONTENT height itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ce, null, false);
        TitleViewHolder viewHolder = new TitleViewHolder(view);
        return viewHolder;
    }

    @Override
    public void bindTitle(RecyclerView.ViewHolder viewHolder, int position) {
        ((TitleViewHolder)viewHolder).titleView.setText(getItem(position).intruderTimeText);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class TitleViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        public TitleViewHolder(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            titleView = (TextView) itemView.findViewById(R.id.o_);
        }

    }

    /**
     * Looks up each row's subviews once per inflated view, so binding does not repeat
     * findViewById.
     */
    static final class IntruderViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private TextView nameView;
        private TextView hintView;
        private ImageView iconView;
        private ImageView previewView;
        private TextView sizeView;

        public IntruderViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            nameView = (TextView)itemView.findViewById(R.id.o9);
            iconView = (ImageView)itemView.findViewById(R.id.o5);
            previewView = (ImageView)itemView.findViewById(R.id.o8);
            hintView = (TextView)itemView.findViewById(R.id.o6);
            sizeView = (TextView)itemView.findViewById(R.id.o7);
        }

    }

}
