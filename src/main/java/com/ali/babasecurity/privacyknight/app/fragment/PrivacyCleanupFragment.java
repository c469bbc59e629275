/*
 * Runs the browser-history clean screen. onCreate hands the application context to the scan and
 * task singletons. onViewCreated wires the buttons and adapter, shows the scanning text and starts
 * a browser scan whose result fills the adapter through showResult. Each check change recounts the
 * selection, and the clean button is enabled only while something is checked. A clean click groups
 * the checked URLs by domain into CleanTargets and runs a UrlCleanTask on the shared executor.
 * When the task completes, the handler records the count, opens the result screen and finishes the
 * activity.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.PrivacyCleanAnimationActivity;
import com.ali.babasecurity.privacyknight.app.activity.PrivacyManualCleanActivity;
import com.ali.babasecurity.privacyknight.app.adapter.DataGroupAdapter;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.ScanListener;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.ScanManager;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.result.BrowserResult;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.result.ScanResult;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.result.ScanStatus;
import com.ali.babasecurity.privacyknight.privacycleaner.task.Callback;
import com.ali.babasecurity.privacyknight.privacycleaner.task.SharedInstance;
import com.ali.babasecurity.privacyknight.privacycleaner.task.model.CleanTarget;
import com.ali.babasecurity.privacyknight.privacycleaner.task.runner.UrlCleanTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Privacy clean page: scans the browsers' history, shows it in risk groups (DataGroupAdapter),
 * deletes the checked URLs from each browser's history provider and opens the result screen
 * (PrivacyCleanAnimationActivity with total, manual_browser and RISK_TYPE). The manual button lists
 * the browsers whose data the user clears himself (PrivacyManualCleanActivity, extra browsers).
 */
public final class PrivacyCleanupFragment extends BaseFragment implements View.OnClickListener {

    /** Checked items per risk level: types 1, 2 high; 51, 52 middle; 999 low. */
    public static final class RiskCounts {
        public int highRiskCount;
        public int middleRiskCount;
        public int lowRiskCount;

        /**
         * Sum of the three levels: for example, 2 high, 0 middle and 3 low give 5. This value is
         * both the button's count and the total sent to the result screen.
         */
        public final int total() {
            return highRiskCount + middleRiskCount + lowRiskCount;
        }
    }

    /**
     * Filled by showResult. buildTargets walks its groups, and countSelected reads its check
     * marks.
     */
    DataGroupAdapter adapter;
    /**
     * Null until the scan finishes. Until then, onClick ignores the clean button and the manual
     * screen gets an empty list.
     */
    BrowserResult scanResult;
    private ExpandableListView listView;
    private TextView summaryText;
    private Button cleanButton;
    private Button manualButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives this fragment, so the singletons can keep it.
        Context appContext = getActivity().getApplicationContext();
        ScanManager.Holder.INSTANCE.setContext(appContext);
        SharedInstance.Holder.INSTANCE.setContext(appContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.privacy_cleanup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        summaryText = (TextView) view.findViewById(R.id.cleanup_summary);
        listView = (ExpandableListView) view.findViewById(R.id.cleanup_list);
        cleanButton = (Button) view.findViewById(R.id.cleanup_clean);
        manualButton = (Button) view.findViewById(R.id.cleanup_manual);
        cleanButton.setOnClickListener(this);
        manualButton.setOnClickListener(this);
        // Stays disabled until a scan result with at least one checked item arrives.
        cleanButton.setEnabled(false);
        adapter = new DataGroupAdapter(getActivity(), new DataGroupAdapter.GroupActionListener() {
            @Override
            public void onGroupExpanded(int groupPosition) {
                // Group headers expand and collapse through the list view the adapter is bound to.
                listView.expandGroup(groupPosition);
            }

            @Override
            public void onGroupCollapsed(int groupPosition) {
                listView.collapseGroup(groupPosition);
            }
        }, new DataGroupAdapter.CheckListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                updateCleanButton();
            }
        });
        listView.setAdapter(adapter);
        summaryText.setText(R.string.cleanup_scanning);
        // new Handler() binds to the looper of the main thread, where onViewCreated runs.
        ScanManager.Holder.INSTANCE.startBrowserScan(new ScanStatus(), new Handler(), new ScanListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(ScanResult result) {
                // A result that arrives after the fragment was detached, or one of another type,
                // is dropped, so no view update or getString call runs without an activity.
                if (!isAdded() || !(result instanceof BrowserResult)) {
                    return;
                }
                showResult((BrowserResult) result);
            }
        });
    }

    final void showResult(BrowserResult result) {
        scanResult = result;
        adapter.updateGroups(result);
        // Counts every item found across all risk types: lists of 3 and 2 give 5 in the summary,
        // and zero shows the nothing-found text.
        int count = 0;
        for (List<BrowserResult.BrowserItem> items : result.itemsByType.values()) {
            count += items.size();
        }
        summaryText.setText(count > 0 ? getString(R.string.cleanup_found, count) : getString(R.string.cleanup_nothing));
        updateCleanButton();
    }

    final void updateCleanButton() {
        // The button text always shows the checked count, including 0 while the button is
        // disabled.
        int selected = adapter.countSelected().total();
        cleanButton.setEnabled(selected > 0);
        cleanButton.setText(getString(R.string.cleanup_clean, selected));
    }

    /** One target per browser, holding the URLs checked in its history. */
    final List<CleanTarget> buildTargets() {
        List<CleanTarget> targets = new ArrayList<>();
        for (DataGroupAdapter.GroupItem group : adapter.groups) {
            for (BrowserResult.BrowserItem item : group.items) {
                if (!item.checked) {
                    continue;
                }
                // When no target for this domain is found, a new one is added with the domain as
                // its authority. For example, three checked URLs under two domains give two
                // targets, holding 2 and 1 URLs.
                CleanTarget target = DataGroupAdapter.findItemByKey(targets, item.domain);
                if (target == null) {
                    target = new CleanTarget();
                    target.authority = item.domain;
                    targets.add(target);
                }
                target.urls.add(item.url);
            }
        }
        return targets;
    }

    private ArrayList<String> browserPackages() {
        ArrayList<String> browsers = new ArrayList<>();
        // Empty before the scan finishes, so the manual screen then gets an empty browsers list.
        if (scanResult != null) {
            for (BrowserResult.DomainGroup group : scanResult.groups) {
                browsers.add(group.domain);
            }
        }
        return browsers;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cleanup_manual) {
            Intent intent = new Intent(getActivity(), PrivacyManualCleanActivity.class);
            intent.putStringArrayListExtra("browsers", browserPackages());
            startActivity(intent);
        } else if (v.getId() == R.id.cleanup_clean && scanResult != null) {
            // Counts and browsers are taken at click time, so the result screen reports what was
            // checked when the clean began.
            final RiskCounts counts = adapter.countSelected();
            final ArrayList<String> browsers = browserPackages();
            UrlCleanTask task = new UrlCleanTask(SharedInstance.Holder.INSTANCE.context);
            task.targets = buildTargets();
            task.setHandler(new Handler());
            task.setCallback(new Callback() {
                @Override
                public void onComplete() {
                    // The task may finish after the fragment is detached; then nothing is recorded
                    // or opened.
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    Map<String, String> map = new HashMap<>(1);
                    map.put("clear_data_count", String.valueOf(counts.total()));
                    StatisticsFacade.trackEvent("privacy_data_clean", map);
                    Intent intent = new Intent(activity, PrivacyCleanAnimationActivity.class);
                    intent.putExtra("total", counts.total());
                    intent.putStringArrayListExtra("manual_browser", browsers);
                    // RISK_TYPE is 1 if any high-risk item was checked, else 2 if any middle one
                    // was, else 0. For example, 0 high and 4 middle give 2.
                    intent.putExtra("RISK_TYPE", counts.highRiskCount > 0 ? 1 : (counts.middleRiskCount > 0 ? 2 : 0));
                    startActivity(intent);
                    // Finishing removes this page, so going back from the result screen does not
                    // return to it.
                    activity.finish();
                }
            });
            // Disabled while the task runs, though a check change would enable it again through
            // updateCleanButton.
            cleanButton.setEnabled(false);
            SharedInstance.Holder.INSTANCE.getExecutor().execute(task);
        }
    }

    @Override
    public Menu inflateMenu(MenuInflater inflater, Menu menu) {
        // Returns null; the page adds no menu.
        return null;
    }

    @Override
    public Drawable getIcon() {
        return getActivity().getResources().getDrawable(R.drawable.j2);
    }

    @Override
    public String getTitle() {
        return getString(R.string.cleanup_title);
    }
}
