/*
 * Lists apps that have scan usage and lets the user open each one's system settings to clean it by
 * hand. The package names come from the launching intent's "browsers" extra. A domain scan runs
 * over them, and its result supplies a byte total per package. Packages with a label, an icon and
 * a positive total become adapter rows, and all other packages are dropped so that row positions
 * and list indexes stay aligned. Removing a row opens that app's details page and drops its name
 * from the list, and once every shown row is gone the activity finishes on resume.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.adapter.PreviewAdapter;
import com.ali.babasecurity.privacyknight.app.animation.ItemAnimator;
import com.ali.babasecurity.privacyknight.packages.PackageContainer;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.ScanListener;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.ScanManager;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.result.ScanResult;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.result.UsageResult;
import com.ali.babasecurity.privacyknight.util.FileSizeFormatter;
import com.ali.babasecurity.privacyknight.util.FloatingOverlay;
import com.ali.babasecurity.util.DeviceUtils;
import com.ali.babasecurity.util.IntentChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ManualCleanFragment2 extends BaseFragment implements PreviewAdapter.RemoveListener {

    private RecyclerView       recyclerView;
    private PreviewAdapter     adapter;
    /**
     * Mutable list shared by the scan callback, onItemRemoved and onResume; index i must match
     * adapter row i.
     */
    private List<String>       packageNames;
    private ArrayList<PreviewAdapter.AppItem>          items;
    private Pair<String, Drawable>      appInfo;
    /**
     * Scratch maps keyed by package name, filled from one scan result and cleared once the rows
     * are built.
     */
    private HashMap<String, Long>       sizes;
    private HashMap<String, String>     sizeTexts;
    private PreviewAdapter.AppItem                     currentItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.co, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new PreviewAdapter(getActivity());
        // Routes row removals from the adapter back to onItemRemoved.
        adapter.listener = this;
        recyclerView = (RecyclerView) view.findViewById(R.id.pa);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new ItemAnimator());
        recyclerView.setAdapter(adapter);
        // 获得可选择的应用列表
        packageNames = getActivity().getIntent().getStringArrayListExtra("browsers");
        items = new ArrayList<>();
        appInfo = null;
        currentItem = null;
        sizeTexts = new HashMap<>();
        sizes = new HashMap<>();
        // 开启扫描
        ScanManager.Holder.INSTANCE.startDomainScan(packageNames, new Handler(), new ScanListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(ScanResult result) {
                // Skips the result if the fragment is detached, since getString and the adapter
                // need a live activity.
                if (!isAdded()) return;
                if (result instanceof UsageResult) {
                    // 封装成map
                    List<UsageResult.UsageEntry> scanEntries = ((UsageResult)result).entries;
                    int count = scanEntries.size();
                    for (int i = 0; i < count; i++) {
                        UsageResult.UsageEntry item = scanEntries.get(i);
                        // Total is the sum of three entry fields, e.g. start 100 + end 200 +
                        // duration 50 gives 350 bytes, formatted for display; a repeated name
                        // overwrites the earlier entry.
                        sizeTexts.put(item.name, FileSizeFormatter.formatFileSize(
                                item.start + item.end + item.duration));
                        sizes.put(item.name, item.start + item.end + item.duration);
                    }
                    List<String> removePackages = new ArrayList<>();
                    for (String packageName : packageNames) {
                        // 获取应用信息
                        appInfo = PackageContainer.getInstance().getLabelAndIcon(packageName);
                        // A package needs a non-empty label, an icon and a scanned total above
                        // zero to get a row; a package missing from the scan yields null and is
                        // dropped.
                        if (appInfo != null && !TextUtils.isEmpty(appInfo.first) && appInfo.second != null
                                && sizes.get(packageName) != null && sizes.get(packageName) > 0) {
                            currentItem = new PreviewAdapter.AppItem(appInfo.second, appInfo.first,
                                    String.format(getString(R.string.be), sizeTexts.get(packageName)));
                            items.add(currentItem);
                        } else {
                            removePackages.add(packageName);
                        }
                    }
                    // Dropping the skipped names makes packageNames line up with items, which
                    // onItemRemoved relies on when it looks up by position.
                    packageNames.removeAll(removePackages);
                    // With no rows, setItems is never called and the adapter stays empty.
                    if (items.size() > 0) {
                        adapter.setItems(items, -1);
                    }
                    sizes.clear();
                    sizeTexts.clear();
                }
            }
        });
    }

    @Override
    protected Drawable getIcon() {
        return getActivity().getResources().getDrawable(R.drawable.j2);
    }

    @Override
    protected String getTitle() {
        return getActivity().getString(R.string.h2);
    }

    @Override
    protected Menu inflateMenu(final MenuInflater inflater, final Menu menu) {
        // Returning null adds no menu.
        return null;
    }

    @Override
    public void onItemRemoved(int position) {
        Map<String, String> params = new HashMap<>(1);
        try {
            String packageName;
            if (packageNames != null) {
                // Out-of-range or negative positions are ignored; the catch below also covers
                // index errors from the calls inside.
                if (packageNames.size() > position && position >= 0) {
                    packageName = packageNames.get(position);
                    // Package and page parameters are attached only in allowed regions; otherwise
                    // the event is tracked with an empty map.
                    if (DeviceUtils.isRegionAllowed(getContext())) {
                        params.put("package_name", packageName);
                        params.put("theme_feedback_resource", "CleanPage");
                    }
                    StatisticsFacade.trackEvent("click_manual_clear", params);
                    IntentChecker.openAppDetails(getActivity(), packageName);
                    FloatingOverlay.show(getActivity());
                    // Removing at the same position keeps the list aligned with the adapter after
                    // its row disappears.
                    packageNames.remove(position);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            LogUtil.error("PrivacyManualCLeanFragment", e.getMessage());
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Finishes once rows were shown and the user has removed all of them, e.g. after returning
        // from the last app's settings page.
        if (items.size() > 0 && packageNames.size() == 0) {
            getActivity().finish();
        }
    }

}
