/*
 * Suggests locking the loader's apps: they appear in a four-column grid with all of them
 * preselected, and the lock button locks every selected package through AppLockManager. When usage
 * access is still required, the button instead opens a dialog that sends the user to settings. On
 * return, onResume locks the selection only if start_from is 1. The selection list is shared with
 * the adapter, which edits it and calls onSelectionChanged so the button refreshes. goNext picks
 * the next screen from issue_count and the loader's media checks, and every exit path finishes
 * this activity.
 */
package com.ali.babasecurity.privacyknight.app.newuser;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.AppListActivity;
import com.ali.babasecurity.privacyknight.app.activity.BaseActivity;
import com.ali.babasecurity.privacyknight.app.activity.MainActivity;
import com.ali.babasecurity.privacyknight.app.activity.TipsActivity;
import com.ali.babasecurity.privacyknight.app.view.MessageDialog;
import com.ali.babasecurity.privacyknight.manager.permission.PermissionHelper;
import com.ali.babasecurity.privacyknight.packages.PackageEntry;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.StringUtils;
import com.ali.babasecurity.privacyknight.widget.DragLayout;
import com.ali.babasecurity.util.IntentChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecommendLockAppListActivity extends BaseActivity implements PackageSelectAdapter.OnSelectionChangedListener {
    /**
     * Launch source, read from start_from with 2 as the default and refreshed by onNewIntent; the
     * value 1 disables the base lock check and turns on locking in onResume.
     */
    private int startFrom = 2;

    private TextView lockButton;
    private View cancelView;
    private List<PackageEntry> apps;
    List<PackageEntry> selectedApps = new ArrayList<>();
    HashMap<String, String> analyticsParams = new HashMap<>(1);
    MessageDialog usageAccessDialog = null;
    /**
     * Set to -1 when issue_count is absent. A positive value shows the header and routes goNext
     * through the media screens. A value below zero lets skip and lock clear pref.need_recommend.
     */
    int issueCount;

    DragLayout dragLayout;
    TextView bottomHint;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startFrom = getIntent().getIntExtra("start_from", 2);

        setContentView(R.layout.ae);

        issueCount = getIntent().getIntExtra("issue_count", -1);

        RecyclerView list = (RecyclerView) findViewById(R.id.e6);
        list.setLayoutManager(new GridLayoutManager(this, 4));
        list.setItemAnimator(new DefaultItemAnimator());
        PackageSelectAdapter adapter = new PackageSelectAdapter(this);
        // The adapter gets the loader's list itself, and the selection starts as a copy of every
        // app, so all apps are checked at first.
        apps = NewUserDataLoader.InstanceHolder.instance.getApps();
        adapter.packages = apps;
        adapter.notifyDataSetChanged();
        selectedApps.clear();
        selectedApps.addAll(apps);
        // selectedApps becomes the adapter's selection, so taps edit this same list and
        // refreshLockButton sees the result.
        adapter.selected = selectedApps;
        adapter.listener = this;
        list.setAdapter(adapter);

        findViewById(R.id.e4).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Skip clears pref.need_recommend only when no issue count was passed; the
                // analytics event is sent after goNext has started the next screen.
                if (issueCount < 0) {
                    PrefsUtils.putBoolean("pref.need_recommend", false).apply();
                }
                goNext();
                StatisticsFacade.trackEvent("skip_guidance_page", analyticsParams);
            }
        });

        lockButton = (TextView) findViewById(R.id.e7);
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (issueCount < 0) {
                    PrefsUtils.putBoolean("pref.need_recommend", false).apply();
                }
                // When usage access is missing, nothing is locked here and the dialog's buttons
                // decide what follows.
                if (AppLockManager.getInstance().isUsageAccessRequired()) {
                    usageAccessDialog.show();
                    StatisticsFacade.trackEvent("show_usage_access_dialog", analyticsParams);
                } else {
                    // Locks every package in the current selection, then clears
                    // pref.need_recommend regardless of issueCount.
                    for (PackageEntry entry : selectedApps) {
                        String packageName = entry.packageName;
                        AppLockManager.getInstance().lockPackage(packageName);
                    }
                    PrefsUtils.putBoolean("pref.need_recommend", false).apply();
                    goNext();
                    StatisticsFacade.trackEvent("click_guidance_page", analyticsParams);
                }
            }
        });

        cancelView = findViewById(R.id.dv);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Cancel and back both go to MainActivity without locking anything or touching
                // preferences.
                Intent intent = new Intent(RecommendLockAppListActivity.this, MainActivity.class);
                startActivity(intent);
                StatisticsFacade.trackEvent("cancel_guidance_page", analyticsParams);
                finish();
            }
        });

        usageAccessDialog = new MessageDialog(this);
        usageAccessDialog.setTitle(R.string.nn);
        usageAccessDialog.setDefaultMessage();
        usageAccessDialog.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                IntentChecker.openUsageAccessSettings(RecommendLockAppListActivity.this);
                // The Handler is created on the main thread, so after 700 ms the tips and
                // permission calls run there, once the settings screen has been started; the
                // dialog is dismissed at once without waiting.
                new Handler().postDelayed(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.KITKAT) @Override public void run() {
                        TipsActivity.openUsageStatsSettings((Context) RecommendLockAppListActivity.this);
                        PermissionHelper.requestUsageAccess(2);
                    }
                }, 700L);
                usageAccessDialog.dismiss();
                StatisticsFacade.trackEvent("click_usage_access_dialog_turn_on", analyticsParams);
            }
        });
        usageAccessDialog.setNegativeButton(new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Declining skips locking entirely and moves on.
                usageAccessDialog.dismiss();
                goNext();
                StatisticsFacade.trackEvent("click_usage_access_dialog_later", analyticsParams);
            }
        });

        TextView header = (TextView) findViewById(R.id.dt);
        // Without a positive issue count, the header and the cancel view are hidden, leaving skip
        // and lock as the ways out.
        if (issueCount > 0) {
            header.setText(StringUtils.formatSafely(getString(R.string.hj), 1, issueCount));
        } else {
            header.setVisibility(View.GONE);
            cancelView.setVisibility(View.GONE);
        }

        dragLayout = (DragLayout) findViewById(R.id.dw);
        bottomHint = (TextView) findViewById(R.id.du);

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            // The drag layout may only intercept touches while the list is at its top.
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (recyclerView != null && recyclerView.getChildCount() > 0) {
                    // The first attached child's top goes negative once the list has scrolled
                    // down; for example, a top of -12 turns interception off, and an empty list
                    // leaves it on.
                    View top = recyclerView.getChildAt(0);
                    if (top.getTop() < 0) {
                        dragLayout.interceptEnabled = false;
                    } else {
                        dragLayout.interceptEnabled = true;
                    }
                } else {
                    dragLayout.interceptEnabled = true;
                }
            }
        });

        dragLayout.listener = new DragLayout.StateListener() {
            @Override public void onStateChanged(DragLayout.DragState state) {
                // INVISIBLE keeps the hint's space in the layout while the drag layout is not
                // collapsed.
                if (state == DragLayout.DragState.COLLAPSED) {
                    bottomHint.setVisibility(View.VISIBLE);
                } else {
                    bottomHint.setVisibility(View.INVISIBLE);
                }
            }
        };

        // With no apps to suggest, the user is sent straight on; the rest of onCreate still runs,
        // because finish does not return early.
        if (apps == null || apps.isEmpty()) {
            goNext();
        }

        refreshLockButton();
        analyticsParams.put("guide_page", "lock");
        StatisticsFacade.trackEvent("show_guidance_page", analyticsParams);
    }

    /**
     * The base class's lock check is skipped only when start_from is 1.
     */
    @Override protected final boolean shouldCheckLock(Intent intent) {
        return 1 != startFrom;
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first. With start_from 1 and usage access granted,
        // it locks the selection, marks both the lock guide and the recommendation as done, and
        // leaves.
        if (!AppLockManager.getInstance().isUsageAccessRequired() && 1 == startFrom) {
            for (PackageEntry entry : selectedApps) {
                String packageName = entry.packageName;
                AppLockManager.getInstance().lockPackage(packageName);
            }
            PrefsUtils.putBoolean("pref.user.guide.applock", true).apply();
            PrefsUtils.putBoolean("pref.need_recommend", false).apply();
            goNext();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Clears the same list the adapter holds.
        selectedApps.clear();
    }

    @Override public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Only startFrom is refreshed; setIntent is not called, so getIntent keeps returning the
     * launching intent.
     */
    @Override protected void onNewIntent(Intent intent) {
        if (IntentChecker.isValid(intent)) {
            try {
                startFrom = intent.getIntExtra("start_from", 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override public final void onSelectionChanged() {
        refreshLockButton();
    }

    /**
     * Example: issueCount 3 with images present opens the media screen with action_image; with no
     * images but with videos it uses action_video; with neither it opens MainActivity. Any
     * positive count also sets pref.user.guide.done with commit, which writes synchronously.
     * Otherwise the next screen is AppListActivity.
     */
    final void goNext() {
        Intent intent = new Intent();
        if (issueCount > 0) {
            if (NewUserDataLoader.InstanceHolder.instance.hasImages()) {
                intent.setClass(this, NewUserPicVideoActivity.class);
                intent.putExtra("issue_count", issueCount);
                intent.setAction("action_image");
            } else if (NewUserDataLoader.InstanceHolder.instance.hasVideos()) {
                intent.setClass(this, NewUserPicVideoActivity.class);
                intent.putExtra("issue_count", issueCount);
                intent.setAction("action_video");
            } else {
                intent.setClass(this, MainActivity.class);
            }
            PrefsUtils.putBoolean("pref.user.guide.done", true).commit();
        } else {
            intent.setClass(this, AppListActivity.class);
        }
        startActivity(intent);
        finish();
    }

    private void refreshLockButton() {
        // The button is disabled when the selection is empty; with 5 apps and 2 selected it shows
        // the count-formatted text, and with all 5 selected it shows the R.string.he text.
        lockButton.setEnabled(!selectedApps.isEmpty());
        if (selectedApps.size() < apps.size()) {
            lockButton.setText(
                    StringUtils.formatSafely(getString(R.string.hd), selectedApps.size()));
        } else if (selectedApps.size() == apps.size()) {
            lockButton.setText(R.string.he);
        }
    }
}
