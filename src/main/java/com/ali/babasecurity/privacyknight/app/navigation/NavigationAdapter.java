/*
 * Fills a RecyclerView navigation list with a header at position 0 and one row per NaviItem after
 * it, so row n shows items.get(n - 1). Binding gives each row its icon, title, badge and hint dot,
 * stores the holder as the row's tag, and attaches one shared touch listener. That listener reads
 * the tag back to find the item, records that its hint was seen, and shades the row while it is
 * pressed. On release it reports the id to NaviItemListener, while header clicks go to
 * onHeaderClicked. updateItems refills the list the adapter was given in place and redraws every
 * row.
 */
package com.ali.babasecurity.privacyknight.app.navigation;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import java.util.List;

public final class NavigationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types from getItemViewType: only position 0 is the header.
     */
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_ITEM = 2;
    private final LayoutInflater inflater;
    public List<NaviItem> items;

    private final View.OnClickListener itemClickListener;
    private View.OnTouchListener touchListener;

    /**
     * The list is kept by reference, not copied, and updateItems later clears and refills this
     * same object.
     */
    public NavigationAdapter(Context context, final NaviItemListener listener, List<NaviItem> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
        // Despite its name, this listener is attached only to the header layout and reports a
        // header click.
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onHeaderClicked();
            }
        };

        // One instance serves every row, so its item and holder fields hold whichever row was
        // touched last.
        touchListener = new View.OnTouchListener() {
            private NaviItem item;
            private ItemViewHolder holder;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Object data = v.getTag();
                // A view whose tag is not an ItemViewHolder falls through to return true, so the
                // event is consumed with no action.
                if(data instanceof ItemViewHolder) {
                    holder = (ItemViewHolder) data;
                    item = holder.item;
                    // A holder that has not been bound yet has no item, so returning false lets
                    // the event pass on.
                    if(item == null) {
                        return false;
                    }

                    // Any touch event marks the hint as seen, but the dot only disappears at the
                    // row's next bind because nothing is redrawn here.
                    if(item.isHintPending()) {
                        PrefsUtils.putBoolean("NaviItem" + item.id, true).apply();
                    }


                    switch (event.getAction()) {
                        // Returning true on DOWN keeps the later UP and CANCEL events coming to
                        // this listener.
                        case MotionEvent.ACTION_DOWN:{
                            holder.container.setBackgroundColor(0xFFEFEFEF);
                            return true;

                        }
                        // Release clears the pressed shade and then reports the selection, whereas
                        // CANCEL clears it without reporting.
                        case MotionEvent.ACTION_UP: {
                            holder.iconView.setImageResource(item.iconRes);
                            holder.container.setBackgroundColor(Color.TRANSPARENT);

                            listener.onItemSelected(item.id);
                            return true;
                        }

                        case MotionEvent.ACTION_CANCEL: {
                            holder.iconView.setImageResource(item.iconRes);
                            holder.container.setBackgroundColor(Color.TRANSPARENT);
                            return true;
                        }
                        // Other actions, such as MOVE, are left unconsumed through the return
                        // false below.
                        default: {
                            break;
                        }


                    }

                    return false;
                }
                return true;
            }
        };

    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HEADER: {
                return new HeaderViewHolder(inflater.inflate(R.layout.cr, parent, false));
            }
            case TYPE_ITEM: {
                return new ItemViewHolder(inflater.inflate(R.layout.cs, parent, false));
            }
            default: {
                // getItemViewType yields only the two known types, so this branch is not reached
                // from it.
                return null;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(position == 0) {
            if(holder instanceof HeaderViewHolder) {
                ((HeaderViewHolder)holder).headerLayout.setOnClickListener(itemClickListener);
            }

        }else {
            if(holder instanceof ItemViewHolder) {
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                // Example: with 3 items, getItemCount is 4 and position 2 binds items.get(1).
                NaviItem item = items.get(position - 1);
                itemHolder.item = item;
                itemHolder.iconView.setImageResource(item.iconRes);
                if(item.isHintPending()) {
                    itemHolder.dotView.setVisibility(View.VISIBLE);
                }else {
                    itemHolder.dotView.setVisibility(View.GONE);
                }
                itemHolder.titleView.setText(item.titleRes);
                // The tag lets the shared touch listener find this holder, and so its current
                // item, from the touched view.
                itemHolder.container.setTag(itemHolder);
                itemHolder.container.setOnTouchListener(touchListener);
                itemHolder.newBadge.setVisibility(item.showBadge ? View.VISIBLE : View.GONE);
            }

        }
    }

    @Override
    public int getItemCount() {
        // A null list gives no rows at all, not even the header, and an empty list gives the
        // header alone.
        return items == null ? 0 : items.size() + 1 ;
    }

    /**
     * It extends ItemViewHolder, so its constructor also looks up the item-row view ids, and those
     * fields stay null where the header layout lacks them.
     */
    public final class HeaderViewHolder extends ItemViewHolder {
        public RelativeLayout headerLayout;


        public HeaderViewHolder(View view) {
            super(view);
            headerLayout = (RelativeLayout) view.findViewById(R.id.pd);

        }
    }

    /**
     * container is the whole inflated row, which carries the tag, the touch listener and the
     * pressed shade.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder{
        public ImageView iconView;
        public View container;
        public TextView titleView;
        public View newBadge;
        public ImageView dotView;
        public NaviItem item;


        public ItemViewHolder(View view) {
            super(view);
            container = view;
            titleView = (TextView) view.findViewById(R.id.pf);
            newBadge = view.findViewById(R.id.ph);
            iconView = (ImageView) view.findViewById(R.id.pe);
            dotView = (ImageView) view.findViewById(R.id.pg);

        }
    }

    /**
     * This changes the list passed to the constructor, so anything else holding that list sees the
     * change too, and notifyDataSetChanged rebinds every row, header included.
     */
    public void updateItems(List<NaviItem> naviItems) {
        items.clear();
        items.addAll(naviItems);
        notifyDataSetChanged();
    }
}
