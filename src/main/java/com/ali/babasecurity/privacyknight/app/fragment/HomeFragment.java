/*
 * Runs the home screen. onCreateView binds the views and sets up the banner, and onViewCreated
 * attaches one shared click listener to twelve entries and starts an async intruder load. onResume
 * reloads the locked-app, hidden-photo and hidden-video counts and the intruder entry count, then
 * calls refreshUi, which shows exactly one panel from these fields. The load result arrives in
 * onResult and hidden-media changes arrive in handle. Both post to the UI thread and rerun
 * refreshUi over the same count fields. The MediaHider listeners added in onCreate are removed in
 * onDestroy.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.activity.AppListActivity;
import com.ali.babasecurity.privacyknight.app.activity.FeatureGuideActivity;
import com.ali.babasecurity.privacyknight.app.activity.IncomingCallSettingsActivity;
import com.ali.babasecurity.privacyknight.app.activity.MainActivity;
import com.ali.babasecurity.privacyknight.app.activity.PreferenceSettingActivity;
import com.ali.babasecurity.privacyknight.app.activity.PrivacyCleanActivity;
import com.ali.babasecurity.privacyknight.app.activity.WebviewActivity;
import com.ali.babasecurity.privacyknight.app.newuser.NewUserDataLoader;
import com.ali.babasecurity.privacyknight.app.newuser.NewUserPicVideoActivity;
import com.ali.babasecurity.privacyknight.app.newuser.RecommendLockAppListActivity;
import com.ali.babasecurity.privacyknight.app.notilock.NotificationAppFilter;
import com.ali.babasecurity.privacyknight.app.safebox.activity.SafeBoxDisplayActivity;
import com.ali.babasecurity.privacyknight.intruder.IntruderDataContainer;
import com.ali.babasecurity.privacyknight.intruder.view.IntruderListActivity;
import com.ali.babasecurity.privacyknight.manager.media.MediaCollection;
import com.ali.babasecurity.privacyknight.manager.media.MediaHandler;
import com.ali.babasecurity.privacyknight.manager.media.MediaHider;
import com.ali.babasecurity.privacyknight.util.LocaleUtils;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.widget.SimpleParallaxScrollView;
import com.ali.babasecurity.util.IntentChecker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Home screen that shows one of four states (pending privacy issues, intruder log, protected
 * counts, or empty) and routes taps on its entries to feature screens. It receives intruder
 * results through onResult and media changes through handle.
 */
public class HomeFragment extends Fragment implements IntruderDataContainer.ResultCallback,
        MediaHandler {

    private static final String className = HomeFragment.class.getSimpleName();

    private View headerView;
    private SimpleParallaxScrollView scrollView;

    private View emptyView;
    private View protectedView;
    private View noPermissionView;

    private ImageView issueIcon;
    private View issueView;

    private View countsView;
    private View appLockView;
    private View logView;
    private TextView logCountText;

    private View protectHeaderView;

    /**
     * Number of intruder entries. onResume sets it from a synchronous query and onResult sets it
     * from the async load. refreshUi uses it to pick the panel, and the R.id.me click reports it.
     */
    int protectLogCount = 0;
    private int protectAppCount = 0;
    private int protectPhotoCount = 0;
    private int protectVideoCount = 0;
    private boolean lockNotificationEnabled = false;
    /**
     * Starts true and is cleared after onResume schedules its banner scroll. Nothing sets it back,
     * so each fragment instance scrolls at most once.
     */
    private boolean scrollPending = true;

    private ImageView shieldBadge;
    private ImageView leftBadge;
    private ImageView rightBadge;

    private TextView appCountText;
    private TextView photoCountText;
    private TextView videoCountText;

    private LinearLayout bannerLayout;
    private TextView notifyText;
    private TextView callText;

    /**
     * Loaded lazily by refreshUi on the first log-panel refresh and reused on later refreshes.
     */
    private Animation leftAnimation;
    private Animation rightAnimation;

    /**
     * Dispatches on the tapped view's id. Most branches open a screen and then send a statistics
     * event. The four count entries (me, mi, mk, mm) attach the count currently shown.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent;
            Map<String, String> eventMap;
            switch (view.getId()) {
                case R.id.me :
                    intent = new Intent(getActivity(), IntruderListActivity.class);
                    startActivity(intent);
                    eventMap = new HashMap<String, String>();
                    eventMap.put("protect_log_count", String.valueOf(protectLogCount));
                    StatisticsFacade.trackEvent("click_protect_log_button", eventMap);
                    break;
                case R.id.mi:
                    // The recommendation list is shown while "pref.need_recommend" is unset or
                    // true. Otherwise the full app list opens. The R.id.mr entry repeats this
                    // choice.
                    if (PrefsUtils.getBoolean("pref.need_recommend", true)) {
                        if (isAdded()) {
                            startActivity(new Intent(getActivity(), RecommendLockAppListActivity.class));
                        }
                    } else {
                        if (isAdded()) {
                            startActivity(new Intent(getActivity(), AppListActivity.class));
                        }
                    }
                    eventMap = new HashMap<String, String>();
                    eventMap.put("protect_app_count", String.valueOf(protectAppCount));
                    StatisticsFacade.trackEvent("click_protect_count_apps", eventMap);
                    break;
                case R.id.mk:
                    intent = new Intent(getActivity(), SafeBoxDisplayActivity.class);
                    // Type 3 is the type whose hidden-file count fills protectPhotoCount. R.id.mm
                    // and R.id.mv pass 4, the type counted into protectVideoCount.
                    intent.putExtra("mediaType", 3);
                    startActivity(intent);
                    eventMap = new HashMap<String, String>();
                    eventMap.put("protect_photo_count", String.valueOf(protectPhotoCount));
                    StatisticsFacade.trackEvent("click_protect_count_photos", eventMap);
                    break;
                case R.id.mm:
                    intent = new Intent(getActivity(), SafeBoxDisplayActivity.class);
                    intent.putExtra("mediaType", 4);
                    startActivity(intent);
                    eventMap = new HashMap<String, String>();
                    eventMap.put("protect_video_count", String.valueOf(protectVideoCount));
                    StatisticsFacade.trackEvent("click_protect_count_videos", eventMap);
                    break;
                case R.id.mr:
                    if (PrefsUtils.getBoolean("pref.need_recommend", true)) {
                        if (isAdded()) {
                            startActivity(new Intent(getActivity(), RecommendLockAppListActivity.class));
                        }
                    } else {
                        if (isAdded()) {
                            startActivity(new Intent(getActivity(), AppListActivity.class));
                        }
                    }
                    StatisticsFacade.trackEvent("click_main_app_lock");
                    break;
                case R.id.mt:
                    intent = new Intent(getActivity(), SafeBoxDisplayActivity.class);
                    intent.putExtra("mediaType", 3);
                    startActivity(intent);
                    StatisticsFacade.trackEvent("click_main_hide_image");
                    break;
                case R.id.mv:
                    intent = new Intent(getActivity(), SafeBoxDisplayActivity.class);
                    intent.putExtra("mediaType", 4);
                    startActivity(intent);
                    StatisticsFacade.trackEvent("click_main_hide_video");
                    break;
                case R.id.my:
                    intent = new Intent(getActivity(), PrivacyCleanActivity.class);
                    startActivity(intent);
                    StatisticsFacade.trackEvent("click_main_clean_browsing_history");
                    break;
                case R.id.n0:
                    intent = new Intent(getActivity(), PreferenceSettingActivity.class);
                    intent.putExtra("prefType", 3);
                    startActivity(intent);
                    StatisticsFacade.trackEvent("click_main_secret_door");
                    break;
                case R.id.n2:
                    // With notification lock supported, this entry opens notification lock.
                    // Otherwise it acts as the incoming-call entry, showing the feature guide
                    // while pref.call_lock_show_guide is unset or true.
                    if (lockNotificationEnabled) {
                        MainActivity.openNotificationLock(getActivity());
                        StatisticsFacade.trackEvent("click_main_hide_notification");
                    } else {
                        if(PrefsUtils.getBoolean("pref.call_lock_show_guide", true)) {
                            intent = new Intent(getActivity(), FeatureGuideActivity.class);
                            intent.putExtra("feature", 1);
                            startActivity(intent);
                        } else {
                            startActivity(new Intent(getActivity(), IncomingCallSettingsActivity.class));
                        }
                        StatisticsFacade.trackEvent("click_main_hide_incoming_call");
                    }
                    break;
                case R.id.n5:
                    // With notification lock supported, this is the incoming-call entry. Without
                    // it, non-English users get no action and no event, while English users reach
                    // the app-store branch.
                    if (lockNotificationEnabled) {
                        if(PrefsUtils.getBoolean("pref.call_lock_show_guide", true)) {
                            intent = new Intent(getActivity(), FeatureGuideActivity.class);
                            intent.putExtra("feature", 1);
                            startActivity(intent);
                        } else {
                            startActivity(new Intent(getActivity(), IncomingCallSettingsActivity.class));
                        }
                        StatisticsFacade.trackEvent("click_main_hide_incoming_call");
                        break;
                    } else {
                        if (!LocaleUtils.isEnglishUser(getContext())) {
                            break;
                        }
                    }
                    // Otherwise this entry opens the app store, like R.id.n7
                case R.id.n7:
                    String url = "http://admaster.union.ucweb.com/appwall/applist.html?pub=PUBLISHER_ID";
                    // Opens the page in WebviewActivity and passes R.string.gv, the same string
                    // onCreateView puts on the R.id.n6 label for English users.
                    IntentChecker.startWebActivity(getActivity(), WebviewActivity.class, url, getString(R.string.gv));
                    StatisticsFacade.trackEvent("click_app_store");
                    break;

            }
        }
    };

    @Override
    public final void onResult(Object result) {
        final List list = (List) result;
        if (list == null) {
            return;
        }

        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The count is written inside the runnable so that it changes on the UI
                    // thread, right before refreshUi reads it.
                    protectLogCount = list.size();
                    refreshUi();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This is decided once per instance. It drives both the banner labels in onCreateView and
        // the routing of R.id.n2 and R.id.n5 in clickListener.
        super.onCreate(savedInstanceState);
        if (NotificationAppFilter.isSupported()) {
            lockNotificationEnabled = true;
        }
        // Hidden photo (3) and video (4) changes refresh the counts through handle.
        MediaHider.getInstance().addListener(this, 3);
        MediaHider.getInstance().addListener(this, 4);
    }

    @Override
    public void onDestroy() {
        // Matches the two registrations in onCreate type for type, so both hidden-media listeners
        // are removed before the fragment goes away.
        MediaHider.getInstance().removeListener(this, 3);
        MediaHider.getInstance().removeListener(this, 4);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header goes to the parallax scroll view, which refreshUi and onResume update later.
        // With notification lock supported, the banner is only made visible. Otherwise its R.id.n3
        // label and icon are replaced, and the banner is made visible only for English users, who
        // also get the R.id.n6 label. For other users the banner keeps the visibility the layout
        // gives it.
        View v = inflater.inflate(R.layout.c6, container, false);
        headerView = v.findViewById(R.id.m5);
        scrollView = (SimpleParallaxScrollView) v.findViewById(R.id.m4);
        scrollView.setHeader(headerView);

        protectHeaderView = v.findViewById(R.id.mp);

        emptyView = v.findViewById(R.id.m6);
        protectedView = v.findViewById(R.id.ma);
        noPermissionView = v.findViewById(R.id.m8);

        issueIcon = (ImageView) v.findViewById(R.id.m_);
        issueView = v.findViewById(R.id.m9);

        shieldBadge = (ImageView) v.findViewById(R.id.md);
        leftBadge = (ImageView) v.findViewById(R.id.mb);
        rightBadge = (ImageView) v.findViewById(R.id.mc);
        countsView = v.findViewById(R.id.mg);
        appLockView = v.findViewById(R.id.mh);
        logView = v.findViewById(R.id.me);
        logCountText = (TextView) v.findViewById(R.id.mf);
        appCountText = (TextView) v.findViewById(R.id.mj);
        photoCountText = (TextView) v.findViewById(R.id.ml);
        videoCountText = (TextView) v.findViewById(R.id.mn);

        bannerLayout = (LinearLayout) v.findViewById(R.id.n4);
        if(lockNotificationEnabled) {
            bannerLayout.setVisibility(View.VISIBLE);
        } else {
            notifyText = (TextView) v.findViewById(R.id.n3);
            notifyText.setText(R.string.gx);
            Drawable iconBlock = getResources().getDrawable(R.drawable.j3);
            // setCompoundDrawables draws a drawable using its own bounds, so the bounds are set to
            // the drawable's minimum size first. Without this the icon would have empty bounds.
            iconBlock.setBounds(0, 0, iconBlock.getMinimumWidth(), iconBlock.getMinimumHeight());
            notifyText.setCompoundDrawables(null, iconBlock, null, null);

            if (LocaleUtils.isEnglishUser(getContext())) {
                bannerLayout.setVisibility(View.VISIBLE);
                callText = (TextView) v.findViewById(R.id.n6);
                callText.setText(R.string.gv);
                Drawable iconAppStore = getResources().getDrawable(R.drawable.iz);
                iconAppStore.setBounds(0, 0, iconAppStore.getMinimumWidth(), iconAppStore.getMinimumHeight());
                callText.setCompoundDrawables(null, iconAppStore, null, null);
            }
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts are reloaded on every resume, so returning from the lock or safe-box screens
        // shows current numbers. Only the size of the intruder query result is used, so its sort
        // order does not affect the count.
        loadProtectCounts();
        protectLogCount = IntruderDataContainer.getInstance()
                .queryEntries(PrivacyShieldApplication.getInstance(),
                        IntruderDataContainer.PROJECTION_BASIC, "intruder_time desc", false).size();
        refreshUi();
        // The scroll runs only when the banner is visible. It is posted with a 10 ms delay so that
        // positions are measured after layout.
        if(scrollPending && bannerLayout.getVisibility() == View.VISIBLE) {
            // Scroll once so that the banner entry is fully on screen
            bannerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The runnable can run after the fragment has detached, and then there is no
                    // activity to get the window service from.
                    if (getActivity() != null) {
                        WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
                        int screenHeight = wm.getDefaultDisplay().getHeight();
                        int[] loc = new int[2];
                        bannerLayout.findViewById(R.id.n5).getLocationOnScreen(loc);
                        int dip50 = 50;
                        // Adds 50 to the top of R.id.n5 on screen. For example, with a screen
                        // height of 1920 and the entry top at 1900, bottomLine is 1950 and the
                        // view smooth-scrolls to y = 30. smoothScrollTo takes an absolute
                        // position, so the scroll is not added to the current offset.
                        int bottomLine = loc[1] + dip50;
                        if (bottomLine > screenHeight) {
                            int distance = bottomLine - screenHeight;
                            scrollView.smoothScrollTo(0, distance);
                        }
                    }
                }
            }, 10);
            scrollPending = false;
        }

        // Posting to the header defers the parallax update until the header has been laid out with
        // the refreshed content.
        headerView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.updateParallax();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The same listener serves every entry. R.id.me is also logView, the intruder log entry in
        // the log panel.
        view.findViewById(R.id.mr).setOnClickListener(clickListener);
        view.findViewById(R.id.mt).setOnClickListener(clickListener);
        view.findViewById(R.id.mv).setOnClickListener(clickListener);
        view.findViewById(R.id.my).setOnClickListener(clickListener);
        view.findViewById(R.id.n0).setOnClickListener(clickListener);
        view.findViewById(R.id.n2).setOnClickListener(clickListener);
        view.findViewById(R.id.n5).setOnClickListener(clickListener);
        view.findViewById(R.id.n7).setOnClickListener(clickListener);
        view.findViewById(R.id.me).setOnClickListener(clickListener);
        view.findViewById(R.id.mi).setOnClickListener(clickListener);
        view.findViewById(R.id.mk).setOnClickListener(clickListener);
        view.findViewById(R.id.mm).setOnClickListener(clickListener);

        // Results come back through onResult. They may arrive after onResume has already set
        // protectLogCount from its own query, and the later value wins.
        IntruderDataContainer.getInstance().loadAllAsync(this, false);
        setHasOptionsMenu(true);
    }

    private void updateIssueBanner() {
        // Picks the icon from the number of pending issue types. Counts other than 1, 2 or 3 leave
        // the previous icon in place.
        switch (NewUserDataLoader.InstanceHolder.instance.countPendingTypes()) {
            case 1:
                issueIcon.setImageResource(R.mipmap.n);
                break;
            case 2:
                issueIcon.setImageResource(R.mipmap.o);
                break;
            case 3:
                issueIcon.setImageResource(R.mipmap.p);
                break;
        }
        // A new listener replaces the old one on each call. The target is chosen at tap time:
        // unlocked apps first, then images, then videos.
        issueView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from building or starting the intent is caught and printed, so a
                // tap never propagates an exception out of onClick.
                try {
                    Intent intent = new Intent();
                    if (NewUserDataLoader.InstanceHolder.instance.hasUnlockedApps()) {
                        intent.setClass(HomeFragment.this.getActivity(), RecommendLockAppListActivity.class);
                    } else if (NewUserDataLoader.InstanceHolder.instance.hasImages()) {
                        intent.setClass(HomeFragment.this.getActivity(), NewUserPicVideoActivity.class);
                        intent.setAction("action_image");
                    } else if (NewUserDataLoader.InstanceHolder.instance.hasVideos()) {
                        intent.setClass(HomeFragment.this.getActivity(), NewUserPicVideoActivity.class);
                        intent.setAction("action_video");
                    }
                    // countPendingTypes is read again at tap time, so the extra and the event
                    // carry the current number, which may differ from the number behind the icon.
                    intent.putExtra("issue_count", NewUserDataLoader.InstanceHolder.instance.countPendingTypes());
                    HomeFragment.this.startActivity(intent);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("issue_count", String.valueOf(NewUserDataLoader.InstanceHolder.instance.countPendingTypes()));
                    StatisticsFacade.trackEvent("click_privacy_issue", map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public final void handle(MediaCollection collection) {
        // Called on MediaHider's worker thread, so the refresh is posted to the UI thread, and
        // dropped once the view is gone.
        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable, because the view can be destroyed between
                    // posting and running.
                    if (isAdded() && getView() != null) {
                        loadProtectCounts();
                        refreshUi();
                    }
                }
            });
        }
    }

    private void loadProtectCounts() {
        // Reads the three counts synchronously. onResume and handle call it before refreshUi,
        // which only reads these fields.
        protectAppCount = AppLockManager.getInstance().getLockedPackages().size();
        protectPhotoCount = MediaHider.getInstance().countHiddenFiles(3);
        protectVideoCount = MediaHider.getInstance().countHiddenFiles(4);
    }

    final void refreshUi() {
        getView();
        // Panels are chosen in priority order. First come pending new-user issues, then intruder
        // entries, then any protected app, photo or video, and the empty panel otherwise. For
        // example, with no issues, log 0, apps 2, photos 0 and videos 0, the counts panel shows 2,
        // 0, 0. With log 5, the log panel shows all four numbers, even when nothing else is
        // protected.
        if (NewUserDataLoader.InstanceHolder.instance.hasVideos()
                || NewUserDataLoader.InstanceHolder.instance.hasImages()
                || NewUserDataLoader.InstanceHolder.instance.hasUnlockedApps()) {
            emptyView.setVisibility(View.GONE);
            noPermissionView.setVisibility(View.VISIBLE);
            protectedView.setVisibility(View.GONE);
            countsView.setVisibility(View.GONE);
            updateIssueBanner();
        } else if (protectLogCount > 0) {
            emptyView.setVisibility(View.GONE);
            noPermissionView.setVisibility(View.GONE);
            protectedView.setVisibility(View.VISIBLE);
            countsView.setVisibility(View.GONE);
            leftBadge.setVisibility(View.VISIBLE);
            rightBadge.setVisibility(View.VISIBLE);
            shieldBadge.setVisibility(View.VISIBLE);
            logView.setVisibility(View.VISIBLE);
            // The flag reads true until it is stored as false, so this event is sent the first
            // time the log panel appears and not again while the preference stays false.
            if (PrefsUtils.getBoolean("pref.report.show.protect.log", true)) {
                StatisticsFacade.trackEvent("show_protect_log");
                PrefsUtils.putBoolean("pref.report.show.protect.log", false).apply();
            }
            logCountText.setText(String.valueOf(protectLogCount));
            appCountText.setText(String.valueOf(protectAppCount));
            photoCountText.setText(String.valueOf(protectPhotoCount));
            videoCountText.setText(String.valueOf(protectVideoCount));
            // Raises both side badges in their parent's drawing order before they animate.
            leftBadge.bringToFront();
            rightBadge.bringToFront();
            if (getActivity() != null) {
                // Animations are loaded only when an activity exists and are kept for reuse on
                // later refreshes.
                if (null == leftAnimation) {
                    leftAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.a9);
                }
                if (null == rightAnimation) {
                    rightAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.a_);
                }
            }
            if (protectLogCount > 0) {
                leftBadge.startAnimation(leftAnimation);
                rightBadge.startAnimation(rightAnimation);
            }
        } else if (protectAppCount > 0
                || protectPhotoCount > 0 || protectVideoCount > 0) {
            emptyView.setVisibility(View.GONE);
            protectedView.setVisibility(View.VISIBLE);
            noPermissionView.setVisibility(View.GONE);
            leftBadge.setVisibility(View.GONE);
            rightBadge.setVisibility(View.GONE);
            shieldBadge.setVisibility(View.GONE);
            logView.setVisibility(View.GONE);
            countsView.setVisibility(View.VISIBLE);
            // Same one-time reporting as the log panel, with its own preference flag.
            if (PrefsUtils.getBoolean("pref.report.show.protect.count", true)) {
                StatisticsFacade.trackEvent("show_protect_count");
                PrefsUtils.putBoolean("pref.report.show.protect.count", false).apply();
            }
            appCountText.setText(String.valueOf(protectAppCount));
            photoCountText.setText(String.valueOf(protectPhotoCount));
            videoCountText.setText(String.valueOf(protectVideoCount));
        } else {
            updateIssueBanner();
            emptyView.setVisibility(View.VISIBLE);
            protectedView.setVisibility(View.GONE);
            noPermissionView.setVisibility(View.GONE);
        }
        // Called after the visibility changes so the parallax header matches the panel just shown.
        scrollView.updateParallax();
    }
}
