/*
 * Feeds a RecyclerView with a list of apps split into two sections, plus a leading row at adapter
 * position 0 that is either a recommendation header or a promo card of feature shortcuts.
 * setPackages copies the entries into a shared PackageListState, which stores a section index and
 * a first-of-section bit for each entry in a byte array. getItemViewType and the view holders read
 * those bytes and subtract one from each adapter position to reach the list index. App rows load
 * their icon through Glide, query the locked-app provider for counters, and pass clicks to a
 * SelectionListener. In selection mode, entries of type 3 are pre-checked and reported through
 * onRecommendChanged, while section labels and positions also back the SectionIndexer methods.
 */
package com.ali.babasecurity.privacyknight.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.resource.drawable.DrawableResource;
import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.activity.IntruderDetectionActivity;
import com.ali.babasecurity.privacyknight.app.activity.LockWayActivity;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.LockedAppTable;
import com.ali.babasecurity.privacyknight.intruder.camera.CameraManager;
import com.ali.babasecurity.privacyknight.packages.PackageEntry;
import com.ali.babasecurity.privacyknight.util.BitmapUtils;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.StringUtils;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.ali.babasecurity.privacyknight.widget.ProgressButton;
import com.ali.babasecurity.util.DeviceUtils;
import com.ali.babasecurity.util.StorageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class AppListAdapter extends RecyclerView.Adapter implements SectionIndexer, VisibleScrollListener.OnItemVisibleListener {

    /**
     * ModelLoader whose fetcher returns the model unchanged, so Glide's decode step receives the
     * ApplicationInfo itself rather than a stream. cleanup and cancel have nothing to do because
     * no resource is opened, and the fetcher id is the same constant for every model.
     */
    private static final class PassThroughLoader<T> implements ModelLoader<T, T> {

        private PassThroughLoader() {
        }

        @Override 
        public final DataFetcher<T> getResourceFetcher(final T model, int width, int height) {
            return new DataFetcher<T>() {
                @Override 
                public final T loadData(Priority priority) throws Exception {
                    return model;
                }

                @Override 
                public final void cleanup() {
                }

                @Override 
                public final String getId() {
                    return "PassThroughDataFetcher";
                }

                @Override 
                public final void cancel() {
                }
            };
        }
    }

    /**
     * Turns an ApplicationInfo into its icon from the PackageManager. getId() returns the package name
     * of the appInfo given at construction, not that of the model passed in.
     */
    static final class AppIconLoader implements ResourceDecoder<ApplicationInfo, Drawable> {
        /**
         * Used only to load the icon through its PackageManager.
         */
        private Context context;
        /**
         * Read only by getId, so the id follows this construction-time entry, not the decoded
         * model.
         */
        private ApplicationInfo appInfo;

        @Override 
        public final Resource<Drawable> decode(ApplicationInfo model, int width, int height) throws IOException {
            // The icon comes straight from PackageManager.getApplicationIcon, so the requested
            // width and height are not applied here.
            Drawable source = context.getPackageManager().getApplicationIcon(model);
            return new DrawableResource<Drawable>(source) {
                @Override
                public final int getSize() {
                    // Bitmap-backed icons report their byte size so the memory cache can weigh
                    // them; any other drawable counts as size 1.
                    if (drawable instanceof BitmapDrawable) {
                        return BitmapUtils.getBitmapSize(((BitmapDrawable) drawable).getBitmap());
                    }

                    return 1;
                }

                // Left empty, so evicting this resource does not touch the drawable's bitmap.
                @Override
                public final void recycle() {
                }
            };
        }

        AppIconLoader(Context context, ApplicationInfo appInfo) {
            this.context = context;
            this.appInfo = appInfo;
        }

        @Override 
        public final String getId() {
            return this.appInfo.packageName;
        }
    }

    /**
     * Holds everything the adapter and all holders share: the entries, the per-entry flag bytes,
     * the first list index of each section, the mode switches and the listener. Holders keep a
     * reference to it through BaseViewHolder.state, so click handlers read live values.
     */
    public static final class PackageListState {
        /**
         * For each section index, the list index of its first entry, or -1 while no entry has
         * landed there. The length 2 matches the two labels in each SectionHelper array.
         */
        public int[] sectionPositions;
        public SectionHelper sectionHelper;
        /**
         * Once true, setPackages and setSelectionMode no longer pre-check type 3 entries.
         */
        boolean recommendDismissed = false;
        /**
         * Set only during AppViewHolder.bind for the provider query, and closed in that method's
         * finally block.
         */
        Cursor cursor;
        public final ArrayList<PackageEntry> packages;
        public boolean selectionMode = false;
        /**
         * Decides whether position 0 is the header (type 2) or the promo card (type 3), and also
         * adds the leading slot in toAdapterPosition.
         */
        public boolean recommendHeaderShown = false;
        // Per item: bit 0 marks the first item of a section, bit 1 the checked state, the bits above the section index.
        public byte[] flags;
        boolean initialized = false;
        public SelectionListener listener;

        /**
         * The mask -2 clears bit 0 before the new value is ORed in. Example: 0b0110 with selected
         * true becomes 0b0111.
         */
        public final void setSelectedFlag(int pos, boolean selected) {
            this.flags[pos] = (byte) ((flags[pos] & -2) | ((selected ? 1 : 0) << 0));
        }

        /**
         * The mask -3 clears only bit 1, so the section bits and bit 0 survive. Example: 0b0101
         * with checked true becomes 0b0111.
         */
        public final void setCheckedFlag(int pos, boolean checked) {
            this.flags[pos] = (byte) ((flags[pos] & -3) | ((checked ? 1 : 0) << 1));
        }

        public final boolean isChecked(int pos) {
            return ((flags[pos] & 2) >> 1) != 0;
        }

        /**
         * The low byte of -253 is 0b00000011, which keeps bits 0 and 1 and clears bits 2 to 7
         * before the index is written at bit 2. Example: 0b011 with index 1 becomes 0b111.
         */
        public final void setSectionIndex(int pos, int index) {
            flags[pos] = (byte) ((flags[pos] & -253) | (index << 2));
        }

        /**
         * Arithmetic shift of the signed byte. With the section indices 0 and 1 used here, the
         * result is exact; for example 0b111 gives 1.
         */
        public final int getSectionIndex(int pos) {
            return (int) flags[pos] >> 2;
        }

        /**
         * Adds one slot for the leading row when the header is shown, or when pref.need_recommend
         * is false; otherwise the position is returned as it is. Example: list index 4 with the
         * header shown gives adapter position 5.
         */
        public final int toAdapterPosition(int listPosition) {
            if (this.recommendHeaderShown) {
                listPosition++;
            } else if (!PrefsUtils.getBoolean("pref.need_recommend", true)) {
                listPosition++;
            }
            return listPosition;
        }

        /**
         * Labels the entry, maps the label to a section, and marks the entry as first of its
         * section only if that section's slot is still -1. Callers must therefore reset
         * sectionPositions to -1 before a pass, and flags must be longer than index. Example: with
         * pref true and types [3, 3, 1], index 0 opens section 0, index 1 does not, and index 2
         * opens section 1.
         */
        final PackageEntry loadPackage(int index) {
            PackageEntry entry = this.packages.get(index);
            String label = this.sectionHelper.getSectionLabel(entry);
            int sectionIndex = this.sectionHelper.findSectionIndex(label);
            if (this.sectionPositions[sectionIndex] == -1) {
                this.sectionPositions[sectionIndex] = index;
                setSelectedFlag(index, true);
            } else {
                setSelectedFlag(index, false);
            }
            setSectionIndex(index, sectionIndex);
            return entry;
        }

        /**
         * flags starts with length 0 because the list is empty, so setPackages must grow it before
         * any loadPackage call.
         */
        PackageListState(SectionHelper helper) {

            super();
            this.packages = new ArrayList<PackageEntry>();
            this.flags = new byte[this.packages.size()];
            this.sectionPositions = new int[2];
            Arrays.fill(this.sectionPositions, -1);
            this.sectionHelper = helper;
        }

        /**
         * Adds half the size as headroom, or a fixed 12 when there are fewer than 6 entries.
         * Examples: 4 gives 16 and 10 gives 15.
         */
        public static int computeCapacity(int packagesSize) {
            int headroom;
            if (packagesSize < 6) {
                headroom = 12;
            } else {
                headroom = packagesSize >> 1;
            }
            return headroom + packagesSize;
        }
    }

    /**
     * Receives row clicks and the pre-check results of setPackages and setSelectionMode. Each
     * callback fires only when a listener is set.
     */
    public interface SelectionListener {

        /**
         * locked is the opposite of the entry's current lock state, and adapterPosition still
         * counts the leading row.
         */
        void onPackageToggled(boolean locked, String packageName, int adapterPosition, int type, String label);

        void onPackageChecked(boolean checked, String packageName, int type);

        void onPackageOpen(String packageName);

        /**
         * Each pair holds a package name and its entry type, one for every entry that was just
         * checked automatically.
         */
        void onRecommendChanged(List<Pair<String, Integer>> recommendList);
    }

    /**
     * First row of a section: it binds exactly like an app row and then shows the section title
     * above it, so layout au needs the same view ids as the app row.
     */
    static final class SectionViewHolder extends AppViewHolder {
        SectionHelper sectionHelper;
        TextView sectionTitle;

        SectionViewHolder(View itemView, SectionHelper helper) {
            super(itemView);
            this.sectionTitle = itemView.findViewById(R.id.ft);
            this.sectionHelper = helper;
        }

        @Override 
        final void bind(PackageListState state, int position) {
            super.bind(state, position);
            // position - 1 turns the adapter position into a list index. The label array is
            // whichever one the last findSectionIndex call selected.
            this.sectionTitle.setText(this.sectionHelper.sectionLabels[state.getSectionIndex(position - 1)]);

            // The title is hidden only while selection mode is on and pref.need_recommend is still
            // true.
            if (!state.selectionMode || !PrefsUtils.getBoolean("pref.need_recommend", true)) {
                this.sectionTitle.setVisibility(View.VISIBLE);
            } else {
                this.sectionTitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * bind records the shared state so that listeners attached later can read it through the
     * holder.
     */
    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        PackageListState state;

        BaseViewHolder(View itemView) {
            super(itemView);
        }

        void bind(PackageListState state, int position) {
            this.state = state;
        }
    }

    private static final String[] projectionColumns = new String[]{"protect_times", "intruder_times"};
    private final SectionHelper sectionHelper;
    private final Context context;
    public VisibleScrollListener baseAdapter;
    /**
     * Assigned from the progress row whenever a PromoViewHolder is constructed.
     */
    ProgressButton progressButton;
    private final boolean showRecommend;
    private LayoutInflater inflater;
    public PackageListState listState;
    private static String sessionKey = DeviceUtils.getLanguage(PrivacyShieldApplication.getInstance());

    /**
     * Exceptions from a holder's bind are printed and swallowed, so one failing row does not stop
     * the rest of the list from binding.
     */
    @Override 
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final BaseViewHolder target = (BaseViewHolder) holder;
        try {
            target.bind(this.listState, position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The view types follow getItemViewType: 0 is an app row, 1 is the first row of a section, 2
     * is the header and 3 is the promo card. Any other value returns null.
     */
    @Override 
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LogUtil.debug("AppListAdapter", "onCreateViewHolder: type:" + viewType);
        BaseViewHolder holder = null;
        switch (viewType) {
            case 0: {
                holder = new AppViewHolder(this.inflater.inflate(R.layout.ar, parent, false));
                break;
            }
            case 1: {
                holder = new SectionViewHolder(this.inflater.inflate(R.layout.au, parent, false), this.sectionHelper);
                break;
            }
            case 2: {
                holder = new HeaderViewHolder(this.inflater.inflate(R.layout.av, parent, false));
                break;
            }
            case 3: {
                holder = new PromoViewHolder(this.inflater.inflate(R.layout.ap, parent, false), this.sectionHelper);
                break;
            }
        }
        return holder;
    }

    /**
     * index is an adapter position, so minus one gives the list index. The icon is requested again
     * when an app row scrolls into view.
     */
    @Override 
    public final void onItemVisible(RecyclerView.ViewHolder holder, int index) {
        if (holder instanceof AppViewHolder) {
            PackageListState packageListState = this.listState;
            ((AppViewHolder) holder).loadAppIcon(packageListState.packages.get(index - 1));
        }
    }

    /**
     * The SectionHelper is created first because the state and the section-row holders must share
     * the same instance.
     */
    public AppListAdapter(Context context, boolean showRecommend) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.sectionHelper = new SectionHelper(context);
        this.listState = new PackageListState(this.sectionHelper);
        this.context = context;
        this.showRecommend = showRecommend;
    }

    /**
     * Replaces the list in place, grows flags if needed, resets section starts, and then makes one
     * labelling pass. The pass also pre-checks entries when a pre-check set is filled or when
     * selection mode is on. Finally it may switch the leading row to the header, refreshes the
     * whole list, and reports any checked pairs.
     */
    public final void setPackages(List<PackageEntry> packages) {
        ArrayList checkPairs;
        int i = 0;
        LogUtil.debug("AppListAdapter", "changePackages");
        PackageListState state = this.listState;
        try {
            // A null list is treated as empty, which clears the shown entries.
            if (packages == null) {
                packages = new ArrayList();
            }
            state.packages.clear();
            state.packages.addAll(packages);
            int count = state.packages.size();
            HashSet preCheckList = new HashSet();
            // flags only ever grows. When the old array is long enough, its bytes are reused, so a
            // checked bit stays at that index unless a pass sets it again.
            if (state.flags.length < count) {
                state.flags = new byte[PackageListState.computeCapacity(count)];
            }
            // Needed so that loadPackage can tell which entry is the first of each section.
            Arrays.fill(state.sectionPositions, -1);
            checkPairs = new ArrayList();
            if (count != 0) {
                if (preCheckList.size() != 0) {
                    while (i < count) {
                        PackageEntry entry = state.loadPackage(i);
                        String packageName = entry.packageName;
                        if (preCheckList.contains(packageName)) {
                            state.setCheckedFlag(i, true);
                            checkPairs.add(new Pair(packageName, entry.type));
                        }

                        ++i;
                    }
                } else {
                    // Selection mode with the recommendation not yet dismissed checks every type 3
                    // entry. With pref.need_recommend false, the dismissal is recorded so later
                    // calls only label the entries.
                    if (state.selectionMode && !state.recommendDismissed) {
                        while (i < count) {
                            PackageEntry entry = state.loadPackage(i);
                            if (entry.type == 3) {
                                state.setCheckedFlag(i, true);
                                checkPairs.add(new Pair(entry.packageName, entry.type));
                            }

                            ++i;
                        }
                        if (!PrefsUtils.getBoolean("pref.need_recommend", true)) {
                            state.recommendDismissed = true;
                        }
                    } else {
                        while (i < count) {
                            state.loadPackage(i);
                            ++i;
                        }
                    }
                }
            }

            // The first call while the pref is true flips the leading row from promo card to
            // header. The notify below then refreshes everything in either case.
            if (PrefsUtils.getBoolean("pref.need_recommend", true) && !state.recommendHeaderShown) {
                state.recommendHeaderShown = true;
                if (Build.VERSION.SDK_INT >= 11) {
                    this.notifyItemChanged(0);
                } else {
                    this.notifyDataSetChanged();
                }
            }

            this.notifyDataSetChanged();
            // The listener hears about the recommendation only when at least one entry was
            // checked.
            if (checkPairs.size() != 0) {
                if (state.listener != null) {
                    state.listener.onRecommendChanged(checkPairs);
                }
            }
        } catch (Exception e) {
            LogUtil.debug("AppListAdapter", e.getMessage());
        }
    }

    /**
     * Swaps the entry at a list index and refreshes its adapter slot without recomputing section
     * flags, so the new entry keeps the old entry's section bits. It returns false for a null
     * entry, an index out of range or a null previous entry. Example: index 2 with the header
     * shown refreshes adapter position 3.
     */
    public final boolean updatePackage(PackageEntry entry, int position) {
        boolean retValue = true;
        LogUtil.debug("AppListAdapter", "updatePackage");
        if (entry != null) {
            PackageListState listState = this.listState;
            if (position < 0 || position >= listState.packages.size()) {
                retValue = false;
            } else {
                PackageEntry entryRemoved = listState.packages.set(position, entry);
                if (entryRemoved == null) {
                    retValue = false;
                } else {
                    int adapterPosition = listState.toAdapterPosition(position);
                    try {
                        this.notifyItemChanged(adapterPosition);
                    } catch (Exception ex) {
                        LogUtil.error("AppListAdapter", ex.getMessage());
                    }
                }
            }
        } else {
            retValue = false;
        }

        return retValue;
    }

    /**
     * Position 0 is the leading row, type 2 when the header is shown and type 3 otherwise. Every
     * other position reads bit 0 of flags[position - 1]. Example: position 3, whose list index 2
     * opens a section, gives type 1.
     */
    @Override 
    public final int getItemViewType(int position) {
        int type;
        int realPos = position - 1;
        if (this.listState.recommendHeaderShown && realPos < 0 && position == 0) {
            type = 2;
        } else if (!this.listState.recommendHeaderShown && realPos < 0 && position == 0) {
            type = 3;
        } else if (((this.listState.flags[realPos] & 1) >> 0) == 0) {
            type = 0;
        } else {
            type = 1;
        }
        return type;
    }

    @Override
    public final int getItemCount() {
        // The list size passed through toAdapterPosition, so the leading row is counted only when
        // that method adds its slot.
        return this.listState.toAdapterPosition(this.listState.packages.size());
    }

    /**
     * One app row. Its click listener is created once per holder and reused on every rebind, and
     * it finds the holder again through tags keyed by each view's id.
     */
    public static class AppViewHolder extends BaseViewHolder {

        /**
         * Colour used to highlight the counters inside the status text.
         */
        int accentColor = PrivacyShieldApplication.getInstance().getResources().getColor(R.color.ai);
        View.OnClickListener listener;

        ImageView lockIcon;
        TextView nameText;
        ImageView iconView;
        ViewGroup rowLayout;
        CheckBox checkBox;
        /**
         * Loaded lazily on first use and then shared by all holders.
         */
        static Drawable protectedIcon;
        static Drawable unprotectedIcon;
        TextView statusText;

        AppViewHolder(View itemView) {
            super(itemView);
            rowLayout = itemView.findViewById(R.id.f9);
            this.nameText = itemView.findViewById(R.id.fd);
            this.statusText = itemView.findViewById(R.id.fe);
            this.iconView = itemView.findViewById(R.id.fa);
            this.lockIcon = itemView.findViewById(R.id.fm);
            this.checkBox = itemView.findViewById(R.id.fn);
        }

        /**
         * Glide gets the ApplicationInfo through the pass-through loader, and AppIconLoader turns
         * it into the icon. The disk cache is off because the drawable comes from PackageManager
         * and is not a file.
         */
        final void loadAppIcon(PackageEntry entry) {
            Glide.with(PrivacyShieldApplication.getInstance()).using(new AppListAdapter.PassThroughLoader<ApplicationInfo>(), ApplicationInfo.class)
                    .from(ApplicationInfo.class).as(Drawable.class).decoder(new AppIconLoader(PrivacyShieldApplication.getInstance(), entry.appInfo)).diskCacheStrategy(DiskCacheStrategy.NONE).load(entry.appInfo).into(this.iconView);
        }

        /**
         * Fills the name (string nb when the label is empty), the icon and the listeners, and then
         * shows either the checkbox or the lock status. For locked apps outside selection mode, it
         * reads the counters from the provider, writes them into the entry, and builds highlighted
         * status text.
         */
        @Override 
        void bind(PackageListState state, int position) {
            String versionName = null;
            int protectTimes = 0;
            int intruderTimes = 0;
            super.bind(state, position);
            PackageEntry packageEntry = state.packages.get(position - 1);
            String packageLabel = packageEntry.label;
            if (!TextUtils.isEmpty(packageLabel)) {
                this.nameText.setText(packageLabel);
            } else {
                this.nameText.setText(R.string.nb);
            }

            versionName = packageEntry.version;
            this.loadAppIcon(packageEntry);
            if (this.listener == null) {
                this.listener = new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // The tag stored under the view's own id is the holder. Views without it
                        // are ignored.
                        Object viewTag = view.getTag(view.getId());

                        if (!(viewTag instanceof AppViewHolder)) {
                            return;
                        } else {
                            AppViewHolder holder = (AppViewHolder) viewTag;
                            PackageListState state = holder.state;
                            if (state.listener == null) {
                                return;
                            } else {
                                // getAdapterPosition returns -1 (NO_POSITION) while the holder has
                                // no settled position, and such clicks are dropped.
                                int position = holder.getAdapterPosition();
                                if (position == -1) {
                                    return;
                                } else {
                                    // Minus one skips the leading row to reach the list index.
                                    int listPosition = position - 1;
                                    PackageEntry packageEntry = state.packages.get(listPosition);
                                    switch (view.getId()) {
                                        case R.id.f9: 
                                        case R.id.fn: {

                                            // A click on the row flips the checkbox by hand. A
                                            // click on the checkbox has already toggled it, so its
                                            // current state is used directly. The result is stored
                                            // in bit 1 and reported.
                                            if (state.selectionMode) {
                                                boolean checked = holder.checkBox.isChecked();
                                                if (view.getId() != R.id.fn) {
                                                    if (!checked) {
                                                        checked = true;
                                                    } else {
                                                        checked = false;
                                                    }
                                                    holder.checkBox.setChecked(checked);
                                                }
                                                state.setCheckedFlag(listPosition, checked);
                                                state.listener.onPackageChecked(checked, packageEntry.packageName, packageEntry.type);
                                            } else {
                                                // Outside selection mode, both the row and the
                                                // checkbox ask for the opposite of the entry's
                                                // current lock state.
                                                state.listener.onPackageToggled(!packageEntry.isLocked(), packageEntry.packageName, position, packageEntry.type, packageEntry.label);
                                            }
                                            break;
                                        }
                                        // The icon listener, once attached, survives later
                                        // rebinds, so the mode is checked again here before the
                                        // app is opened.
                                        case R.id.fa: {
                                            if (!state.selectionMode) {
                                                state.listener.onPackageOpen(packageEntry.packageName);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                };
            }

            // These tags let the single shared listener find this holder from whichever view was
            // clicked.
            this.rowLayout.setTag(rowLayout.getId(), this);
            this.rowLayout.setOnClickListener(this.listener);
            this.iconView.setTag(iconView.getId(), this);
            if (!state.selectionMode) {
                this.iconView.setOnClickListener(this.listener);
            }
            // Unlike the other tags, this one holds the package name rather than the holder.
            this.nameText.setTag(nameText.getId(), packageEntry.packageName);
            if (state.selectionMode) {
                this.checkBox.setVisibility(View.VISIBLE);
                // Recycled views carry over the previous row's checkbox state, so it is restored
                // from bit 1 of the flags.
                this.checkBox.setChecked(state.isChecked(position - 1));
                this.lockIcon.setVisibility(View.INVISIBLE);
                this.statusText.setVisibility(View.GONE);
                this.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                this.checkBox.setTag(checkBox.getId(), this);
                this.checkBox.setOnClickListener(this.listener);
            } else {
                this.statusText.setVisibility(View.VISIBLE);
                this.checkBox.setVisibility(View.INVISIBLE);
                this.lockIcon.setVisibility(View.VISIBLE);
                if (packageEntry.isLocked()) {
                    if (protectedIcon == null) {
                        Drawable drawable = this.lockIcon.getResources().getDrawable(R.drawable.j_);
                        protectedIcon = drawable;
                    }
                    this.lockIcon.setImageDrawable(protectedIcon);
                    try {
                        // Reads both counters for this package. When no cursor or no row comes
                        // back, both stay 0.
                        state.cursor = PrivacyShieldApplication.getInstance().getContentResolver().query(LockedAppTable.getContentUri(), projectionColumns, "package_name=?", new String[]{packageEntry.packageName}, (String) null);
                        if (state.cursor != null) {
                            if (state.cursor.moveToFirst()) {
                                protectTimes = state.cursor.getInt(state.cursor.getColumnIndex("protect_times"));
                                intruderTimes = state.cursor.getInt(state.cursor.getColumnIndex("intruder_times"));
                                // The counters are cached on the entry, intruder count in state
                                // and protect count in flags.
                                packageEntry.state = intruderTimes;
                                packageEntry.flags = protectTimes;
                            }

                        }

                        // With no intruder count, string gq is formatted with the protect count.
                        // Its first occurrence is coloured when it is above 0; for example, a
                        // count of 7 colours the first "7" in the text.
                        if (intruderTimes <= 0) {
                            versionName = StringUtils.formatSafely(PrivacyShieldApplication.getInstance().getResources().getString(R.string.gq), protectTimes);
                            int spanFlags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                            if (protectTimes > 0) {
                                String number = String.format("%d", protectTimes);
                                int start = versionName.indexOf(number);
                                int end = number.length() + start;
                                SpannableStringBuilder builder = new SpannableStringBuilder(versionName);
                                builder.setSpan(new ForegroundColorSpan(this.accentColor), start, end, spanFlags);
                                this.statusText.setText(builder);
                            } else {
                                this.statusText.setText(versionName);
                            }
                        } else {
                            versionName = StringUtils.formatSafely(PrivacyShieldApplication.getInstance().getResources().getString(R.string.gr), protectTimes, intruderTimes);
                            int spanFlags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                            SpannableStringBuilder builder = null;
                            // With equal counts both numbers have the same text, so indexOf would
                            // find the same spot and one span covers it.
                            if (protectTimes == intruderTimes) {
                                String number = String.format("%d", protectTimes);
                                int start = versionName.indexOf(number);
                                int end = number.length() + start;
                                builder = new SpannableStringBuilder(versionName);
                                builder.setSpan(new ForegroundColorSpan(this.accentColor), start, end, spanFlags);
                                this.statusText.setText(builder);
                            } else {
                                // Otherwise each count is coloured at the first place its decimal
                                // text appears in the formatted string.
                                String protectText = String.format("%d", protectTimes);
                                int protectStart = versionName.indexOf(protectText);
                                int protectEnd = protectText.length() + protectStart;
                                builder = new SpannableStringBuilder(versionName);
                                builder.setSpan(new ForegroundColorSpan(this.accentColor), protectStart, protectEnd, spanFlags);
                                String intruderText = String.format("%d", intruderTimes);
                                int intruderStart = versionName.indexOf(intruderText);
                                int intruderEnd = intruderText.length() + intruderStart;
                                builder.setSpan(new ForegroundColorSpan(this.accentColor), intruderStart, intruderEnd, spanFlags);
                                this.statusText.setText(builder);
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closes the cursor on success and after any failure in the query or
                        // formatting.
                        if (state.cursor != null) {
                            state.cursor.close();
                        }
                        LogUtil.debug("AppListAdapter", "loadHiddenFiles cursor");
                    }
                } else {

                    // The unlocked icon is loaded once and shared, and the status line is cleared.
                    if (unprotectedIcon == null) {
                        Resources resources = this.lockIcon.getResources();
                        unprotectedIcon = resources.getDrawable(R.drawable.j9);
                    }

                    this.lockIcon.setImageDrawable(unprotectedIcon);
                    this.statusText.setText("");
                }
            }

            // When the pref is true and the entry is not type 3, or when the pref is false and the
            // entry is unlocked, the status becomes the version name (string nb if empty). This
            // replaces any counter text set above; for example, a locked type 1 app with the pref
            // true shows its version.
            if ((PrefsUtils.getBoolean("pref.need_recommend", true)) && (packageEntry.type != 3) || (!(PrefsUtils.getBoolean("pref.need_recommend", true))) && (!(packageEntry.isLocked()))) {
                if (TextUtils.isEmpty(versionName)) {
                    this.statusText.setText(R.string.nb);
                } else {
                    this.statusText.setText(versionName);
                }
            }
        }
    }


    /**
     * Header row that counts the type 3 entries. The count is kept while it is positive, so later
     * binds leave the first text as it is, and only a zero count is recomputed on each bind.
     */
    public static final class HeaderViewHolder extends BaseViewHolder {
        TextView headerText;
        TextView countText;
        int recommendCount;

        int highlightColor = PrivacyShieldApplication.getInstance().getResources().getColor(R.color.gl);

        @Override 
        public final void bind(PackageListState state, int position) {
            super.bind(state, position);

            if (this.recommendCount <= 0) {
                this.recommendCount = 0;
                Iterator iterator = state.packages.iterator();
                while (iterator.hasNext()) {
                    if (((PackageEntry) iterator.next()).type == 3) {
                        ++this.recommendCount;
                    }
                }

                if (this.recommendCount > 0) {
                    PrivacyShieldApplication application = PrivacyShieldApplication.getInstance();
                    Resources resources = application.getResources();
                    String text = resources.getString(R.string.n7);
                    // The count is formatted into string n7, then its first appearance is coloured
                    // and set to 22 dip.
                    text = String.format(text, this.recommendCount);
                    String number = String.format("%d", this.recommendCount);
                    int start = text.indexOf(number);
                    int end = number.length() + start;
                    SpannableStringBuilder builder = new SpannableStringBuilder(text);
                    builder.setSpan(new ForegroundColorSpan(this.highlightColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new AbsoluteSizeSpan(22, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    this.headerText.setText(builder);
                } else {
                    // With no type 3 entries, string n8 is shown instead.
                    String emptyText = PrivacyShieldApplication.getInstance().getResources().getString(R.string.n8);
                    this.headerText.setText(emptyText);
                }
            }

        }

        HeaderViewHolder(View itemView) {
            super(itemView);
            this.headerText = itemView.findViewById(R.id.fu);
            this.countText = itemView.findViewById(R.id.fv);
        }
    }

    /**
     * Promo card of feature rows. It is an inner class so its listeners can reach the adapter's
     * context, and its constructor also fills the adapter's progressButton.
     */
    private final class PromoViewHolder extends BaseViewHolder {
        SectionHelper sections;
        TextView fourthAction;
        TextView fourthTitle;
        TextView fourthSummary;
        View fourthRow;
        ImageView fourthIcon;
        View progressRow;
        TextView progressTitle;
        TextView progressSummary;
        View dividerView;
        ImageView progressIcon;
        View lockWayRow;
        TextView lockWayTitle;
        TextView lockWaySummary;
        View lockWayDivider;
        ImageView lockWayIcon;
        View intruderRow;
        TextView intruderTitle;
        TextView intruderSummary;
        View bottomDivider;
        ImageView intruderIcon;
        View intruderDivider;
        TextView titleView;

        PromoViewHolder(View itemView, SectionHelper sectionHelper) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.ft);
            this.intruderRow = itemView.findViewById(R.id.ff);
            this.lockWayRow = itemView.findViewById(R.id.fh);
            this.progressRow = itemView.findViewById(R.id.fj);
            this.fourthRow = itemView.findViewById(R.id.fl);
            this.dividerView = itemView.findViewById(R.id.fb);
            // Each row reuses the same child ids (fa icon, fd title, fe summary, fc action), so
            // lookups are made inside each row's view.
            this.intruderIcon = this.intruderRow.findViewById(R.id.fa);
            this.lockWayIcon = this.lockWayRow.findViewById(R.id.fa);
            this.progressIcon = this.progressRow.findViewById(R.id.fa);
            this.fourthIcon = this.fourthRow.findViewById(R.id.fa);
            this.intruderTitle = this.intruderRow.findViewById(R.id.fd);
            this.lockWayTitle = this.lockWayRow.findViewById(R.id.fd);
            this.progressTitle = this.progressRow.findViewById(R.id.fd);
            this.fourthTitle = this.fourthRow.findViewById(R.id.fd);
            this.intruderSummary = this.intruderRow.findViewById(R.id.fe);
            this.lockWaySummary = this.lockWayRow.findViewById(R.id.fe);
            this.progressSummary = this.progressRow.findViewById(R.id.fe);
            this.fourthSummary = this.fourthRow.findViewById(R.id.fe);
            progressButton = this.progressRow.findViewById(R.id.fc);
            this.fourthAction = this.fourthRow.findViewById(R.id.fc);
            this.intruderDivider = itemView.findViewById(R.id.fg);
            this.lockWayDivider = itemView.findViewById(R.id.fi);
            this.bottomDivider = itemView.findViewById(R.id.fk);
            this.sections = sectionHelper;
        }

        @Override 
        final void bind(PackageListState state, int position) {
            super.bind(state, position);

            this.titleView.setText(R.string.k_);
            this.titleView.setVisibility(View.VISIBLE);

            // The intruder row is shown only when CameraManager reports a front camera; otherwise
            // the row and its divider are removed.
            if (CameraManager.getInstance().hasFrontCamera()) {

                this.intruderIcon.setImageResource(R.drawable.j8);
                this.intruderTitle.setText(R.string.fw);
                this.intruderSummary.setText(R.string.fx);


                View.OnClickListener intruderClickListener = new View.OnClickListener() {
                    @Override 
                    public final void onClick(View v) {
                        // Storage problems only show a toast before the activity opens. Unmounted
                        // external storage also turns pref.intruder_detection off.
                        if (!StorageUtils.isExternalStorageMounted()) {
                            Toasts.showShortRes(context, R.string.g6);
                            PrefsUtils.putBoolean("pref.intruder_detection", false).apply();
                        } else if (StorageUtils.isLowStorage()) {
                            Toasts.showShortRes(context, R.string.g8);
                        }


                        context.startActivity(new Intent(context, IntruderDetectionActivity.class));
                        StatisticsFacade.trackEvent("intruder_main_page_click");
                    }
                };

                this.intruderRow.setOnClickListener(intruderClickListener);

            } else {
                this.intruderRow.setVisibility(View.GONE);
                this.intruderDivider.setVisibility(View.GONE);
            }

            this.lockWayIcon.setImageResource(R.drawable.ja);
            this.lockWayTitle.setText(R.string.gn);
            this.lockWaySummary.setText(R.string.gp);
            View.OnClickListener lockWayClickListener = new View.OnClickListener() {
                @Override 
                public final void onClick(View v) {
                    StatisticsFacade.trackEvent("click_unlock_ways");
                    AppListAdapter.this.context.startActivity(new Intent(AppListAdapter.this.context, LockWayActivity.class));
                }
            };

            this.lockWayRow.setOnClickListener(lockWayClickListener);

            // Only the intruder and lock-way rows remain; the other rows and dividers are hidden
            // on every bind.
            this.lockWayDivider.setVisibility(View.GONE);
            this.progressRow.setVisibility(View.GONE);
            this.dividerView.setVisibility(View.GONE);
            this.bottomDivider.setVisibility(View.GONE);
            this.fourthRow.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the label array that the last findSectionIndex call selected, which is null until at
     * least one entry has been labelled.
     */
    @Override 
    public final Object[] getSections() {
        return this.sectionHelper.sectionLabels;
    }

    /**
     * Returns -1 for an index out of range or a section with no entry; otherwise it returns the
     * adapter position of the section's first entry.
     */
    @Override 
    public final int getPositionForSection(int section) {
        int retVal = -1;
        if (section >= 0 && section < this.listState.sectionPositions.length) {
            int listIndex = this.listState.sectionPositions[section];
            if (listIndex != -1) {
                retVal = this.listState.toAdapterPosition(listIndex);
            }
        }
        return retVal;
    }

    /**
     * Turns an adapter position into a list index and reads that entry's section bits. The leading
     * row and positions past the end give -1.
     */
    @Override 
    public final int getSectionForPosition(int position) {
        int retVal;

        PackageListState packageListState = this.listState;
        retVal = position -1 ;
        if(retVal < 0 || retVal >= packageListState.packages.size()){
            retVal = -1;
        } else {
            retVal = packageListState.getSectionIndex(retVal);
        }

        return retVal;
    }

    public final void setSelectionListener(SelectionListener listener) {
        this.listState.listener = listener;
    }

    /**
     * Does nothing when the mode is unchanged. Entering selection mode checks every type 3 entry,
     * scanning from the end, so the reported pairs are in reverse list order. Leaving it refreshes
     * the rows but keeps the checked bits.
     */
    public final void setSelectionMode(boolean selectionMode) {
        ArrayList checkPairs=null;
        PackageListState listState = this.listState;
        if (listState.selectionMode == selectionMode) {

        } else {
            listState.selectionMode = selectionMode;
            this.notifyDataSetChanged();
            if (!(listState.selectionMode) || (listState.recommendDismissed) || listState.packages.size() == 0) {
                checkPairs = null;

            } else {
                checkPairs = new ArrayList();
                int i;
                for (i = listState.packages.size() - 1; i >= 0; --i) {
                    PackageEntry entry = listState.packages.get(i);
                    if (entry.type == 3) {
                        listState.setCheckedFlag(i, true);
                        checkPairs.add(new Pair(entry.packageName, entry.type));
                    }
                }

            }

            if ( checkPairs!=null && checkPairs.size() != 0) {
                if (listState.listener != null) {
                    // The dismissal is recorded only when something was checked and a listener is
                    // present.
                    if (!PrefsUtils.getBoolean("pref.need_recommend", true)) {
                        listState.recommendDismissed = true;
                    }

                    listState.listener.onRecommendChanged(checkPairs);
                }
            }
        }
    }

    /**
     * Picks section labels from two fixed pairs according to pref.need_recommend. With the pref
     * false, entries split into locked and unlocked; with it true, they split into type 3 and all
     * others.
     */
    public final class SectionHelper {

        String[] sectionLabels;
        final String[] recommendLabels;
        final String[] plainLabels;

        public SectionHelper(Context context) {

            super();
            Resources resources = context.getResources();
            this.recommendLabels = new String[]{resources.getString(R.string.ka), resources.getString(R.string.kd)};
            this.plainLabels = new String[]{resources.getString(R.string.kc), resources.getString(R.string.kb)};
        }

        public final String getSectionLabel(PackageEntry entry) {
            String label;
            if (!PrefsUtils.getBoolean("pref.need_recommend", true)) {

                if (entry.isLocked()) {
                    label = this.recommendLabels[0];
                } else {
                    label = this.recommendLabels[1];
                }
            } else {

                if (entry.type == 3) {
                    label = this.plainLabels[0];
                } else {
                    label = this.plainLabels[1];

                }
            }
            return label;
        }

        /**
         * Also points sectionLabels at the pair for the current pref, which getSections and
         * SectionViewHolder read. It returns the matching index, and a label found in neither slot
         * yields the last index. Example: with the pref true, string kb gives 1.
         */
        public final int findSectionIndex(String label) {
            if (!PrefsUtils.getBoolean("pref.need_recommend", true)) {
                this.sectionLabels = this.recommendLabels;
            } else {
                this.sectionLabels = this.plainLabels;
            }
            int index = -1;
            String[] labels = this.sectionLabels;
            int count = labels.length;
            int k;
            for (k = 0; k < count; ++k) {
                ++index;
                if (labels[k].equals(label)) {
                    break;
                }
            }

            return index;
        }
    }
}
