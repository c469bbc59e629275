/*
 * A fragment that lists installed packages and lets the user lock or unlock them through
 * AppLockManager. It has two modes, chosen by the "pref.need_recommend" preference. In
 * recommendation mode, rows are checkable and a lock bar commits or skips the checked set. In
 * normal mode, each row toggles its lock directly. It registers with PackageContainer in onCreate,
 * and the load, add, remove and change callbacks update the adapter's listState on the UI thread,
 * keeping its packages, per-item flags and section start positions in step. Lock changes mark
 * needsSave, and onStop flushes them once through commitPending.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.applock.fingerprint.FingerprintSupport;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.activity.MainActivity;
import com.ali.babasecurity.privacyknight.app.activity.PreferenceSettingActivity;
import com.ali.babasecurity.privacyknight.app.activity.TipsActivity;
import com.ali.babasecurity.privacyknight.app.adapter.AppListAdapter;
import com.ali.babasecurity.privacyknight.app.adapter.VisibleScrollListener;
import com.ali.babasecurity.privacyknight.app.decoration.DividerDecoration;
import com.ali.babasecurity.privacyknight.app.decoration.SectionHeaderAdapter;
import com.ali.babasecurity.privacyknight.app.decoration.SectionHeaderFilter;
import com.ali.babasecurity.privacyknight.app.decoration.StickyHeaderDecoration;
import com.ali.babasecurity.privacyknight.app.navigation.NavigationAdapter;
import com.ali.babasecurity.privacyknight.app.view.MessageDialog;
import com.ali.babasecurity.privacyknight.intruder.camera.CameraManager;
import com.ali.babasecurity.privacyknight.manager.permission.PermissionHelper;
import com.ali.babasecurity.privacyknight.packages.PackageContainer;
import com.ali.babasecurity.privacyknight.packages.PackageEntry;
import com.ali.babasecurity.privacyknight.packages.PackageListener;
import com.ali.babasecurity.privacyknight.util.ArrayMapFormatter;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.StringUtils;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.ali.babasecurity.util.DeviceUtils;
import com.ali.babasecurity.util.IntentChecker;
import com.ali.babasecurity.util.StorageUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as both the adapter's selection listener and the package container's listener, so the
 * adapter and the container both call back into this fragment.
 */
public class AppListFragment extends BaseFragment implements AppListAdapter.SelectionListener, PackageListener {
    private static final String TAG = AppListFragment.class.getSimpleName();
    /**
     * Created in onCreate and handed to PackageContainer along with the listener registration,
     * which is the handler the container uses for its callbacks.
     */
    private Handler handler;
    private ViewGroup    rootView;
    private RecyclerView recyclerView;
    private AppListAdapter adapter;
    private LockBarHolder lockBar;
    private StickyHeaderDecoration decoration;
    /**
     * Once set, the sticky header decoration is never added again for the fragment's lifetime,
     * even when onViewCreated runs for a new view.
     */
    private boolean decorationAdded = false;
    private String title;
    /**
     * Maps each checked package name to "true" or "false", depending on whether its type equals 3;
     * its size drives the lock bar text and whether the button is enabled.
     */
    private ArrayMap<String, String> selectedPackages;
    /**
     * True only until the first onViewCreated, so the progress bar is shown on the first view
     * only.
     */
    private boolean firstLoad, intruderDetection;
    private ProgressBar progressBar;
    private boolean hasApiLimit;
    /**
     * Set when a recommendation view is created; onListLoaded subtracts it from loadFinishTime to
     * report loading time.
     */
    private long recommendStartTime = 0;
    private long loadFinishTime = 0;
    private NavigationAdapter listSession;
    /**
     * Built in onViewCreated and shown by commitRecommendation when usage access is required
     * before locking.
     */
    private MessageDialog dialog = null;

    /**
     * Holds the argument of the last commitRecommendation call, including one that then returns
     * early on an empty selection.
     */
    private boolean commitLocked = false;
    private boolean confirmed = false;
    /**
     * Set by lock toggles and by clearSelection; onStop consumes it so commitPending runs at most
     * once per stop.
     */
    private boolean needsSave = false;
    private boolean refreshPending = false;

    /**
     * The adapter is created here rather than in onCreateView, so it and its listState survive
     * view recreation; the registration here is undone in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        PackageContainer.getInstance().addPackageListener(this, handler);
        firstLoad = true;
        FragmentActivity hostActivity = getActivity();
        // Only a MainActivity host is passed; any other host makes isSupported receive null. The
        // result is given to the adapter as its hasApiLimit flag.
        hasApiLimit = FingerprintSupport.isSupported((hostActivity instanceof MainActivity ? (MainActivity)hostActivity : null));
        adapter = new AppListAdapter(getActivity(), hasApiLimit);
        adapter.setSelectionListener(this);

        // The initial lock bar text is the string used when nothing is selected, matching the
        // disabled button set in onViewCreated.
        title = StringUtils.formatSafely(getString(R.string.b9));

        selectedPackages = new ArrayMap<String, String>();
    }

    /**
     * Adds the menu and shows exactly one of two items: the skip item while recommendation is
     * pending, or the settings item afterwards.
     */
    @Override
    protected final Menu inflateMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.b, menu);
        MenuItem skipItem = menu.findItem(R.id.vl);
        MenuItem settingsItem = menu.findItem(R.id.vm);
        skipItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                // The preference is cleared before committing, so that onResume, onViewCreated and
                // this menu all take the normal-mode branch from now on.
                PrefsUtils.putBoolean("pref.need_recommend", false).apply();
                commitRecommendation(false);
                return true;
            }
        });
        settingsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(getActivity(), PreferenceSettingActivity.class);
                intent.putExtra("prefType", 4);
                startActivity(intent);
                return true;
            }
        });
        // The default of true means a missing preference starts in recommendation mode.
        if (PrefsUtils.getBoolean("pref.need_recommend", true)) {
            skipItem.setVisible(true);
            settingsItem.setVisible(false);
        } else {
            skipItem.setVisible(false);
            settingsItem.setVisible(true);
        }
        return null;
    }

    @Override
    protected final Drawable getIcon() {
        return getActivity().getResources().getDrawable(R.drawable.j2);
    }

    @Override
    protected final String getTitle() {
        return getString(R.string.a_);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.as, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        lockBar = new LockBarHolder(view);
        // The lock bar action is the committing counterpart of the skip menu item: both clear the
        // preference, but this one passes true so the selection gets locked.
        lockBar.listener = new LockBarHolder.OnActionListener() {
            @Override
            public void onAction() {
                PrefsUtils.putBoolean("pref.need_recommend", false).apply();
                commitRecommendation(true);
            }
        };
        // Stays disabled until onPackageChecked or onRecommendChanged sees a non-empty selection.
        lockBar.setButtonEnabled(false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.fp);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        decoration = new StickyHeaderDecoration();
        SectionHeaderAdapter sectionHeaderAdapter = new SectionHeaderAdapter();
        // The adapter is the section indexer for both the sticky header callbacks and the divider
        // filter, so headers and dividers follow the same section boundaries.
        sectionHeaderAdapter.sectionIndexer = adapter;
        decoration.callbacks = sectionHeaderAdapter;

        // Sticky headers are attached only in normal mode; recommendation mode shows the list
        // without them.
        if (!decorationAdded && !PrefsUtils.getBoolean("pref.need_recommend", true)) {
            recyclerView.addItemDecoration(decoration);
            decorationAdded = true;
        }
        DividerDecoration dividerDecoration = new DividerDecoration(getResources());
        SectionHeaderFilter filter = new SectionHeaderFilter();
        filter.sectionIndexer = adapter;
        dividerDecoration.filter = filter;
        recyclerView.addItemDecoration(dividerDecoration);

        // The adapter's scroll listener is created once and keeps only a weak reference to it
        VisibleScrollListener scrollListener = adapter.baseAdapter;
        if (scrollListener == null) {
            scrollListener = new VisibleScrollListener();
            scrollListener.listenerRef = new WeakReference<VisibleScrollListener.OnItemVisibleListener>(adapter);
            adapter.baseAdapter = scrollListener;
        }
        recyclerView.addOnScrollListener(scrollListener);

        // The mode is re-read on every view creation, so a view recreated after a skip or commit
        // opens in normal mode.
        boolean isNewFeature = PrefsUtils.getBoolean("pref.need_recommend", true);
        Map<String, String> values = new HashMap<String, String>(1);
        if (isNewFeature) {
            // Marks the start of recommendation loading; onListLoaded reports the elapsed time.
            recommendStartTime = System.currentTimeMillis();
            adapter.setSelectionMode(true);
            lockBar.view.setVisibility(View.VISIBLE);

            values.put("page_category", "RecommandPage");
        } else {
            adapter.setSelectionMode(false);
            lockBar.hide();

            values.put("page_category", "NormalPage");
        }

        StatisticsFacade.trackEvent("enter_app_lock_page", values);
        progressBar = (ProgressBar) rootView.findViewById(R.id.fs);
        // Later view recreations leave the bar hidden, because onListLoaded has already delivered
        // data to the retained adapter.
        if (firstLoad) {
            progressBar.setVisibility(View.VISIBLE);
            firstLoad = false;
        }
        dialog = new MessageDialog(getActivity());
        dialog.setTitle(R.string.nn);
        dialog.setDefaultMessage();
        // Confirming locks the checked packages right away through clearSelection, opens the usage
        // access settings, and 700 ms later opens the tips screen and requests usage access with
        // request code 1.
        dialog.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmed = true;

                clearSelection();
                IntentChecker.openUsageAccessSettings(getActivity());
                // The delay lets the settings screen open first; the new Handler posts to the
                // thread that runs this click, which is the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @TargetApi(19)
                    @Override
                    public void run() {
                        TipsActivity.openUsageStatsSettings(getActivity());
                        PermissionHelper.requestUsageAccess(1);
                    }
                }, 700);
            }
        });
        // Declining leaves the checked packages unlocked and only returns the list to normal mode.
        dialog.setNegativeButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetList();
            }
        });

    }

    /**
     * With commit set to true and an empty selection, the method returns after storing
     * commitLocked, with no analytics and no mode change. With commit set to false, nothing is
     * locked: the list is reset and selectedPackages keeps its contents. The api_limit event is
     * sent on both paths that pass the early return.
     */
    private void commitRecommendation(boolean commit) {
        // Guards the getContext, dialog and getActivity calls below when the fragment is detached.
        if (!isAdded()) {
            return;
        }
        commitLocked = commit;

        if (commitLocked) {
            if (selectedPackages.size() == 0) {
                return;
            }
            HashMap<String, String> values = new HashMap<String, String>(1);

            // Package names are attached only when DeviceUtils allows it for the device's region;
            // otherwise the event is sent with an empty map.
            if (DeviceUtils.isRegionAllowed(getContext())) {
                values.put("package_name", ArrayMapFormatter.formatMap(selectedPackages));
            }

            StatisticsFacade.trackEvent("click_commit_locked_application", values);
        } else {
            StatisticsFacade.trackEvent("click_skip_lock_apps");
        }

        HashMap<String, String> values = new HashMap<String, String>(1);

        if (AppLockManager.getInstance().hasApiLimit()) {
            values.put("has_api_limit", "true");
        } else {
            values.put("has_api_limit", "false");
        }

        StatisticsFacade.trackEvent("api_limit", values);

        // When usage access is required, locking waits for the dialog's positive button. Otherwise
        // a commit locks the selection at once. Both the immediate path and the skip path then
        // reset the list.
        if (commitLocked && AppLockManager.getInstance().usageAccessRequired) {
            dialog.show();
            StatisticsFacade.trackEvent("show_usage_access_mask");
        } else {
            if (commitLocked) {
                clearSelection();
            }
            resetList();
        }
    }

    /**
     * Runs on every resume, so the intruder detection checks and the normal-mode reload repeat
     * each time the fragment comes back.
     */
    @Override
    public void onResume() {
        super.onResume();

        intruderDetection = PrefsUtils.getBoolean("pref.intruder_detection", true);
        // Low storage turns detection off for this resume only, without saving it. A missing front
        // camera, checked only once the camera manager is initialized, is saved as false.
        if (intruderDetection && StorageUtils.isLowStorage()) {
            Toasts.showShortRes(getActivity(), R.string.g8);
            intruderDetection = false;
        }
        if (intruderDetection && CameraManager.getInstance().isInitialized() &&
                (!CameraManager.getInstance().hasFrontCamera())) {
            intruderDetection = false;
            PrefsUtils.putBoolean("pref.intruder_detection", intruderDetection).apply();
        }

        // In normal mode, a pending API limit is cleared once any package is locked. The list is
        // then reset and reloaded, so listeners receive fresh data.
        if (!PrefsUtils.getBoolean("pref.need_recommend", true)) {
            if (AppLockManager.getInstance().getLockedPackages().size() > 0 &&
                    AppLockManager.getInstance().hasApiLimit()) {
                AppLockManager.getInstance().resetApiLimit();
            }
            resetList();
            PackageContainer.getInstance().reloadPackages();
        }
    }

    /**
     * Leaves selection mode: it refreshes the options menu so the skip or settings item matches
     * the preference, clears the recommend header, scrolls to the top and hides the lock bar.
     */
    private void resetList() {
        // invalidateOptionsMenu exists on the activity from API 11; older versions use the support
        // call.
        if (Build.VERSION.SDK_INT >= 11) {
            getActivity().invalidateOptionsMenu();
        } else {
            getActivity().supportInvalidateOptionsMenu();
        }

        AppListAdapter.PackageListState model = adapter.listState;
        // Row 0 is redrawn only when the header flag actually changes; before API 11 the whole
        // data set is refreshed instead.
        if (model.recommendHeaderShown) {
            model.recommendHeaderShown = false;
            if (Build.VERSION.SDK_INT >= 11) {
                adapter.notifyItemChanged(0);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
        recyclerView.scrollToPosition(0);
        adapter.setSelectionMode(false);
        lockBar.hide();
    }

    /**
     * Hides the progress bar, reports the recommendation loading time, and hands the list to the
     * adapter; a null list becomes an empty one. Any exception is logged and not rethrown to the
     * container.
     */
    @Override
    public final void onListLoaded(List<PackageEntry> packages) {
        try {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            boolean isNewFeature = PrefsUtils.getBoolean("pref.need_recommend", true);
            if (isNewFeature) {
                loadFinishTime = System.currentTimeMillis();
                long loadingTime = loadFinishTime - recommendStartTime;
                Map<String, String> values = new HashMap<String, String>();
                values.put("loadding_recommend_time", String.valueOf(loadingTime));
                StatisticsFacade.trackEvent("finish_loading_recommend_list", values);
            }

            List<PackageEntry> packageEntries;
            if (packages == null) {
                packageEntries = new ArrayList<PackageEntry>();
            } else {
                packageEntries = packages;
            }

            adapter.setPackages(packageEntries);
        } catch (Exception e) {
            LogUtil.warn(TAG, e.toString());
        }
    }
    /**
     * The update is posted to the UI thread, but it is dropped rather than deferred when the
     * RecyclerView is missing or is in the middle of computing a layout.
     */
    @Override
    public final void onItemChanged(final PackageEntry entry, final int position) {
        try {
            if (recyclerView != null) {
                if (!(recyclerView.isComputingLayout())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.updatePackage(entry, position);
                        }
                    });
                }
            }
        } catch (Exception e) {
            LogUtil.error("AppListFragment", e.getMessage());
        }
    }

    /**
     * Removes the item at model index position while keeping flags and sectionPositions
     * consistent. Example: with section A at 0 to 1 and section B at 2 to 3, removing 0 gives the
     * section-start flag to item 1 and leaves A's start at 0, since item 1 moves into index 0. B's
     * start drops from 2 to 1. Out-of-range positions and null entries are ignored.
     */
    @Override
    public final void onItemRemoved(final PackageEntry entry, final int position) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.debug("AppListAdapter", "removePackage");
                    if (entry != null) {
                        AppListAdapter.PackageListState model = adapter.listState;
                        if (position >= 0 && position < model.packages.size()) {
                            boolean wasChecked = model.isChecked(position);
                            int size = model.packages.size();
                            int section = model.getSectionIndex(position);
                            // Hand the section start over to the next item of the same section, if any
                            if (model.sectionPositions[section] == position) {
                                if (position != size - 1 && model.getSectionIndex(position + 1) == section) {
                                    model.setSelectedFlag(position + 1, true);
                                } else {
                                    // The removed item was the last one of its section, so that
                                    // section is marked empty with -1.
                                    model.sectionPositions[section] = -1;
                                }
                            }
                            int currentSection = model.getSectionIndex(position);
                            byte[] flags = model.flags;
                            size--;
                            // This shifts the flag bytes after position one step left. For
                            // example, with an old size of 4 and position 1, size becomes 3 and
                            // two bytes move from index 2 to 1; the stale last byte lies beyond
                            // the new size.
                            System.arraycopy(flags, position + 1, flags, position, size - position);
                            // Only sections after the removed item's section move down by one;
                            // empty sections stay at -1.
                            for (int i = model.sectionPositions.length - 1; i > currentSection; i--) {
                                if (model.sectionPositions[i] != -1) {
                                    model.sectionPositions[i]--;
                                }
                            }
                            model.packages.remove(position);
                            // Model indices and adapter positions differ, so the index is
                            // converted before notifying.
                            adapter.notifyItemRemoved(model.toAdapterPosition(position));
                            // wasChecked is read before removal, so a checked item that disappears
                            // in selection mode is reported as unchecked and leaves
                            // selectedPackages.
                            if (model.selectionMode && wasChecked && model.listener != null) {
                                model.listener.onPackageChecked(false, entry.packageName, entry.type);
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.error("AppListFragment", e.getMessage());
        }
    }

    /**
     * Inserts entry at the model index position. A position equal to the size appends. It keeps
     * items, flags and sectionStarts in step the same way removal does.
     */
    @Override
    public final void onItemAdded(final PackageEntry entry, final int position) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.debug("AppListAdapter", "insertPackage");
                    if (entry != null) {
                        AppListAdapter.PackageListState model = adapter.listState;
                        int size = model.packages.size();
                        if (position >= 0 && position <= size) {
                            int count = model.packages.size();
                            String sectionKey = model.sectionHelper.getSectionLabel(entry);
                            int section = model.sectionHelper.findSectionIndex(sectionKey);
                            // There are three cases. An empty section (-1) gets this position as
                            // its start. An insert at the current start makes the new item the
                            // start and clears the start flag on the item that is about to shift
                            // to position + 1. Any other position is not a start.
                            int sectionStart = model.sectionPositions[section];
                            boolean isSectionStart;
                            if (sectionStart == -1) {
                                model.sectionPositions[section] = position;
                                isSectionStart = true;
                            } else if (sectionStart == position) {
                                model.sectionPositions[section] = position;
                                if (model.getSectionIndex(position) == section) {
                                    model.setSelectedFlag(position, false);
                                }
                                isSectionStart = true;
                            } else {
                                isSectionStart = false;
                            }
                            // Shift the per-item flags to make room, growing the array when full
                            byte[] flags = model.flags;
                            // When the count has reached the array length, the flags are copied
                            // into a larger array. For example, with a count of 4, a length of 4
                            // and position 1, byte 0 is copied as is and bytes 1 to 3 move to 2 to
                            // 4 in the new array.
                            if (count < flags.length) {
                                System.arraycopy(flags, position, flags, position + 1, count - position);
                            } else {
                                byte[] grown = new byte[AppListAdapter.PackageListState.computeCapacity(count)];
                                System.arraycopy(flags, 0, grown, 0, position);
                                System.arraycopy(flags, position, grown, position + 1, count - position);
                                flags = grown;
                            }
                            // The new slot is zeroed before its start flag and section index are
                            // written, so no bits remain from the shifted neighbour.
                            flags[position] = 0;
                            model.flags = flags;
                            model.setSelectedFlag(position, isSectionStart);
                            model.setSectionIndex(position, section);
                            // Every non-empty section after the inserted item's section now starts
                            // one index later.
                            for (int i = model.sectionPositions.length - 1; i > section; i--) {
                                if (model.sectionPositions[i] != -1) {
                                    model.sectionPositions[i]++;
                                }
                            }
                            model.packages.add(position, entry);
                            int adapterPosition = model.toAdapterPosition(position);
                            // An entry of type 3 is inserted already checked, and in selection
                            // mode it is also reported so that it joins selectedPackages.
                            if (entry.type == 3) {
                                model.setCheckedFlag(position, true);
                                if (model.selectionMode && model.listener != null) {
                                    model.listener.onPackageChecked(true, entry.packageName, entry.type);
                                }
                            }
                            // Notification happens only after packages, flags and sectionPositions
                            // all include the new item.
                            adapter.notifyItemInserted(adapterPosition);
                        }
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.error("AppListFragment", e.getMessage());
        }
    }

    /**
     * Before unregistering, it clears three InputMethodManager fields through reflection; any
     * Throwable, such as a missing field, is logged and teardown continues. It then detaches the
     * scroll listeners, the adapter and the selection listener, and removes the package listener
     * added in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Context context = getActivity();
        if (context != null) {
            // Clear the input method manager's view references so the activity can be collected
            try {
                InputMethodManager mInputMethodManager = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mInputMethodManager != null) {
                    Field mCurRootView = mInputMethodManager.getClass()
                            .getDeclaredField("mCurRootView");
                    Field mServedView = mInputMethodManager.getClass()
                            .getDeclaredField("mServedView");
                    Field mNextServedView = mInputMethodManager.getClass()
                            .getDeclaredField("mNextServedView");
                    if (!mCurRootView.isAccessible()) {
                        mCurRootView.setAccessible(true);
                    }
                    if (mCurRootView.get(mInputMethodManager) != null) {
                        mCurRootView.set(mInputMethodManager, null);
                    }
                    if (!mServedView.isAccessible()) {
                        mServedView.setAccessible(true);
                    }
                    if (mServedView.get(mInputMethodManager) != null) {
                        mServedView.set(mInputMethodManager, null);
                    }
                    if (!mNextServedView.isAccessible()) {
                        mNextServedView.setAccessible(true);
                    }
                    if (mNextServedView.get(mInputMethodManager) != null) {
                        mNextServedView.set(mInputMethodManager, null);
                    }
                }
            } catch (Throwable throwable) {
                LogUtil.error(TAG, throwable.getMessage());
            }

        }
        if (recyclerView != null) {
            recyclerView.clearOnScrollListeners();
            recyclerView.setAdapter(null);
        }
        if (adapter != null) {
            adapter.setSelectionListener(null);
        }
        PackageContainer.getInstance().removePackageListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the session reference together with the view it belongs to.
        if (listSession != null) {
            listSession = null;
        }
    }

    /**
     * Locks or unlocks one package right away, updates its row and logs the click. Enabling shows
     * the tips screen when AppLockManager reports an API limit, and a confirmation toast
     * otherwise.
     */
    @Override
    public final void onPackageToggled(boolean enable, String packageName, int position, int type, String appName) {
        if (enable) {
            AppLockManager.getInstance().lockPackage(packageName);

            if (AppLockManager.getInstance().hasApiLimit()) {
                TipsActivity.start(getActivity());
                StatisticsFacade.trackEvent("show_usage_access_mask");
            } else {
                Toasts.showShort(PrivacyShieldApplication.getInstance(),
                        StringUtils.formatSafely(getString(R.string.gj), appName));
            }
        } else {
            AppLockManager lockManager = AppLockManager.getInstance();
            // An empty package name skips the store and lock updates, but the unlock toast is
            // still shown.
            if (!TextUtils.isEmpty(packageName)) {
                lockManager.packageStore.removePackage(packageName);
                lockManager.unlockPackage(packageName);
                if (lockManager.usageAccessRequired) {
                    lockManager.notifyPackageUnlocked(packageName);
                }
            }
            Toasts.showShort(PrivacyShieldApplication.getInstance(),
                    StringUtils.formatSafely(getString(R.string.nc), appName));
        }
        // The change is committed once, in onStop.
        needsSave = true;

        // Adapter positions are shifted by one against the package list
        int index = position - 1;
        // Position 0 and out-of-range positions are skipped. Only real list items are redrawn; a
        // row reads its lock state from AppLockManager, which was updated above.
        if (index >= 0 && index <= adapter.listState.packages.size() - 1) {
            try {
                adapter.notifyItemChanged(position);
            } catch (Exception e) {
                LogUtil.error("AppListAdapter", e.getMessage());
            }
        }

        // Sent as a one-entry map of package name to whether the type equals 3, and only when the
        // region allows it.
        HashMap<String, String> arguments = new HashMap<>();
        if (DeviceUtils.isRegionAllowed(getContext())) {
            ArrayMap<String, String> values = new ArrayMap<>();
            values.put(packageName, String.valueOf(type == 3));
            arguments.put("package_name", ArrayMapFormatter.formatMap(values));
        }

        StatisticsFacade.trackEvent(enable ? "click_lock" : "click_unlock", arguments);
    }

    /**
     * Clears the locked flag and then opens the system details screen for the package. The
     * lock_state reported is read after setLocked, so it reflects that call.
     */
    @Override
    public final void onPackageOpen(String packageName) {
        AppLockManager.getInstance().setLocked(packageName, false);
        IntentChecker.openAppDetails(getActivity(), packageName);

        HashMap<String, String> arguments = new HashMap<>();
        if (DeviceUtils.isRegionAllowed(getContext())) {
            arguments.put("lock_state", String.valueOf(AppLockManager.getInstance().isLocked(packageName)));
            arguments.put("package_name", packageName);
        }
        StatisticsFacade.trackEvent("open_application", arguments);
    }

    /**
     * Flushes any lock changes from toggles or clearSelection once, when the fragment stops.
     */
    @Override
        public void onStop() {
            super.onStop();

        if (needsSave) {
            AppLockManager.getInstance().commitPending();
            needsSave = false;
        }
        }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Keeps selectedPackages in step with each checkbox. Checking an already present package
     * overwrites its entry, so the count does not grow. Example: three checked packages produce
     * the count-formatted text with "3" and an enabled button.
     */
    @Override
    public final void onPackageChecked(boolean checked, String packageName, int packageType) {
        if (checked) {
            selectedPackages.put(packageName, String.valueOf(packageType == 3));
        } else {
            selectedPackages.remove(packageName);
        }
        if (selectedPackages.size() == 0) {
            title = StringUtils.formatSafely(getString(R.string.b9));
            lockBar.setButtonEnabled(false);
        } else {
            title = StringUtils.formatSafely(getString(R.string.b8), String.valueOf(selectedPackages.size()));
            lockBar.setButtonEnabled(true);
        }
        lockBar.setButtonText(title);
    }

    /**
     * Replaces the whole selection with the recommended list, unlike onPackageChecked, which
     * applies one change; duplicate names in results collapse to one entry.
     */
    @Override
    public final void onRecommendChanged(List<Pair<String, Integer>> results) {
        selectedPackages.clear();
        for (Pair<String, Integer> app : results) {
            selectedPackages.put(app.first, String.valueOf(app.second == 3));
        }
        if (selectedPackages.size() == 0) {
            title = StringUtils.formatSafely(getString(R.string.b9));
            lockBar.setButtonEnabled(false);
        } else {
            title = StringUtils.formatSafely(getString(R.string.b8), String.valueOf(selectedPackages.size()));
            lockBar.setButtonEnabled(true);
        }
        lockBar.setButtonText(title);
    }

    /**
     * Locks every listed package whose name is in the selection, walking the list from the end,
     * and marks needsSave. Selected names not present in the list are not locked. It reloads
     * packages only when something was selected, then always empties the selection.
     */
    private void clearSelection() {
        Set<String> keys = selectedPackages.keySet();
        if (keys != null && keys.size() != 0) {
            for (int i = adapter.listState.packages.size() - 1; i >= 0; i--) {
                PackageEntry entry = adapter.listState.packages.get(i);
                if (keys.contains(entry.packageName)) {
                    AppLockManager.getInstance().lockPackage(entry.packageName);
                    needsSave = true;
                }
            }
            PackageContainer.getInstance().reloadPackages();
        }
        selectedPackages.clear();
    }

    /**
     * Wraps the lock bar container and its button. Clicks on the button are forwarded to listener,
     * and the enabled state also switches the button's background.
     */
    private static final class LockBarHolder implements View.OnClickListener {

        View view;
        private TextView button;
        OnActionListener listener;

        LockBarHolder(View root) {
            view = root.findViewById(R.id.fo);
            button = (TextView) root.findViewById(R.id.nb);
            button.setOnClickListener(this);
        }

        public final void hide() {
            view.setVisibility(View.GONE);
        }

        public final void setButtonText(String text) {
            button.setText(text);
        }

        /**
         * The background is swapped together with the enabled flag, so the button's look always
         * matches whether it accepts clicks.
         */
        public final void setButtonEnabled(boolean isEnabled) {
            button.setEnabled(isEnabled);
            if (isEnabled) {
                button.setBackgroundResource(R.drawable.c9);
            } else {
                button.setBackgroundResource(R.drawable.eo);
            }
        }

        @Override
        public final void onClick(View v) {
            // Only the button's id is routed; with no listener set, the click does nothing.
            switch (v.getId()) {
                case R.id.nb:
                    if (listener != null) {
                        listener.onAction();
                    }
                    break;
            }
        }

        interface OnActionListener {
            void onAction();
        }
    }


}
