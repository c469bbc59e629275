/*
 * Counts a progress ring up to the number of apps passed in the launching intent, one step every
 * 41 ms. While it counts, the background fades from a risk colour to blue and a scan works out
 * each app's data size. When the count ends, the screen either slides in a list of the apps that
 * have a size, label and icon, or shows a completion view. Tapping a list entry opens that package
 * through IntentChecker and shows a floating overlay. The screen closes on resume once every
 * listed package has been tapped. Because the list and pendingPackages stay in the same order,
 * adapter positions can index pendingPackages.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.MainActivity;
import com.ali.babasecurity.privacyknight.app.adapter.PreviewAdapter;
import com.ali.babasecurity.privacyknight.app.animation.ItemAnimator;
import com.ali.babasecurity.privacyknight.app.view.DonutProgress;
import com.ali.babasecurity.privacyknight.app.view.RippleView;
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
import java.util.Timer;
import java.util.TimerTask;

/**
 * 手动清理界面
 */
public final class ManualCleanFragment extends BaseFragment implements View.OnClickListener,
        PreviewAdapter.RemoveListener {

    /**
     * Intent extra key for the string list of package names to show.
     */
    private static final String MANUAL_BROWSER = "manual_browser";

    private RecyclerView recyclerView;
    private TextView countText;
    private TextView countTextBottom;
    private DonutProgress donutProgress;
    private PreviewAdapter adapter;
    private int pageType; // 页面状态 1:白色 APP列表页 2:彩色 清理完成页

    private RelativeLayout scanningLayout;
    private RelativeLayout resultLayout;
    private RelativeLayout listContainer;
    private View slideView;
    /**
     * Apps with a known size, label and icon, kept in pendingPackages order. They feed the
     * adapter, choose the finish branch of the tick, and let onResume decide whether to close.
     */
    private ArrayList<PreviewAdapter.AppItem> cleanedItems = new ArrayList<>();
    private Animation fadeInAnim;
    private Animation slideOutAnim;
    private Animation progressFadeOutAnim;
    private RelativeLayout.LayoutParams layoutParams;
    private RippleView rippleView;
    private RelativeLayout bottomLayout;
    /**
     * Starts as a copy of the intent's packages. After the scan it is pruned to match cleanedItems
     * index for index, so onItemRemoved can remove entries by adapter position.
     */
    private ArrayList<String> pendingPackages = new ArrayList<>();
    /**
     * Scratch value overwritten for each package in the scan loop. Only the last lookup survives.
     */
    private Pair<String, Drawable> appInfo;
    private PreviewAdapter.AppItem currentItem;
    /**
     * Maps a package name to its formatted size. It only holds entries whose summed size was
     * positive.
     */
    private HashMap<String, String> sizeByPackage;
    private ArrayList<String> packageNames;
    /**
     * Sets the ring maximum, the number of ticks before finishing and animDelay. It is 0 when the
     * extra is missing.
     */
    private int total;
    private View rootView;
    /**
     * Copy of the ring progress, read at the start of each tick.
     */
    private int progress;
    private int riskType;
    /**
     * Drives every tick of the ring. Once cancelled, a java.util.Timer cannot schedule again.
     */
    private final Timer timer = new Timer();
    /**
     * Index into the tip string array. The tick keeps it within 0..4.
     */
    private int bucketIndex = 0;
    private View statusBarView;
    private int animDelay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            total = intent.getIntExtra("total", 0);
            packageNames = intent.getStringArrayListExtra(MANUAL_BROWSER);
            if (packageNames == null) {
                packageNames = new ArrayList<String>();
            }
            pendingPackages.addAll(packageNames);
            riskType = intent.getIntExtra("RISK_TYPE", 0);
            // The first tick comes after 500 ms and each step takes 41 ms. With total 10 the count
            // ends about 910 ms in, and animDelay is 10*41+1500 = 1910 ms, so it reaches about a
            // second past the end of the count.
            animDelay = total * 41 + 1500;
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dl, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        donutProgress = (DonutProgress) rootView.findViewById(R.id.sj);
        donutProgress.setMax(total);
        statusBarView = getActionBarActivity().statusBarView;
        rippleView = (RippleView) rootView.findViewById(R.id.sl);
        rippleView.setOnClickListener(this);
        bottomLayout = (RelativeLayout) rootView.findViewById(R.id.sk);
        // Risk types 1 and 2 start from red or amber. Any other value keeps the layout's own
        // background, and the per-tick colour fade is skipped.
        if (riskType == 1) {
            int middleBgColor = Color.rgb(211, 74, 74);
            rootView.setBackgroundColor(middleBgColor);
            statusBarView.setBackgroundColor(middleBgColor);
        } else if (riskType == 2) {
            int reminderBgColor = Color.rgb(255, 180, 0);
            rootView.setBackgroundColor(reminderBgColor);
            statusBarView.setBackgroundColor(reminderBgColor);
        }
        // Runs on the timer thread, so its UI work is posted to the main thread. The first posted
        // tick therefore runs after this method returns, by which time slideView, the layouts and
        // the animations below are assigned.
        timer.schedule(new TimerTask() {
            @Override public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            progress = donutProgress.getProgress();
                            // With total 0 this is true on the very first tick, so the ring
                            // finishes at once.
                            if (progress == total) {
                                // Items from the scan mean the list is shown through the slide
                                // animation. Without any, the completion view is shown directly.
                                if (cleanedItems.size() > 0) {
                                    slideView.setVisibility(View.VISIBLE);
                                    slideView.startAnimation(slideOutAnim);
                                    donutProgress.startAnimation(progressFadeOutAnim);
                                    int finishBgColor = Color.rgb(255, 255, 255);
                                    rootView.setBackgroundColor(finishBgColor);
                                    pageType = 1;
                                } else {
                                    scanningLayout.setVisibility(View.VISIBLE);
                                    scanningLayout.startAnimation(fadeInAnim);
                                    resultLayout.setVisibility(View.GONE);
                                    listContainer.setVisibility(View.GONE);
                                    int finishBgColor = Color.rgb(13, 134, 255);
                                    rootView.setBackgroundColor(finishBgColor);
                                    donutProgress.setVisibility(View.GONE);
                                    bottomLayout.setVisibility(View.VISIBLE);
                                    bottomLayout.setBackgroundColor(finishBgColor);
                                    pageType = 2;
                                }
                                statusBarView.setBackgroundColor(Color.rgb(13, 134, 255));
                                donutProgress.setOutterBottomText(getString(R.string.bf));
                                // Cancelling here makes this finish branch run exactly once.
                                timer.cancel();
                                HashMap<String, String> statisticMap = new HashMap<String, String>(1);
                                statisticMap.put("auto_clean_page_type", String.valueOf(pageType));
                                StatisticsFacade.trackEvent("auto_clean_finish", statisticMap);
                            } else {
                                if (riskType == 1) { // 从211,74,74渐变到13,134,255
                                    // Linear fade to 13,134,255. With total 10 and progress 5: r =
                                    // 211-198*0.5 = 112, g = 74+60*0.5 = 104, b =
                                    // (int)(74+181*0.5) = 164.
                                    int r = (int) (211 - (211 - 13) * (double) progress / total);
                                    int g = (int) (74 + (134 - 74) * (double) progress / total);
                                    int b = (int) (74 + (255 - 74) * (double) progress / total);
                                    int bgColor = Color.rgb(r, g, b);
                                    rootView.setBackgroundColor(bgColor);
                                    statusBarView.setBackgroundColor(bgColor);
                                } else if (riskType == 2) { // 从255,180,0渐变到13,134,255
                                    // With total 10 and progress 5: r = 255-242*0.5 = 134, g =
                                    // 180-46*0.5 = 157, b = (int)(255*0.5) = 127.
                                    int r = (int) (255 - (255 - 13) * (double) progress / total);
                                    int g = (int) (180 - (180 - 134) * (double) progress / total);
                                    int b = (int) (255 * (double) progress / total);
                                    int bgColor = Color.rgb(r, g, b);
                                    rootView.setBackgroundColor(bgColor);
                                    statusBarView.setBackgroundColor(bgColor);
                                }
                                // Below 5, total/5 would be 0 and the division would throw, so
                                // progress (0..3 here) is used directly. With total 12, total/5 is
                                // 2: progress 9 gives 4, and progress 11 gives 5, which is clamped
                                // to 4.
                                if (total < 5) {
                                    bucketIndex = progress;
                                } else if (progress / (total / 5) >= 5) {
                                    bucketIndex = 4;
                                } else {
                                    bucketIndex = progress / (total / 5);
                                }
                                // getResources needs an attached fragment. While detached, the
                                // ring does not advance, so the count pauses.
                                if (isAdded()) {
                                    donutProgress.setOutterBottomText(getResources().getStringArray(R.array.d)[bucketIndex]);
                                    donutProgress.setProgress(donutProgress.getProgress() + 1);
                                }
                            }
                        }
                    });
                }
            }
        }, 500L, 41L);
        slideView = rootView.findViewById(R.id.si);
        // Applied to slideView when the slide animation ends: full width, with a fixed height from
        // a dimension.
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.ho));
        resultLayout = (RelativeLayout) rootView.findViewById(R.id.sf);
        scanningLayout = (RelativeLayout) rootView.findViewById(R.id.sd);
        countText = (TextView) rootView.findViewById(R.id.sh);
        countText.setText(String.format(getString(R.string.j6), total));
        countTextBottom = (TextView) rootView.findViewById(R.id.se);
        countTextBottom.setText(String.format(getString(R.string.j6), total));
        cleanedItems = new ArrayList<>();
        appInfo = null;
        currentItem = null;
        sizeByPackage = new HashMap<>();

        // 获取每个应用的数据大小
        ScanManager.Holder.INSTANCE.startDomainScan(packageNames, new Handler(), new ScanListener() {
            @Override public void onStart() {
                // do nothing
            }

            @Override public void onFinish(ScanResult result) {
                // Drops the result if the fragment is no longer attached, since getString below
                // needs it.
                if (!isAdded()) {
                    return;
                }
                if (result instanceof UsageResult) {
                    // 按包名匹配大小和APP信息
                    final UsageResult usageResult = (UsageResult) result;
                    List<UsageResult.UsageEntry> list = usageResult.entries;
                    for (UsageResult.UsageEntry entry: list) {
                        // An entry's size is the sum of these three fields. Zero or negative sums
                        // are left out, so the package is not listed.
                        long size = entry.start + entry.end + entry.duration;
                        if (size > 0) {
                            sizeByPackage.put(entry.name, FileSizeFormatter.formatFileSize(size));
                        }
                    }
                    ArrayList<String> indexes = new ArrayList<String>();
                    for (String packageName: pendingPackages) {
                        appInfo = PackageContainer.getInstance().getLabelAndIcon(packageName);
                        // A package is listed only with a size, a non-empty label and an icon.
                        // Otherwise it is queued for removal, keeping pendingPackages aligned with
                        // cleanedItems.
                        if (sizeByPackage.containsKey(packageName) && appInfo != null
                                && !TextUtils.isEmpty(appInfo.first)
                                && appInfo.second != null) {
                            currentItem = new PreviewAdapter.AppItem(
                                    appInfo.second, appInfo.first,
                                    String.format(getString(R.string.be), sizeByPackage.get(packageName)));
                            cleanedItems.add(currentItem);
                        } else {
                            indexes.add(packageName);
                        }
                    }
                    // Removing after the loop avoids changing pendingPackages while iterating over
                    // it.
                    pendingPackages.removeAll(indexes);
                    if (cleanedItems.size() > 0) {
                        adapter.setItems(cleanedItems, animDelay);
                    }
                }
            }
        });

        fadeInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.ar);
        slideOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.aa);
        slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
            }

            // Swaps the scanning views for the result header and the list, and switches to the
            // blue finish colour.
            @Override public void onAnimationEnd(Animation animation) {
                slideView.setLayoutParams(layoutParams);
                slideView.setVisibility(View.GONE);
                resultLayout.setVisibility(View.VISIBLE);
                resultLayout.startAnimation(fadeInAnim);
                scanningLayout.setVisibility(View.GONE);
                listContainer.setVisibility(View.VISIBLE);
                recyclerView.setItemAnimator(new ItemAnimator());
                int finishBgColor = Color.rgb(13, 134, 255);
                rootView.setBackgroundColor(finishBgColor);
                donutProgress.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);
            }

            @Override public void onAnimationRepeat(Animation animation) {
            }
        });
        progressFadeOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.x);
        progressFadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {

            }

            @Override public void onAnimationEnd(Animation animation) {
                donutProgress.setVisibility(View.GONE);
            }

            @Override public void onAnimationRepeat(Animation animation) {

            }
        });

        adapter = new PreviewAdapter(getActivity());
        // Tapping an item comes back to onItemRemoved with its adapter position.
        adapter.listener = this;
        recyclerView = (RecyclerView) rootView.findViewById(R.id.pa);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        listContainer = (RelativeLayout) rootView.findViewById(R.id.p9);
    }

    @Override protected Menu inflateMenu(MenuInflater inflater, Menu menu) {
        return null;
    }

    @Override protected Drawable getIcon() {
        return getActivity().getResources().getDrawable(R.drawable.j2);
    }

    @Override protected String getTitle() {
        return getString(R.string.j7);
    }

    @Override public void onResume() {
        super.onResume();
        // pendingPackages shrinks by one on each tapped item. Once every listed package has been
        // tapped and the user returns, the activity closes. With no items listed, it stays open.
        if (cleanedItems.size() > 0 && pendingPackages.size() == 0) {
            getActivity().finish();
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // This stops the ticks when the fragment is destroyed, not when it leaves the screen, so
        // a run interrupted by leaving the screen continues on return.
        timer.cancel();
    }

    @Override public void onItemRemoved(int position) {
        Map<String, String> map = new HashMap<String, String>(2);
        try {
            // Positions outside pendingPackages are ignored. IndexOutOfBoundsException is also
            // caught and only logged.
            if (pendingPackages != null && pendingPackages.size() > position && position >= 0) {
                String applicationName = pendingPackages.get(position);
                // The package name is attached to the analytics event only when DeviceUtils allows
                // the region. The event is tracked either way.
                if (DeviceUtils.isRegionAllowed(getContext())) {
                    map.put("package_name", applicationName);
                    map.put("theme_feedback_resource", "CleanCompletePage");
                }
                StatisticsFacade.trackEvent("click_manual_clear", map);
                IntentChecker.openAppDetails(getActivity(), applicationName);
                FloatingOverlay.show(getActivity());
                // Removing by position only after opening keeps the index valid for the lookup
                // above.
                pendingPackages.remove(position);
            }
        } catch (IndexOutOfBoundsException ioobe) {
            LogUtil.error("PrivacyManualCLeanFragment", ioobe.getMessage());
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            // the done button (the RippleView the listener is set on)
            case R.id.sl:
                HashMap<String, String> statisticMap = new HashMap<>(1);
                statisticMap.put("clear_data_count", String.valueOf(total));
                StatisticsFacade.trackEvent("onkey_clean_complete", statisticMap);
                // The rate dialog is shown only if a MainActivity instance exists. The activity is
                // finished in every case.
                MainActivity mainActivity = MainActivity.getInstance();
                if (mainActivity != null) {
                    mainActivity.showRateDialog(3);
                }
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
                break;
            default:
                break;
        }
    }
}
