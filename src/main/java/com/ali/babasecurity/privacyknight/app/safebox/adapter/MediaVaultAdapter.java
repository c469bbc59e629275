/*
 * Lists media buckets as rows with a cover image, a name, a count and a radio button, and tracks
 * one selected bucket. A tap on a row stores that row's bucketId in selectedId, rebinds every row
 * so only the matching radio stays checked, and reports the bucket to the listener. The view
 * holder's fields are filled through ButterKnife when the holder is created.
 */
package com.ali.babasecurity.privacyknight.app.safebox.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.manager.media.MediaCollection;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public final class MediaVaultAdapter extends RecyclerView.Adapter {

    public interface OnMediaSelectedListener {
        void onMediaSelected(String bucketId, String title);
    }

    /**
     * Public and read directly by getItemCount and onBindViewHolder; a caller that changes it must
     * call a notify method itself.
     */
    public List<MediaCollection.MediaItem> items = new ArrayList<>();
    private LayoutInflater inflater;
    public OnMediaSelectedListener listener;
    private Context context;

    /**
     * Null or empty means no bucket is chosen; in that state, rows whose bucketId is empty show as
     * checked.
     */
    public String selectedId;

    public MediaVaultAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MediaVaultViewHolder(inflater.inflate(R.layout.ch, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MediaVaultViewHolder viewHolder = (MediaVaultViewHolder) holder;
        final MediaCollection.MediaItem item = items.get(position);

        // The count text comes from item.height, converted with String.valueOf.
        viewHolder.mediaCount.setText(String.valueOf(item.height));
        if (!TextUtils.isEmpty(item.bucketName)) {
            viewHolder.mediaName.setText(String.valueOf(item.bucketName));
        } else {
            viewHolder.mediaName.setText(context.getString(R.string.a4));
        }

        Glide.with(context)
                .load(item.title)
                .centerCrop()
                .into(viewHolder.vaultCover);

        // A new listener is set on every bind so a recycled row reports the item it now shows, not
        // an earlier one.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedId = item.bucketId;
                // A full refresh is needed because the previously checked row must be rebound to
                // clear its radio.
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onMediaSelected(selectedId, item.bucketName);
                }
            }
        });

        // Example: selectedId "" with bucketId null is checked; selectedId "7" with bucketId "7"
        // is checked; selectedId "7" with an empty bucketId is unchecked.
        viewHolder.radioButton.setChecked((TextUtils.isEmpty(selectedId) && TextUtils.isEmpty(item.bucketId)) ? true :
                ((!TextUtils.isEmpty(selectedId) && selectedId.equals(item.bucketId)) ? true : false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class MediaVaultViewHolder extends RecyclerView.ViewHolder {
        MediaVaultViewHolder(View itemView) {
            super(itemView);
            // Fills the @BindView fields below through
            // MediaVaultAdapter$MediaVaultViewHolder_ViewBinding; the fields are package-private
            // so that class can assign them.
            ButterKnife.bind(this, itemView);
        }

        @BindView(R.id.og)
        ImageView vaultCover;

        @BindView(R.id.oh)
        TextView mediaName;

        @BindView(R.id.oi)
        TextView mediaCount;

        @BindView(R.id.oj)
        RadioButton radioButton;
    }
}
