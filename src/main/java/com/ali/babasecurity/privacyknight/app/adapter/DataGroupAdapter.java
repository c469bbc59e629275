/*
 * Turns a scan result's items, bucketed by integer type key, into an expandable list where each
 * group row shows up to two items inline and the remaining items appear as child rows.
 * updateGroups fills the groups list in ascending key order, and every position-based getter reads
 * from that list. updateGroups also stores the scan result that bindChildItem reads favicons from,
 * so it has to run before any row is bound. Two shared click listeners carry state through view
 * tags: one reads an Integer group position and flips GroupItem.expanded. The other reads the item
 * itself and toggles its checked flag, which countSelected later tallies.
 */
package com.ali.babasecurity.privacyknight.app.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.fragment.PrivacyCleanupFragment;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ali.babasecurity.privacyknight.feature.FeatureTable;
import com.ali.babasecurity.privacyknight.privacycleaner.task.model.CleanTarget;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.result.BrowserResult;
import com.ali.babasecurity.util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Adapter for rendering sensitive data groups.<br/>
 * This adapter provides two types of view: Group and Child.<br/>
 * A Group represents a category of sensitive data (title, summary text and up to two preview items),
 * and a Child represents a single sensitive data item (its icon, title and address).<br/>
 * A Child can be checked for cleaning.<br/>
 * <b>Note:</b> Only groups with more than two items have Child views; the first two items are shown in the group view.<br/>
 */

public final class DataGroupAdapter extends BaseExpandableListAdapter {

    /**
     * Structure to hold all of scanned sensitive data items
     */
    public List<GroupItem> groups = new ArrayList<>();

    /**
     * Hide the group header icon
     */
    public boolean hideIcons = false;

    /**
     * Used by getGroupView to resolve the summary string resource for the count label.
     */
    private final Context context;
    private LayoutInflater inflater;
    /**
     * Shared by every expand button and every child's more button; the clicked view's tag must be
     * the Integer group position or the click is ignored.
     */
    private View.OnClickListener expandClickListener;
    /**
     * Shared by every check box; expects the bound BrowserItem as the view tag.
     */
    private View.OnClickListener checkClickListener;
    /**
     * Stored by updateGroups and queried by bindChildItem for favicon bytes.
     */
    private BrowserResult scanResult;

    /**
     * Listener to receive groups expand/collapse event
     */
    public interface GroupActionListener {
        void onGroupExpanded(int groupPosition);
        void onGroupCollapsed(int groupPosition);
    }

    /**
     * Listener to receive a child select/unselect event
     */
    public interface CheckListener {
        /**
         * Receives the item's new checked value, after the flag has already been flipped.
         */
        void onCheckedChanged(boolean checked);
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        return getChildItem(groupPosition, childPosition);
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        // Every child gets the same id; hasStableIds returns false to match.
        return 0;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        GroupItem group = getGroupItem(groupPosition);
        // The first two items are drawn inside the group row, so only the rest become children: 5
        // items give 3 children, while 2 or fewer give none.
        if (null != group && null != group.items && (group.items.size() > 2)) {
            return group.items.size() - 2;
        }
        return 0;
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return getGroupItem(groupPosition);
    }

    @Override
    public final int getGroupCount() {
        return groups.size();
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Create an instance of adapter.
     * @param context current context
     * @param groupListener the listener of group expand/collapse event
     * @param checkListener the listener of child select/unselect event
     */
    public DataGroupAdapter(Context context,
                            GroupActionListener groupListener,
                            CheckListener checkListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        this.expandClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Object tag = v.getTag();
                // Clicks on views that were never bound with a group position do nothing.
                if (!(tag instanceof Integer)) {
                    return;
                }
                final Map<String,String> statsMap = new HashMap<>();
                switch (v.getId()) {
                    case R.id.gf: { // expand button
                        // Hides the pressed button at once; later binds set its visibility again
                        // from the expanded flag.
                        v.setVisibility(View.GONE);
                        // The model flag is set before the listener is told, so any rebind the
                        // listener triggers already sees the new state.
                        getGroupItem((Integer)tag).expanded = true;
                        groupListener.onGroupExpanded((Integer)tag);
                        statsMap.put("clear_data_expand", "true");
                        StatisticsFacade.trackEvent("click_expand_data", statsMap);
                        break;
                    }
                    // Also reached from a child's more button, which uses this same id.
                    case R.id.g_: { // shrink button
                        v.setVisibility(View.GONE);
                        getGroupItem((Integer)tag).expanded = false;
                        groupListener.onGroupCollapsed((Integer)tag);
                        statsMap.put("clear_data_expand", "false");
                        StatisticsFacade.trackEvent("click_expand_data", statsMap);
                        break;
                    }
                }
            }
        };
        this.checkClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Object tag = v.getTag();
                if (!(tag instanceof BrowserResult.BrowserItem)) { return; }

                BrowserResult.BrowserItem child = (BrowserResult.BrowserItem) tag;
                // Toggles the flag on the shared item object itself, so countSelected sees the
                // change without any copy.
                child.checked = !child.checked;
                checkListener.onCheckedChanged(child.checked);
                // Asks the list to rebind its rows after the flag changes.
                DataGroupAdapter.this.notifyDataSetChanged();

                final Map<String,String> statsMap = new HashMap<>();
                // Item details are added only when DeviceUtils.isRegionAllowed returns true;
                // otherwise the event is still sent, with an empty map.
                if (DeviceUtils.isRegionAllowed(context)) {
                    statsMap.put("clear_data_checked", String.valueOf(child.checked));
                    statsMap.put("clear_data_type", String.valueOf(((BrowserResult.BrowserItem) tag).type));
                    statsMap.put("clear_data_name", ((BrowserResult.BrowserItem) tag).title);
                    statsMap.put("clear_data_addr", ((BrowserResult.BrowserItem) tag).url);
                }
                StatisticsFacade.trackEvent("privacy_data_choice", statsMap);
            }
        };
    }

    /**
     * Caches a group row's views; firstChild and secondChild wrap the two inline preview rows so
     * they bind through the same path as child rows.
     */
    private static final class GroupHolder {
        public View header;

        public TextView groupTitle;
        public TextView groupCount;
        public View expandButton;
        public View firstPreview;
        public View secondPreview;

        public ChildHolder firstChild;
        public ChildHolder secondChild;
    }

    /**
     * Views of one item row, filled by createChildHolder for both the child layout and the group's
     * preview rows.
     */
    private static final class ChildHolder {
        public View checkBox;
        public CircleImageView icon;
        public TextView title;
        public TextView subtitle;
        public View moreButton;
    }

    /**
     * Rebuilds groups from the scan result's type map in ascending key order using the TreeSet and
     * GroupItem.compareTo; for example, keys 999, 1 and 51 become 1, 51, 999. New GroupItems start
     * collapsed, so earlier expanded flags are not carried over. Returns the adapter's own list.
     */
    public final List<GroupItem> updateGroups(BrowserResult scanResult) {
        this.scanResult = scanResult;
        Set<Map.Entry<Integer, List<BrowserResult.BrowserItem>>> entries = scanResult.itemsByType.entrySet();
        TreeSet<GroupItem> sorted = new TreeSet<>();

        for (Map.Entry<Integer, List<BrowserResult.BrowserItem>> entry : entries) {
            sorted.add(new GroupItem(entry.getKey(), entry.getValue()));
        }
        // Cleared and refilled in place, so the public groups field and the returned value stay
        // the same list object.
        groups.clear();
        groups.addAll(sorted);
        sorted.clear();
        notifyDataSetChanged();
        return groups;
    }

    /**
     * Find the first item in the given list whose authority equals the given key.
     *
     * @param items the clean items list
     * @param uri uri will be matched as an item index
     *
     * @return CleanTarget which matched uri, otherwise return null
     */
    public static CleanTarget findItemByKey(List<CleanTarget> items, String uri) {
        // Linear scan in list order, so with duplicate authorities the earliest item wins; an
        // empty list yields null.
        for (CleanTarget item: items) {
            if (item.authority.equals(uri)) {
                return item;
            }
        }
        return null;
    }

    public final PrivacyCleanupFragment.RiskCounts
            countSelected() {
        // Walks every item of every group, including the two previews, and counts the checked ones
        // by type. Types 1 and 2 add to high, 51 and 52 to middle, and 999 to low. Any other type
        // is checked but not counted. Example: checked types 1, 52, 52 and 7 give high 1, middle
        // 2, low 0.
        PrivacyCleanupFragment.RiskCounts counts
                = new PrivacyCleanupFragment.RiskCounts();

        for (GroupItem group : groups) {
            if (null != group.items) {
                for (BrowserResult.BrowserItem child : group.items) {
                    if (child.checked) {
                        switch (child.type) {
                            case 1:
                            case 2:
                                counts.highRiskCount ++;
                                break;
                            case 51:
                            case 52:
                                counts.middleRiskCount ++;
                                break;
                            case 999:
                                counts.lowRiskCount ++;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        return counts;
    }

    /**
     * Get a group for given group index.
     * @param groupPosition group index
     * @return the group at the given index, or null if it is null
     * @see #updateGroups(BrowserResult)
     */
    public final GroupItem getGroupItem(int groupPosition) {
        // Indexes groups directly, so the position must be within 0 to size minus one; the null
        // check returns the same value either way.
        GroupItem item = groups.get(groupPosition);
        if (null == item) { return null; }
        return item;
    }

    /**
     * Get a child item for given (group, child) index.
     * @param groupPosition index of group
     * @param childPosition index of child
     * @return the child item (skipping the two preview items), or null if the group has no items
     */
    private BrowserResult.BrowserItem getChildItem(int groupPosition, int childPosition) {
        GroupItem group = getGroupItem(groupPosition);
        if (null == group || null == group.items || group.items.size() <= 0) {
            return null;
        }
        // Child positions are offset by two because items 0 and 1 are the previews: child 0 of a
        // group with 5 items is items.get(2).
        return group.items.get(childPosition + 2);
    }

    @Override
    public final View getGroupView(int groupPosition,
                                   boolean isExpanded, View convertView, ViewGroup parent) {
        GroupItem group = getGroupItem(groupPosition);
        GroupHolder holder;
        View root;
        // A recycled row is reused only when its tag is a GroupHolder; otherwise holder stays null
        // and the method returns null below.
        if (null != convertView) {
            root = convertView;
            Object tag = convertView.getTag();
            if (tag instanceof GroupHolder) {
                holder = (GroupHolder)tag;
            } else {
                holder = null;
            }
        } else {
            // Fresh rows are inflated, their views looked up once, and the holder is stored as the
            // row's tag for later reuse.
            root = inflater.inflate(R.layout.b4, parent, false);
            holder = new GroupHolder();

            holder.header = root.findViewById(R.id.ga);
            holder.groupTitle = (TextView) root.findViewById(R.id.gb);
            holder.groupCount = (TextView) root.findViewById(R.id.gc);
            holder.expandButton = root.findViewById(R.id.gf);
            holder.firstPreview = root.findViewById(R.id.gd);
            holder.secondPreview = root.findViewById(R.id.ge);

            // The preview rows carry the child-row ids, so createChildHolder finds their views the
            // same way it does for child rows.
            holder.firstChild = createChildHolder(holder.firstPreview);
            holder.secondChild = createChildHolder(holder.secondPreview);

            root.setTag(holder);
        }

        // No row is produced when holder, group or items are missing, or when the group is empty.
        if (null == holder || null == group || null == group.items || group.items.size() == 0) {
            return null;
        } else {

            // The expand button appears only while items are hidden and the group is collapsed;
            // its tag carries the position that expandClickListener reads.
            if (group.items.size() > 2 && !group.expanded) {
                holder.expandButton.setVisibility(View.VISIBLE);
                holder.expandButton.setTag(groupPosition);
                holder.expandButton.setOnClickListener(expandClickListener);
            } else {
                holder.expandButton.setVisibility(View.GONE);
            }

            // Header texts come from FeatureTable, looked up by the group's type key; with no
            // entry, neither title nor count is set here.
            FeatureTable.FeatureItem info = FeatureTable.items.get(group.key);
            if (null != info) {

                if (hideIcons) {
                    holder.header.setVisibility(View.GONE);
                }

                holder.groupTitle.setText(info.titleRes);
                // The count label needs both a summary and a badge resource; a 0 in either hides
                // it. Otherwise it shows the summary string in parentheses, such as "(text)".
                if (0 == info.summaryRes || 0 == info.badgeRes) {
                    holder.groupCount.setVisibility(View.GONE);
                } else {
                    holder.groupCount.setVisibility(View.VISIBLE);
                    holder.groupCount.setText(String.format("(%1$s)", context.getResources().getString(info.summaryRes)));
                }

            }

            int count = group.items.size();
            // Previews are bound with childPosition -1 so their more button stays hidden; group
            // position 0 is passed, so that hidden button is tagged 0.
            if (count >= 2) {
                bindChildItem(holder.firstChild, group.items.get(0), -1, 0);
                bindChildItem(holder.secondChild, group.items.get(1), -1, 0);
                holder.firstPreview.setVisibility(View.VISIBLE);
                holder.secondPreview.setVisibility(View.VISIBLE);
            } else if (count == 1) {
                bindChildItem(holder.firstChild, group.items.get(0), -1, 0);
                holder.firstPreview.setVisibility(View.VISIBLE);
                holder.secondPreview.setVisibility(View.GONE);
            } else {
                holder.firstPreview.setVisibility(View.GONE);
                holder.secondPreview.setVisibility(View.GONE);
            }
        }

        return root;
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        BrowserResult.BrowserItem data = getChildItem(groupPosition, childPosition);

        ChildHolder holder;
        // Same reuse rule as group rows: a recycled view whose tag is not a ChildHolder leaves
        // holder null, and bindChildItem then reports failure.
        if (null != convertView) {
            Object tag = convertView.getTag();
            if (tag instanceof ChildHolder) {
                holder = (ChildHolder) tag;
            } else {
                holder = null;
            }
        } else {
            // New child rows are inflated and tagged with their holder for reuse.
            convertView = inflater.inflate(R.layout.b3, parent, false);

            holder = createChildHolder(convertView);
            convertView.setTag(holder);
        }

        // bindChildItem returns true when nothing could be bound, and in that case no view is
        // returned.
        if (bindChildItem(holder, data, childPosition, groupPosition)) {
            return null;
        }

        return convertView;
    }

    /**
     * @return true if the item could not be bound (missing holder or data)
     */
    private boolean bindChildItem(ChildHolder holder, BrowserResult.BrowserItem data, int childPosition, int groupPosition) {
        // Binds one item into a holder for either a child row or a preview row; returns false on
        // success.
        if (null == holder || null == data) { return true; } // Cannot show child without holder or data!

        // Favicon bytes are looked up by the item's host and decoded on every bind; when no bytes
        // are found, a default drawable is used.
        byte[] favicon = scanResult.getIcon(data.host);
        if (null != favicon) {
            holder.icon.setImageBitmap(BitmapFactory.decodeByteArray(favicon, 0, favicon.length));
        } else {
            holder.icon.setImageResource(R.drawable.mb);
        }
        holder.title.setText(data.title);
        holder.subtitle.setText(data.url);

        // Tags the check box with the item itself, so checkClickListener can flip it without
        // looking up positions.
        holder.checkBox.setTag(data);
        holder.checkBox.setOnClickListener(checkClickListener);

        // The more button carries the collapse id, so clicking it collapses this group through
        // expandClickListener.
        holder.moreButton.setTag(groupPosition);
        holder.moreButton.setOnClickListener(expandClickListener);

        // Shown only on the last child of an expanded group; previews pass -1 and are excluded.
        // For example, 5 items give 3 children, so only child 2 shows it.
        if (getGroupItem(groupPosition).expanded && childPosition != -1
                && childPosition == getChildrenCount(groupPosition) - 1) {
            holder.moreButton.setVisibility(View.VISIBLE);
        } else {
            holder.moreButton.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * Looks up the same view ids in either a child row or a preview row; tagging the root view is
     * left to the caller.
     */
    private static ChildHolder createChildHolder(View root) {
        ChildHolder holder = new ChildHolder();

        holder.checkBox = root.findViewById(R.id.g6);
        holder.icon = (CircleImageView) root.findViewById(R.id.g7);
        holder.title = (TextView) root.findViewById(R.id.g8);
        holder.subtitle = (TextView) root.findViewById(R.id.g9);
        holder.moreButton = root.findViewById(R.id.g_);

        return holder;
    }

    /**
     * Ordered by key alone, so a TreeSet treats two groups with equal keys as one; updateGroups
     * builds them from map entries, whose keys are distinct.
     */
    public static final class GroupItem implements Comparable {
        public boolean expanded;
        public Integer key;
        public List<BrowserResult.BrowserItem> items;

        @Override
        public final int compareTo(Object o) {
            GroupItem other = (GroupItem) o;
            // The key difference gives the order; comparing 1 with 51 yields -50, so 1 sorts
            // first.
            return key - other.key;
        }

        /**
         * Starts collapsed and keeps the given item list by reference, so checked flags set on
         * those items are shared with the scan result.
         */
        public GroupItem(Integer key, List<BrowserResult.BrowserItem> items) {
            this.key = key;
            this.items = items;
        }
    }
}
