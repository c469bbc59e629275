package com.ali.babasecurity.privacyknight.app.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A adapter to render a list of app item preview info.
 * Should use with {@link RecyclerView}.
 */

public final class PreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The data item of adapter
     */
    public static final class AppItem {

        /**
         * The icon of app item
         */
        public Drawable icon;

        /**
         * The title (major text) of app item
         */
        public String label;

        /**
         * The detail (minor text) of app item
         */
        public String detail;

        public AppItem(Drawable icon, String label, String detail) {
            this.icon = icon;
            this.label = label;
            this.detail = detail;
        }
    }

    /**
     * Listener to receive item remove event in this adapter
     */
    public interface RemoveListener {
        void onItemRemoved(int index);
    }

    /**
     * Listener instance to receive item remove event in this adapter
     */
    public RemoveListener listener;

    /**
     * The items currently shown by the adapter
     */
    private ArrayList<AppItem> items = new ArrayList<>();

    private Activity activity;
    private int insertIndex;
    private Timer timer;
    private LayoutInflater inflater;

    public PreviewAdapter(Activity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }

    /**
     * The way to inset items to adapter.
     * @param newItems final item list
     * @param delay the delay of first item to show, unit: millisecond.
     *              <br/>
     *              For any other value than -1, adapter will add the first item after the delay,
     *              and insert each following item after a fixed short delay (200ms),
     *              until all items are shown.
     *              <br/>
     *              For -1, adapter will display all items instantly.
     */
    public final void setItems(final ArrayList<AppItem> newItems, int delay) {
        // A null list is ignored and the items shown stay as they are.
        if (null == newItems) { return; }
        // -1 replaces the whole list at once.
        if (delay == -1) {
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        } else {
            // Otherwise the new items are appended one per tick. E.g. delay 500 with 3 items: they
            // appear at 500, 700 and 900 ms, and the timer is cancelled at the 1100 ms tick.
            if (null != timer) {
                timer.cancel();
            }
            timer = new Timer();
            insertIndex = 0;
            timer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    // Timer ticks run on a background thread; adapter changes must happen on the
                    // UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            // Stops the timer once every new item has been added.
                            if (insertIndex >= newItems.size()) {
                                timer.cancel();
                            } else {
                                items.add(newItems.get(insertIndex++));
                                notifyItemInserted(items.size() - 1);
                            }
                        }
                    });
                }
            }, delay, 200);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(inflater.inflate(R.layout.dn, parent, false));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemHolder h = (ItemHolder)holder;
        h.icon.setImageDrawable(items.get(position).icon);
        h.title.setText(items.get(position).label);
        h.subtitle.setText(items.get(position).detail);
        // The holder travels in the tag so a click can read the row's current adapter position.
        h.container.setTag(h);
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    private final class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public RelativeLayout container;
        public ImageView icon;
        public ImageView badge;
        public TextView title;
        public TextView subtitle;

        public ItemHolder(View itemView) {
            super(itemView);
            container = (RelativeLayout) itemView.findViewById(R.id.t0);
            container.setOnClickListener(this);
            icon = (ImageView)itemView.findViewById(R.id.fa);
            title = (TextView)itemView.findViewById(R.id.fd);
            subtitle = (TextView)itemView.findViewById(R.id.fe);
            badge = (ImageView)itemView.findViewById(R.id.t2);
        }

        @Override
        public final void onClick(View v) {
            Object tag = v.getTag();
            if (tag instanceof ItemHolder) {
                // Reflects moves since binding; can be NO_POSITION (-1) while the row is being
                // removed.
                int index = ((ItemHolder)tag).getAdapterPosition();
                // Without a listener, a click removes nothing.
                if (null != listener) {
                    // Guards the removal against NO_POSITION and positions past the end.
                    if (index >= 0 && index < items.size()) {
                        listener.onItemRemoved(index);
                        items.remove(index);
                        notifyItemRemoved(index);
                    }
                }
            }
        }
    }
}
