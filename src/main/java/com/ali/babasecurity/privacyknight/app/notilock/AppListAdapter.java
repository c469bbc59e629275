/*
 * Lists apps whose notifications can be locked, each row showing label, icon and a lock indicator.
 * Order is kept by a TreeSet (`sortedApps`) using AppComparator; `apps` is a flat copy in the same
 * order, used for positions, and is rebuilt from the set after every change. Tapping a row flips
 * the package's lock state in NotificationMonitorService, shows a toast, records an analytics
 * event and re-sorts the list. setPackages loads the whole set, and updatePackage, insertPackage
 * and removePackage apply single-package changes.
 */
package com.ali.babasecurity.privacyknight.app.notilock;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.applock.data.model.AppListItem;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.util.StringUtils;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.ali.babasecurity.privacyknight.manager.lock.notification.NotificationMonitorService;
import com.ali.babasecurity.privacyknight.packages.LabelSortHelper;
import com.ali.babasecurity.privacyknight.packages.PackageContainer;
import com.ali.babasecurity.privacyknight.packages.PackageEntry;
import com.ali.babasecurity.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * App列表Adapter
 */
public final class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** App列表item的子view */
    public static final class AppViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView title;
        /**
         * Image level 1 marks a package whose notifications are locked and level 2 one that is
         * not; both are set in onBindViewHolder.
         */
        public ImageView lockIcon;

        public AppViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.fa);
            title = (TextView) view.findViewById(R.id.fd);
            lockIcon = (ImageView) view.findViewById(R.id.fm);
        }
    }
    private static String deviceInfo = DeviceUtils.getDeviceInfo(PrivacyShieldApplication.getInstance());
    private final Context context;
    private final LayoutInflater inflater;
    private View.OnClickListener itemClickListener;
    LabelSortHelper labelSorter;
    /**
     * Sort order is fixed when an item is added, so an item must be removed before any of its sort
     * fields change and added again afterwards.
     */
    TreeSet<AppListItem> sortedApps;
    /**
     * Index-based copy of `sortedApps`; positions, view tags and notify calls all refer to this
     * list.
     */
    List<AppListItem> apps = new ArrayList<>();

    public AppListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        labelSorter = new LabelSortHelper();
        sortedApps = new TreeSet<>(new AppComparator(labelSorter));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.cx, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AppViewHolder) {
            AppViewHolder appViewHolder = (AppViewHolder) holder;

            // One listener is created lazily and shared by all rows; each row is identified by the
            // position stored in its tag.
            if (null == itemClickListener) {
                this.itemClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();
                        // Rows whose package name is empty get no tag, so clicks on them do
                        // nothing.
                        if (!(tag instanceof Integer)) {
                            return;
                        }
                        int pos = (Integer) tag;
                        AppListItem item = apps.get(pos);
                        String packageName = item.packageName;
                        String appLabel = PackageContainer.getInstance().getAppLabel(packageName);
                        Map<String, String> args = new HashMap<>();
                        args.put("package_name", packageName);
                        // The item must leave the set before `locked`, its first sort key,
                        // changes; after the change the set could no longer find it.
                        sortedApps.remove(item);
                        // Flips the current state: a locked package is unlocked, shown with the
                        // R.string.i1 toast and tracked as "unlock_app_notification", and the
                        // reverse for an unlocked one.
                        if (NotificationMonitorService.isPackageLocked(packageName)) {
                            item.locked = false;
                            NotificationMonitorService.removeLockedPackage(packageName);
                            if (!TextUtils.isEmpty(appLabel)) {
                                Toasts.showShort(context, StringUtils.formatSafely(context.getString(R.string.i1), appLabel));
                            }
                            StatisticsFacade.trackEvent("unlock_app_notification", args);
                        } else {
                            item.locked = true;
                            NotificationMonitorService.addLockedPackage(packageName);
                            if (!TextUtils.isEmpty(appLabel)) {
                                Toasts.showShort(context, StringUtils.formatSafely(context.getString(R.string.hz), appLabel));
                            }
                            StatisticsFacade.trackEvent("lock_app_notification", args);
                        }
                        // Re-adding places the item in its new group, so `apps` is rebuilt and all
                        // rows refresh, since many positions may shift.
                        sortedApps.add(item);
                        apps.clear();
                        apps.addAll(sortedApps);
                        notifyDataSetChanged();
                    }
                };
            }

            appViewHolder.itemView.setOnClickListener(itemClickListener);

            // Skips binding for a position past the end of `apps`.
            if (apps.size() > position) {
                String packageName = apps.get(position).packageName;
                if (!TextUtils.isEmpty(packageName)) {
                    // Stores the position that the shared click listener reads back.
                    appViewHolder.itemView.setTag(position);
                    // label icon
                    Pair pair = PackageContainer.getInstance().getLabelAndIcon(packageName);
                    // Title and icon are set only when the container supplies them.
                    if (pair != null) {
                        if (pair.first != null) {
                            appViewHolder.title.setText((CharSequence) pair.first);
                        }
                        if (pair.second != null) {
                            appViewHolder.icon.setImageDrawable((Drawable) pair.second);
                        }
                    }
                    // 设置锁图标
                    if (NotificationMonitorService.isPackageLocked(packageName)) {
                        appViewHolder.lockIcon.setImageLevel(1);
                    } else {
                        appViewHolder.lockIcon.setImageLevel(2);
                    }
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    /**
     * Replaces both collections, working out each item's lock and messaging flags while adding it.
     * Any exception is logged and swallowed.
     */
    public void setPackages(List<PackageEntry> apps) {
        LogUtil.debug("AppListAdapter", "changePackages");
        try {
            this.apps.clear();
            sortedApps.clear();
            for (PackageEntry entry : apps) {
                final AppListItem item = new AppListItem();
                item.packageName = entry.packageName;
                item.extra = entry.extra;
                item.locked = NotificationMonitorService.isPackageLocked(item.packageName);
                item.messaging = NotificationAppFilter.isMessagingApp(item.packageName);
                sortedApps.add(item);
            }
            this.apps.addAll(sortedApps);
            notifyDataSetChanged();
        } catch (Exception e) {
            LogUtil.debug("AppListAdapter", e.getMessage());
        }
    }

    /**
     * Finds the item by package name with a linear scan; returns false for a null entry or a
     * package that is not listed.
     */
    public boolean updatePackage(PackageEntry entry) {
        LogUtil.debug("AppListAdapter", "updatePackage");
        if (entry == null) {
            return false;
        }
        AppListItem target = null;
        for (AppListItem item : sortedApps) {
            if (item.packageName.equals(entry.packageName)) {
                target = item;
                break;
            }
        }
        if (target != null) {
            // Removed and re-added because a new `extra` label can move the item to another
            // position.
            sortedApps.remove(target);
            target.packageName = entry.packageName;
            target.extra = entry.extra;
            sortedApps.add(target);
            apps.clear();
            apps.addAll(sortedApps);
            // Only the refresh call is guarded; a failure there is logged and the method still
            // returns true.
            try {
                notifyDataSetChanged();
            } catch (Exception e) {
                LogUtil.error("AppListAdapter", e.getMessage());
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Adds a newly installed package to the list. The list keeps its own sort order, so the
     * container's position only matters for an entry that is already present (nothing changes).
     */
    public boolean insertPackage(PackageEntry entry, int position) {
        LogUtil.debug("AppListAdapter", "insertPackage " + position);
        if (entry == null || entry.packageName == null) {
            return false;
        }
        // A package already listed is not added twice; the method returns false.
        for (AppListItem item : sortedApps) {
            if (item.packageName.equals(entry.packageName)) {
                return false;
            }
        }
        AppListItem item = new AppListItem();
        item.packageName = entry.packageName;
        item.extra = entry.extra;
        // New items get the same lock and messaging flags as in setPackages, so they sort into the
        // right group.
        item.locked = NotificationMonitorService.isPackageLocked(item.packageName);
        item.messaging = NotificationAppFilter.isMessagingApp(item.packageName);
        sortedApps.add(item);
        apps.clear();
        apps.addAll(sortedApps);
        // The position is looked up in the rebuilt list, so the inserted row animates in at its
        // sorted place.
        notifyItemInserted(apps.indexOf(item));
        return true;
    }

    /**
     * Takes an uninstalled package out of the list; false when it is not there.
     */
    public boolean removePackage(PackageEntry entry) {
        LogUtil.debug("AppListAdapter", "removePackage");
        if (entry == null) {
            return false;
        }
        for (AppListItem item : sortedApps) {
            if (item.packageName.equals(entry.packageName)) {
                // `apps` and `sortedApps` hold the same order, so the index is read before either
                // is changed; returning right after the removal ends the loop before the set is
                // iterated again.
                int index = apps.indexOf(item);
                sortedApps.remove(item);
                apps.remove(index);
                notifyItemRemoved(index);
                return true;
            }
        }
        return false;
    }

    /**
     * Sort order: locked apps first, then messaging apps, then labels whose first character is
     * A-Z, then labels compared without case, and finally package name.
     */
    private static final class AppComparator implements Comparator {

        private LabelSortHelper labelSorter;
        /**
         * Maps each label to whether it starts with a letter; it is created on first compare and
         * kept for the comparator's lifetime.
         */
        private ArrayMap<String, Boolean> initialCache;
        AppComparator(LabelSortHelper labelSorter) {
            this.labelSorter = labelSorter;
        }

        @Override
        public int compare(Object l, Object r) {
            AppListItem left = (AppListItem) l;
            AppListItem right = (AppListItem) r;
            // lock > 聊天 > others
            if (left.locked != right.locked) {
                // A negative result puts `left` first, so locked items come before unlocked ones.
                return left.locked ? -1 : 1;
            }

            if (left.messaging != right.messaging) {
                return left.messaging ? -1 : 1;
            }

            // 字母 > 非字母
            ArrayMap<String, Boolean> cache = initialCache;
            if (cache == null) {
                cache = initialCache = new ArrayMap<>();
            }
            String leftLabel = left.extra;
            Boolean leftLetter = cache.get(leftLabel);
            // A null or empty label is never tested and stays null, which the check below treats
            // as not a letter.
            if (!TextUtils.isEmpty(leftLabel) && leftLetter == null) {
                // The first character is upper-cased and matched against A-Z: "whatsapp" gives "W"
                // and counts as a letter, while "1Weather" does not.
                leftLetter = leftLabel.substring(0, 1).toUpperCase().matches("[A-Z]");
                cache.put(leftLabel, leftLetter);
            }
            String rightLabel = right.extra;
            Boolean rightLetter = cache.get(rightLabel);
            if (!TextUtils.isEmpty(rightLabel) && rightLetter == null) {
                rightLetter = rightLabel.substring(0, 1).toUpperCase().matches("[A-Z]");
                cache.put(rightLabel, rightLetter);
            }
            boolean leftIsLetter = leftLetter != null && leftLetter;
            boolean rightIsLetter = rightLetter != null && rightLetter;
            if (leftIsLetter != rightIsLetter) {
                return leftIsLetter ? -1 : 1;
            }
            // 根据label排序
            int result = (leftLabel == null ? "" : leftLabel)
                    .compareToIgnoreCase(rightLabel == null ? "" : rightLabel);
            if (result != 0) return result;

            // Package name breaks ties, so two different packages with the same label never
            // compare as equal and neither is dropped by the TreeSet.
            return left.packageName.compareTo(right.packageName);
        }
    }
}
