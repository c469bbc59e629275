/*
 * Hosts the home screen: onCreate first routes any link URI carried by the launching intent,
 * stores first-launch markers in preferences, then builds the navigation drawer, toolbar and home
 * fragment, reports device and hidden-media statistics, and fetches a promotion banner config.
 * onStart fetches official document versions into the update table and runs an app version check
 * whose result lands in pref.new_version. onResume reads both of those back while rebuilding the
 * drawer items off the main thread and deciding whether the tip marker shows. A static instance,
 * set in onCreate and cleared in onDestroy, lets other code reach the live activity through
 * getInstance. The static shouldCheckLock flag, together with
 * NotificationLockActivity.skipNextLock, decides what shouldCheckLock(Intent) reports, and onStop
 * puts the flag back to true.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.dispatch.Dispatcher;
import com.ali.babasecurity.dispatch.HttpRequest;
import com.ali.babasecurity.dispatch.RequestTask;
import com.ali.babasecurity.dispatch.TaskResult;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.fivestars.FiveStarsHelper;
import com.ali.babasecurity.privacyknight.app.fragment.HomeFragment;
import com.ali.babasecurity.privacyknight.app.navigation.NaviItem;
import com.ali.babasecurity.privacyknight.app.navigation.NaviItemListener;
import com.ali.babasecurity.privacyknight.app.navigation.NaviItemRegistry;
import com.ali.babasecurity.privacyknight.app.navigation.NavigationAdapter;
import com.ali.babasecurity.privacyknight.app.notilock.NotificationLockActivity;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.CheckUpdateTable;
import com.ali.babasecurity.privacyknight.app.view.MessageDialog;
import com.ali.babasecurity.privacyknight.download.FaceModelDownloader;
import com.ali.babasecurity.privacyknight.net.request.ActivityConfigRequest;
import com.ali.babasecurity.privacyknight.net.request.AppVersionRequest;
import com.ali.babasecurity.privacyknight.net.request.MtopUpdateRequest;
import com.ali.babasecurity.privacyknight.net.request.OfficialVersionRequest;
import com.ali.babasecurity.privacyknight.net.model.ActivityConfig;
import com.ali.babasecurity.privacyknight.net.model.ReleaseInfo;
import com.ali.babasecurity.privacyknight.net.model.VersionInfo;
import com.ali.babasecurity.privacyknight.intruder.view.IntruderListActivity;
import com.ali.babasecurity.privacyknight.manager.lock.notification.NotificationMonitorService;
import com.ali.babasecurity.privacyknight.manager.media.MediaHider;
import com.ali.babasecurity.privacyknight.manager.permission.DeviceAdminManager;
import com.ali.babasecurity.privacyknight.packages.PackageContainer;
import com.ali.babasecurity.privacyknight.privacycleaner.provider.PrivacyClearProvider;
import com.ali.babasecurity.privacyknight.upgrade.UpgradeHelper;
import com.ali.babasecurity.privacyknight.upgrade.UpgradeInfo;
import com.ali.babasecurity.privacyknight.util.AppStoreUtils;
import com.ali.babasecurity.privacyknight.util.PasscodeState;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.Router;
import com.ali.babasecurity.privacyknight.util.ShareUtils;
import com.ali.babasecurity.privacyknight.util.StringUtils;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.ali.babasecurity.util.DeviceUtils;
import com.ali.babasecurity.util.IntentChecker;
import com.ali.babasecurity.util.NetworkUtils;
import com.yunos.faceunlock.FaceDataStore;
import com.yunos.faceunlock.util.FaceUploadTask;
import com.yunos.faceunlock.util.PrefsStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MainActivity is the entrance of this application.
 * It hosts the home page and the navigation drawer.
 */
public class MainActivity extends BaseActivity {
    /**
     * Log tag used when the app version request fails in onStart.
     */
    static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Set in onCreate only on the valid-intent path and cleared in onDestroy; showRateDialog
     * checks it before acting, so a rate prompt that fires after destruction does nothing.
     */
    private static MainActivity instance;
    // notification callback
    private static final int START_FROM_NOTIFICATION = 3;
    private static final int START_FROM_LAUNCHER = 1;
    /**
     * Fallback when the launching intent has no "start_from" extra; onStop also resets startFrom
     * to this value.
     */
    private static final int START_FROM_NONE = 2;

    // default start_from is 2
    private int startFrom = 2;

    /**
     * false should skip the check, otherwise check
     */
    public static boolean shouldCheckLock = true;

    private Toolbar toolbar;

    private DrawerLayout drawerLayout;
    /**
     * Created only in onCreate's valid-intent branch, yet onOptionsItemSelected, onPostCreate and
     * onConfigurationChanged all dereference it.
     */
    private ActionBarDrawerToggle drawerToggle;
    private RecyclerView recyclerView;

    /**
     * Last drawer id passed to onItemSelected; the switch there dispatches on it.
     */
    private int selectedItem;

    /**
     * The drawer adapter; onDrawerClosed scans its items to decide whether tipView shows.
     */
    NavigationAdapter menuAdapter;
    /**
     * Created in onCreate; showRateDialog posts through it, so that method needs onCreate to have
     * taken the valid-intent path.
     */
    private Handler handler;

    /**
     * Forced-update dialog, built lazily by the first qualifying version reply and then reused by
     * later onStart calls.
     */
    MessageDialog dialog;
    /**
     * Set by the onResume background task when the update table holds a row with update_show 0 or
     * pref.new_version is non-empty; it feeds the hint flag of drawer item 2.
     */
    boolean hasUpdates;

    /**
     * Shown when any drawer item has a pending hint; recomputed when the drawer closes and after
     * each menu rebuild.
     */
    TextView tipView;
    /**
     * Shows the promotion icon only when the fetched config is active now and covers this version
     * code; the other outcomes of that callback hide it.
     */
    ImageView bannerImage;

    /**
     * Set from outside this class; onResume consumes it once and opens the hidden-door tips
     * screen.
     */
    public boolean showHiddenDoorTips = false;
    boolean enabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Link handling runs before super.onCreate, and any exception in it, including the Router
        // config exception below, is printed and swallowed, so a bad URI never stops the screen
        // from opening.
        Intent intent = getIntent();
        try {
            if (!TextUtils.isEmpty(intent.getScheme())) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String host = uri.getHost();
                    String dataString = uri.getPath();
                    // A "browser" host with a non-empty last path segment opens that segment in
                    // the in-app web view; for example a URI whose path ends in "/page" loads
                    // "page".
                    if ("browser".equals(host) && !TextUtils.isEmpty(uri.getLastPathSegment())) {
                        //如果是打开其他浏览器链接
                        String url = uri.getLastPathSegment();
                        IntentChecker.startWebActivity(this, WebviewActivity.class, url, "");
                    } else {
                        //打开内部页面链接
                        Router router = Router.RouterHolder.getInstance();
                        // The route key is host followed by path, so host "home" with path
                        // "/settings" is resolved as "home/settings".
                        String path = host + dataString;
                        Context context = router.context;
                        // The router needs its own context to start anything; without one this
                        // throws and the catch below swallows it.
                        if (context == null) {
                            throw new Router.RouteConfigException("You need to supply a context for Router "
                                    + router.toString());
                        }
                        Router.RouteResult routeResult = router.resolve(path);
                        // A route that carries an action is handed to a RouteRequest with the
                        // resolved params; otherwise an intent for route.target is built from the
                        // resolved result.
                        if (routeResult.route.action != null) {
                            router.new RouteRequest(routeResult.params, context);
                        } else {
                            Router.Route route = routeResult.route;
                            Intent routeIntent;
                            if (route.action != null) {
                                routeIntent = null;
                            } else {
                                routeIntent = Router.buildIntent(routeResult);
                                routeIntent.setClass(context, route.target);
                                // The compared context was read from router.context above, so
                                // NEW_TASK is added here, as starting an activity from a
                                // non-activity context requires it.
                                if (context == router.context) {
                                    routeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                            }
                            if (routeIntent != null) {
                                context.startActivity(routeIntent);
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent onCreateIntent = getIntent();
        // The QUESTION_* keys hold the first-launch day; they are written only when one of the
        // three is missing (-1), so later launches keep the first value. Calendar months are
        // zero-based, so the fourth month is stored as 3.
        int questionYear = PrefsUtils.getIntOrMinusOne("QUESTION_YEAR");
        int questionMonth = PrefsUtils.getIntOrMinusOne("QUESTION_MONTH");
        int questionDay = PrefsUtils.getIntOrMinusOne("QUESTION_DAY");
        Calendar now = Calendar.getInstance();
        int nowYear = now.get(Calendar.YEAR);
        int nowMonth = now.get(Calendar.MONTH);
        int nowDay = now.get(Calendar.DAY_OF_MONTH);
        if (questionYear == -1 || questionMonth == -1 || questionDay == -1) {
            PrefsUtils.putInt("QUESTION_YEAR", nowYear).apply();
            PrefsUtils.putInt("QUESTION_MONTH", nowMonth).apply();
            PrefsUtils.putInt("QUESTION_DAY", nowDay).apply();
        }

        // First-launch time in milliseconds, written once; -1 means it was never stored.
        long settingSaveTime = PrefsUtils.getLong("pref_key_upgrade_first_time");
        if (settingSaveTime == -1L) {
            PrefsUtils.putLong("pref_key_upgrade_first_time", System.currentTimeMillis()).apply();
        }
        // Invalid intents take the else branch at the end, which still calls super.onCreate, as
        // Android requires, and then finishes.
        if (IntentChecker.isValid(onCreateIntent)) {
            if ("from_notify".equals(onCreateIntent.getAction())) {
                StatisticsFacade.trackEvent("click_notification_open_privacy_knight");
            }
            try {
                // Reading the extra can throw on malformed extras; super.onCreate sits in finally
                // so it runs before setContentView whatever happens.
                startFrom = onCreateIntent.getIntExtra("start_from", START_FROM_NONE);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                super.onCreate(savedInstanceState);
            }
            // A start_from of 3 opens the notification lock screen on top of this one; onNewIntent
            // applies the same rule.
            if (startFrom == START_FROM_NOTIFICATION) {
                launchNotificationLock();
            }
            // The static instance is published here, before any view is inflated.
            instance = this;
            handler = new Handler();
            // The cleaner's update check runs only on Wi-Fi.
            if (NetworkUtils.isWifiConnected(this)) {
                PrivacyClearProvider.checkUpdate(this);
            }
            setContentView(R.layout.a9);
            drawerLayout = (DrawerLayout) findViewById(R.id.df);
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.aa, R.string.aa) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    StatisticsFacade.trackEvent("drawer_open");
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    // On close the tip is hidden first and then shown again if any item still has
                    // a pending hint; the early return keeps it visible. Any exception during this
                    // check is only printed.
                    super.onDrawerClosed(drawerView);
                    try {
                        tipView.setVisibility(View.GONE);
                        List<NaviItem> list = menuAdapter.items;
                        for (NaviItem naviItem : list) {
                            if (naviItem.isHintPending()) {
                                tipView.setVisibility(View.VISIBLE);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            drawerLayout.setStatusBarBackgroundColor(Color.WHITE);
            // Registering the toggle as the drawer listener keeps the toolbar's drawer icon in
            // step with drawer movement.
            drawerLayout.setDrawerListener(drawerToggle);

            recyclerView = (RecyclerView) findViewById(R.id.dl);
            // Each drawer tap closes the drawer and then dispatches on the item id. The ids are
            // the ones given to NaviItem in onResume: 1 uninstall protection, 2 settings, 3
            // intruder log, 4 feedback, 5 share, 6 rating, 7 Facebook page, 8 Google+ page.
            menuAdapter = new NavigationAdapter(this, new NaviItemListener() {
                @Override
                public void onItemSelected(int naviId) {
                    selectedItem = naviId;
                    drawerLayout.closeDrawer(Gravity.START);
                    switch (selectedItem) {
                        case 5:
                            // The first share tap opens the feature guide (feature 5) and clears
                            // the flag, so the share sheet opens only from the second tap onward.
                            if (PrefsUtils.getBoolean("pref.share.need.hint", true)) {
                                Intent intent = new Intent();
                                intent.putExtra("feature", 5);
                                intent.setClass(MainActivity.this, FeatureGuideActivity.class);
                                startActivity(intent);
                                PrefsUtils.putBoolean("pref.share.need.hint", false).apply();
                            } else {
                                // The share text fills the Play Store link for this package into
                                // the string template.
                                ShareUtils.share(MainActivity.this,
                                        getString(R.string.l7),
                                        getString(R.string.h9),
                                        StringUtils.formatSafely(getString(R.string.h8),
                                                "https://play.google.com/store/apps/details?id=" + getPackageName()));
                            }
                            StatisticsFacade.trackEvent("click_share_privacy_knight");
                            break;
                        case 2:
                            Intent intent = new Intent(MainActivity.this, PreferenceSettingActivity.class);
                            intent.putExtra("prefType", 1);
                            startActivity(intent);
                            StatisticsFacade.trackEvent("click_settings");
                            break;
                        case 4:
                            Intent feedbackIntent = new Intent();
                            feedbackIntent.setClass(MainActivity.this, FeedbackActivity.class);
                            startActivity(feedbackIntent);
                            StatisticsFacade.trackEvent("click_feedback");
                            break;
                        case 3:
                            Intent intruderIntent = new Intent(MainActivity.this, IntruderListActivity.class);
                            startActivity(intruderIntent);
                            StatisticsFacade.trackEvent("click_protect_log");
                            break;
                        case 7:
                            // Temporarily exempt the target app from the app lock.
                            AppLockManager.getInstance().setLocked(
                                    getString(R.string.di), false);
                            // First tries the Facebook app link; if no activity handles it,
                            // startActivity throws and the web page for the same id is tried, and
                            // if that also fails a toast is shown and the error is logged.
                            String facebookId = getString(R.string.dj);
                            try {
                                String urlToFacebook = "fb://page/" + facebookId;
                                Intent intentFacebook = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToFacebook));
                                startActivity(intentFacebook);
                            } catch (Exception e) {
                                try {
                                    Intent intentFacebook = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://www.facebook.com/" + facebookId));
                                    startActivity(intentFacebook);
                                } catch (Exception e1) {
                                    Toast.makeText(MainActivity.this, R.string.aw, Toast.LENGTH_SHORT).show();
                                    LogUtil.error("IntentUtils", e1.toString());
                                }

                            }

                            StatisticsFacade.trackEvent("click_facebook_share");
                            break;
                        case 8:
                            // Temporarily exempt the target app from the app lock.
                            AppLockManager.getInstance().setLocked(
                                    getString(R.string.f3), false);
                            // The same two-step fallback: first the Google+ app's gateway
                            // component with the id in customAppUri, then the public posts page in
                            // a browser, then a toast.
                            String plusId = getString(R.string.f2);
                            String appPkgName = "com.google.android.apps.plus";
                            String message = plusId;
                            try {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setClassName(appPkgName, "com.google.android.libraries.social.gateway.GatewayActivity");
                                intent.putExtra("customAppUri", message);
                                startActivity(intent);
                            } catch (Exception e) {
                                try {
                                    Intent intentGoogle = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/" + plusId + "/posts"));
                                    startActivity(intentGoogle);
                                } catch (Exception e2) {
                                    Toast.makeText(MainActivity.this, R.string.ax, Toast.LENGTH_SHORT).show();
                                    LogUtil.error("IntentUtils", e2.toString());
                                }

                            }
                            StatisticsFacade.trackEvent("click_google_plus_share");
                            break;
                        case 6:
                            // The rating flow needs a network; item 6 itself is only added in
                            // onResume while Play is available and pref.has_jump_gp is false.
                            if (NetworkUtils.isNetworkAvailable(MainActivity.this)) {
                                FiveStarsHelper.startFiveStarsTips(MainActivity.this);
                                FiveStarsHelper.markGpJumped();
                            } else {
                                Toasts.showLongRes(MainActivity.this, R.string.ht);
                            }
                            break;
                        case 1:
                            // Without an active device admin, the guide for feature 4 opens; with
                            // one, the settings screen of type 2 opens. Both reuse the intent
                            // variable declared in case 2.
                            if (!DeviceAdminManager.getInstance().isAdminActive()) {
                                intent = new Intent(MainActivity.this, FeatureGuideActivity.class);
                                intent.putExtra("feature", 4);
                            } else {
                                intent = new Intent(MainActivity.this, PreferenceSettingActivity.class);
                                intent.putExtra("prefType", 2);
                            }
                            startActivity(intent);
                            StatisticsFacade.trackEvent("click_prevent_uninstallation");
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onHeaderClicked() {
                    // A header tap only closes the drawer.
                    drawerLayout.closeDrawer(Gravity.START);
                }
            }, new ArrayList<NaviItem>());

            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(menuAdapter);
            // Shows whatever the registry holds right now; onResume's background task replaces it
            // moments later.
            menuAdapter.updateItems(NaviItemRegistry.getItems());

            toolbar = (Toolbar) findViewById(R.id.dg);
            toolbar.setTitle(R.string.aa);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            bannerImage = (ImageView) findViewById(R.id.dk);
            tipView = (TextView) findViewById(R.id.dj);

            FragmentManager sfManager = getSupportFragmentManager();
            Fragment fragment = new HomeFragment();
            FragmentTransaction transaction = sfManager.beginTransaction();
            // commitAllowingStateLoss avoids the exception a plain commit throws once state is
            // saved, and a new HomeFragment replaces the container on every create.
            transaction.replace(findViewById(R.id.cx).getId(),
                    fragment).commitAllowingStateLoss();

            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String operatorName = tm.getSimOperatorName();
            int networkType = tm.getNetworkType();
            String strNetworkType = "";
            // Converts the network type constant into a name for analytics. Types not listed leave
            // the string empty, and then the network_type key is left out of the event.
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    strNetworkType = "NETWORK_TYPE_GPRS";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    strNetworkType = "NETWORK_TYPE_EDGE";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    strNetworkType = "NETWORK_TYPE_UMTS";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    strNetworkType = "NETWORK_TYPE_HSDPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    strNetworkType = "NETWORK_TYPE_HSUPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    strNetworkType = "NETWORK_TYPE_HSPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    strNetworkType = "NETWORK_TYPE_CDMA";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    strNetworkType = "NETWORK_TYPE_EVDO_0";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    strNetworkType = "NETWORK_TYPE_EVDO_A";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    strNetworkType = "NETWORK_TYPE_EVDO_B";
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    strNetworkType = "NETWORK_TYPE_1xRTT";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    strNetworkType = "NETWORK_TYPE_LTE";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    strNetworkType = "NETWORK_TYPE_HSPAP";
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    strNetworkType = "NETWORK_TYPE_IDEN";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    strNetworkType = "NETWORK_TYPE_EHRPD";
                    break;
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    strNetworkType = "NETWORK_TYPE_UNKNOWN";
                    break;
                default:
                    break;
            }

            String localIp = NetworkUtils.getLocalIpAddress();
            Map<String, String> args = new HashMap<>();
            args.put("sim_operator_name", operatorName);
            if (!TextUtils.isEmpty(strNetworkType)) {
                args.put("network_type", strNetworkType);
            }
            args.put("local_ip_address", localIp);
            // One event carries the SIM operator name, the network type name and the local IP
            // address.
            StatisticsFacade.trackEvent("phone_network_state", args);

            // A launching intent can ask for the face model download; onNewIntent checks the same
            // extra.
            if (onCreateIntent.getBooleanExtra("start_download_facemodel_intent_key", false)) {
                FaceModelDownloader.getInstance(this).startDownloadIfNeeded();
            }

            // A non-null label and icon lookup is treated as that package being installed.
            if (PackageContainer.getInstance().getLabelAndIcon("com.mobile.indiapp") != null) {
                StatisticsFacade.trackEvent("has_installed_indiapp");
            }

            // Show pushed message
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Two seconds after creation, PushDialogActivity opens only if the tips screen
                    // is not due, a message id is stored and a network is available.
                    if (!TipsActivity.shouldShowTips()) {
                        Activity activity = MainActivity.this;
                        String messageId = PrefsUtils.getStringOrDefault("pref.nearest_message_id", "");
                        if (!TextUtils.isEmpty(messageId) && NetworkUtils.isNetworkAvailable(activity)) {
                            activity.startActivity(new Intent(activity, PushDialogActivity.class));
                        }
                    }
                }
            }, 2000);
            //隐藏图片统计
            HashMap<String, String> imageArgs = new HashMap<>(1);
            // Counts are sent as decimal strings, one event for each media type.
            int imageCount = MediaHider.getInstance().countHiddenFiles(3);
            imageArgs.put("photo_count", String.valueOf(imageCount));
            StatisticsFacade.trackEvent("hidden_image_count", imageArgs);
            //隐藏视频统计
            HashMap<String, String> videoArgs = new HashMap<>(1);
            int videoCount = MediaHider.getInstance().countHiddenFiles(4);
            videoArgs.put("video_count", String.valueOf(videoCount));
            StatisticsFacade.trackEvent("hidden_video_count", videoArgs);
            //获取活动列表

            HttpRequest request = new ActivityConfigRequest(this);
            // The callback alone decides the banner's visibility; onFailure hides it.
            request.callback = new RequestTask.ResultCallback() {
                @Override
                public void onSuccess(TaskResult taskResult) {
                    // TaskResult: 服务端返回数据
                    try {
                        final ActivityConfig ac = (ActivityConfig) taskResult.getResponse();
                        if (ac != null) {
                            Calendar beginCalendar = Calendar.getInstance();
                            Calendar endCalendar = Calendar.getInstance();
                            Calendar calendar = Calendar.getInstance();
                            // Both times are parsed with this slash-separated pattern; a parse
                            // failure throws, is printed by the catch below, and leaves the banner
                            // unchanged.
                            SimpleDateFormat DataForm = new SimpleDateFormat("yyyy/MM/dd/HH/mm/ss");
                            beginCalendar.setTime(DataForm.parse(ac.activityStart));
                            endCalendar.setTime(DataForm.parse(ac.activityEnd));
                            //time在开始时间前
                            boolean time = beginCalendar.after(calendar);
                            if (!time) {
                                //time在开始时间后
                                //比较结束时间
                                time = endCalendar.before(calendar);
                                if (!time) {
                                    if (PrivacyShieldApplication.getInstance().getVersionCode() <= ac.maxVersionCode && PrivacyShieldApplication.getInstance().getVersionCode() >= ac.minVersionCode) {
                                        // A link and an icon are both required; the load, the show
                                        // and the click handler are posted with runOnUiThread.
                                        if (!TextUtils.isEmpty(ac.activityLink) && !TextUtils.isEmpty(ac.activityIcon)) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    Glide.with(MainActivity.this).load(ac.activityIcon).into(bannerImage);
                                                    bannerImage.setVisibility(View.VISIBLE);
                                                    bannerImage.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            // A banner tap opens activityLink in the in-app web
                                                            // view.
                                                            IntentChecker.startWebActivity(MainActivity.this, WebviewActivity.class, ac.activityLink, "");
                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            bannerImage.setVisibility(View.GONE);
                                        }
                                    } else {
                                        bannerImage.setVisibility(View.GONE);
                                    }
                                } else {
                                    bannerImage.setVisibility(View.GONE);
                                }
                            } else {
                                bannerImage.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(TaskResult.ErrorInfo errorInfo) {
                    bannerImage.setVisibility(View.GONE);
                }
            };
            request.execute();
        } else {
            super.onCreate(savedInstanceState);
            // Only super.onCreate has run on this path, so instance, handler and views stay unset.
            finish();
        }
    }

    /**
     * Called from onCreate and onNewIntent whenever start_from is 3.
     */
    private void launchNotificationLock() {
        Intent intent = new Intent();
        intent.setClass(this, NotificationLockActivity.class);
        startActivity(intent);
    }

    /**
     * Null context returns at once. The guide (feature 2) opens while its preference flag is still
     * true or the monitor service reports it is not connected; otherwise the lock screen opens
     * directly. The click event is tracked on both paths with location "action".
     */
    public static void openNotificationLock(Context context) {
        if (context == null) {
            return;
        }
        boolean alreadyRequestPermission = NotificationMonitorService.isConnected();
        if (PrefsUtils.getBoolean("pref.noti_lock_show_guide", true) || !alreadyRequestPermission) {
            Intent intent = new Intent(context, FeatureGuideActivity.class);
            intent.putExtra("feature", 2);
            context.startActivity(intent);
            StatisticsFacade.trackEvent("show_protect_notification_dialog");
        } else {
            Intent intent = new Intent(context, NotificationLockActivity.class);
            context.startActivity(intent);
        }
        Map<String, String> args = new HashMap<>();
        args.put("location", "action");
        StatisticsFacade.trackEvent("click_notification_lock", args);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the first chance, so the toolbar's home tap opens or closes the drawer.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 110 returning OK turns face lock on and blink check off, shows a toast, and
        // relabels the downloader's progress button if one is attached.
        if (requestCode == 110 && resultCode == RESULT_OK) {
            PrefsStore.saveBoolean(this, "facelockBlinkSwitch", false);
            PrefsStore.saveBoolean(this, "facelockSwitch", true);
            Toasts.showLongRes(MainActivity.this, R.string.k5);
            FaceModelDownloader faceModelDownloader = FaceModelDownloader.getInstance(this);
            if (faceModelDownloader.progressButton != null) {
                faceModelDownloader.progressButton.setText(faceModelDownloader.context.getString(R.string.cr));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer and goes no further; only a back press with the drawer closed
        // reaches the reminder logic and super.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            FaceModelDownloader faceModelDownloader = FaceModelDownloader.getInstance(this);

            // Partially downloaded means the task is not complete yet some bytes exist; in that
            // case the reminder is skipped.
            boolean isDownloadedPartially = (!faceModelDownloader.downloadTask.complete)
                    && (faceModelDownloader.completeSize > 0);
            if (!isDownloadedPartially) {

                int questionID = PrefsUtils.getIntOrMinusOne("pref.security_question_id");
                boolean isOne = PrefsUtils.getBoolean("pref.security_question_notify_one_times", true);

                // The reminder posts only when no security question is stored (-1), a passcode is
                // set, the one-time flag is still true and no Google account is found; the flag is
                // cleared afterward, so it posts at most once.
                if (questionID == -1 && PasscodeState.isPasscodeSet() && isOne && AppStoreUtils.getGoogleAccount() == null) {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent intent = new Intent();
                    intent.setClass(this, SecurityQuestionActivity.class);
                    intent.putExtra("securityQuestionCode", 1);
                    intent.putExtra("securityQuestionPlace", 5);
                    intent.putExtra("from_notify_bar", true);
                    intent.setAction("android.intent.action.from.Notifcation");
                    // 1000 serves both as the PendingIntent request code and the notification id;
                    // FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent, and
                    // posting under the same id replaces an earlier notification.
                    final int id = 1000;
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

                    builder.setContentTitle(getString(R.string.kl));
                    builder.setContentText(getString(R.string.kg));
                    builder.setPriority(Notification.PRIORITY_MAX);
                    builder.setSmallIcon(R.drawable.jc, 1);
                    // Maximum priority with default sound, vibration and lights; auto-cancel
                    // removes it when tapped.
                    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                    builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.a));
                    builder.setAutoCancel(true);
                    builder.setContentIntent(pendingIntent);

                    Notification notification = builder.build();
                    mNotificationManager.notify(id, notification); //发送通知
                    SharedPreferences.Editor editor = PrefsUtils.putBoolean("pref.security_question_notify_one_times", false);
                    PrefsUtils.applyEditor(editor);
                }
            }
            // Runs whether or not the reminder was posted.
            super.onBackPressed();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the drawer icon match the drawer's restored open state.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must see configuration changes to keep its icon metrics right.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One-shot: cleared before the tips screen opens, so it shows once per request.
        if (showHiddenDoorTips) {
            showHiddenDoorTips = false;
            startActivity(new Intent(this,
                    HiddenDoorPwdTipsActivity.class));
        }
        // The end-side drawer can be swiped open only once a passcode exists; otherwise it stays
        // locked closed.
        if (PasscodeState.isPasscodeSet()) {
            drawerLayout.setDrawerLockMode(
                    DrawerLayout.LOCK_MODE_UNLOCKED,
                    Gravity.END);
        } else {
            drawerLayout.setDrawerLockMode(
                    DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                    Gravity.END);
        }
        invalidateOptionsMenu();

        // Rebuilds the drawer items off the main thread on every resume; onPostExecute then hands
        // them to the adapter on the UI thread.
        new AsyncTask<Void, Object, List<NaviItem>>() {
            @Override
            protected List<NaviItem> doInBackground(Void... aVoid) {
                Cursor cursor = null;
                hasUpdates = false;
                // 表中有update_show为0的记录时，hasUpdates置true
                try {
                    // The first row with update_show 0 sets hasUpdates and stops the scan; query
                    // errors are ignored and the cursor is always closed.
                    cursor = getContentResolver().query(CheckUpdateTable.getContentUri(), null, null, null, null);
                    if (cursor != null) {
                        int updateShowIndex = cursor.getColumnIndex("update_show");
                        while (cursor.moveToNext()) {
                            int isShow = cursor.getInt(updateShowIndex);
                            if (isShow == 0) {
                                hasUpdates = true;
                                break;
                            }
                        }
                    }

                } catch (Exception ignored) {
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // 此处判断SharePreference里面的新版本，检查是否的版本更新，hasUpdate置true
                String veronPrefs = PrefsUtils.getRawString("pref.new_version");
                if (!hasUpdates && !TextUtils.isEmpty(veronPrefs)) {
                    hasUpdates = true;
                }
                List<NaviItem> naviItems = NaviItemRegistry.getItems();
                // The registry list is cleared and refilled in a fixed id order 1 to 8; item 6 is
                // added only while Play is available and pref.has_jump_gp is false, and item 7
                // always has its last flag set.
                naviItems.clear();
                NaviItemRegistry.updateItem(new NaviItem(1, R.string.j4, R.drawable.kd, false, false));

                UpgradeInfo upgradeInfo = UpgradeHelper.getInstance().getUpgradeInfo();
                String appVersionName = DeviceUtils.getAppVersionName(MainActivity.this);
                // A positive compareVersion against the installed version name sets hasUpdate; a
                // missing upgrade info gives false.
                boolean hasUpdate = (upgradeInfo != null && upgradeInfo.compareVersion(appVersionName) > 0);
                // Settings leads to About, so its dot also shows a newer official page (hasUpdates).
                NaviItemRegistry.updateItem(new NaviItem(2, R.string.l4, R.drawable.kf, false, hasUpdate || hasUpdates));
                NaviItemRegistry.updateItem(new NaviItem(3, R.string.jh, R.drawable.ke, true, false));
                NaviItemRegistry.updateItem(new NaviItem(4, R.string.ed, R.drawable.ka, false, false));
                NaviItemRegistry.updateItem(new NaviItem(5, R.string.l7, R.drawable.kg, false, false));
                if (FiveStarsHelper.isGpAvailable(MainActivity.this) && !PrefsUtils.getBoolean("pref.has_jump_gp", false)) {
                    NaviItemRegistry.updateItem(new NaviItem(6, R.string.jl, R.drawable.kb, false, false));
                }
                NaviItemRegistry.updateItem(new NaviItem(7, R.string.e3, R.drawable.k_, false, true));
                NaviItemRegistry.updateItem(new NaviItem(8, R.string.f4, R.drawable.kc, false, false));

                return naviItems;
            }

            @Override
            protected void onPostExecute(List<NaviItem> naviItems) {
                // The tip check below reads the registry again with the same rule as
                // onDrawerClosed.
                menuAdapter.updateItems(naviItems);
                invalidateOptionsMenu();
                try {
                    tipView.setVisibility(View.GONE);
                    List<NaviItem> list = NaviItemRegistry.getItems();
                    for (NaviItem naviItem : list) {
                        if (naviItem.isHintPending()) {
                            tipView.setVisibility(View.VISIBLE);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }.execute();

        FaceModelDownloader faceModelDownloader = FaceModelDownloader.getInstance(this);
        // Resume marks the downloader as not in foreground and cancels its notification with that
        // id when a manager exists.
        faceModelDownloader.inForeground = false;
        if (faceModelDownloader.notificationManager != null) {
            faceModelDownloader.notificationManager.cancel(100011);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Resets the start source and restores shouldCheckLock, so a caller that cleared the flag
        // skips lock checks only until the next stop.
        startFrom = START_FROM_NONE;
        if (!shouldCheckLock) {
            shouldCheckLock = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both version checks run on every start; any exception in setting them up is ignored.
        try {
            /*官方版本更新*/
            HttpRequest versionRequest = new OfficialVersionRequest(this);
            versionRequest.callback = new RequestTask.ResultCallback() {
                @Override
                public void onSuccess(TaskResult taskResult) {
                    try {
                        VersionInfo versionInfo = (VersionInfo) taskResult.getResponse();
                        // The four reply versions go into a map keyed by table row name. A row
                        // whose name appears with a larger version is updated and marked
                        // update_show 0; each name found in the table leaves the map. For example,
                        // a stored function_version of 3 with a reply of 4 becomes 4 with
                        // update_show 0, while an equal version stays unchanged.
                        Map<String, Integer> newVersion = new HashMap<>(4);
                        newVersion.put("function_version", versionInfo.functionVersion);
                        newVersion.put("help_center_version", versionInfo.helpCenterVersion);
                        newVersion.put("privacy_policy_version", versionInfo.privacyPolicyVersion);
                        newVersion.put("terms_service_version", versionInfo.termsServiceVersion);
                        ContentResolver resolver = getContentResolver();
                        Cursor cursor = resolver.query(CheckUpdateTable.getContentUri(), null, null, null, null);
                        String name;
                        int version;
                        if (cursor != null) {
                            int nameIndex = cursor.getColumnIndex("name");
                            int versionIndex = cursor.getColumnIndex("version");
                            while (cursor.moveToNext()) {
                                name = cursor.getString(nameIndex);
                                version = cursor.getInt(versionIndex);
                                // A row the reply does not name stays as it is.
                                Integer responseVersion = newVersion.remove(name);
                                if (responseVersion != null && responseVersion > version) {
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("version", responseVersion);
                                    contentValues.put("update_show", 0);
                                    resolver.update(CheckUpdateTable.getContentUri(), contentValues,
                                            "name=?", new String[]{name});
                                }
                            }
                            cursor.close();
                        }
                        // Names the table did not yet hold are inserted with update_show 1, so a
                        // first insert never raises the Settings hint.
                        for (String version1 : newVersion.keySet()) {
                            version = newVersion.get(version1);
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("version", version);
                            contentValues.put("name", version1);
                            contentValues.put("update_show", 1);
                            resolver.insert(CheckUpdateTable.getContentUri(), contentValues);
                        }
                    } catch (Exception ignored) {

                    }
                }

                @Override
                public void onFailure(TaskResult.ErrorInfo errorInfo) {
                    // TaskResult.ErrorInfo: 服务端返回错误信息
                }
            };
            versionRequest.execute();

            UpgradeHelper upgradeHelper = UpgradeHelper.getInstance();
            // isNetworkReady(false) selects which check runs; when it is false, AppVersionRequest
            // runs with the callback below.
            if (upgradeHelper.isNetworkReady(false)) {
                if (upgradeHelper.isNetworkReady(false)) {
                    MtopUpdateRequest mtopUpdateRequest = new MtopUpdateRequest(PrivacyShieldApplication.getInstance());
                    mtopUpdateRequest.execute();
                }
            } else {
                AppVersionRequest appVersionRequest = new AppVersionRequest(this);
                appVersionRequest.callback = new RequestTask.ResultCallback() {
                    @Override
                    public void onSuccess(TaskResult taskResult) {
                        // Replies arriving after the activity started finishing are dropped.
                        if (isFinishing()) {
                            return;
                        }
                        ReleaseInfo info = (ReleaseInfo) taskResult.getResponse();
                        // The tag marks an available update: the version is stored in
                        // pref.new_version, or the key is removed, which onResume reads as
                        // hasUpdates.
                        boolean hasUpdate = info.tag;
                        boolean showUI = info.isForce;
                        if (hasUpdate) {
                            PrefsUtils.putString("pref.new_version", info.version).apply();
                        } else {
                            PrefsUtils.getEditor().remove("pref.new_version").apply();
                        }
                        // The dialog shows only for an update flagged as forced; its positive
                        // button opens the store, while its negative button and cancel both finish
                        // this activity.
                        if (hasUpdate && showUI && !isFinishing()) {
                            if (dialog == null) {
                                MessageDialog.AlertDialogBuilder builder = new MessageDialog.AlertDialogBuilder(MainActivity.this);
                                String message = getString(R.string.l2);
                                // AppStoreUtils can select an alternative message for a different
                                // store.
                                if (AppStoreUtils.isAmazonStore(MainActivity.this)) {
                                    message = getString(R.string.l3);
                                }
                                builder.message = message;
                                MessageDialog.AlertDialogBuilder buttonsBuilder = builder
                                        .setPositiveButton(getString(R.string.bk), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AppStoreUtils.openAppStore(MainActivity.this);
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.ay), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                                buttonsBuilder.title = getResources().getString(R.string.c4);
                                buttonsBuilder.icon = getResources().getDrawable(R.drawable.m6);
                                builder.onCancelListener = new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        finish();
                                    }
                                };
                                dialog = builder.create();
                            }
                            // Each show retitles the dialog with the offered version, and the
                            // isShowing check keeps repeated replies from showing it twice.
                            if (!dialog.isShowing()) {
                                dialog.setTitle(getString(R.string.ky) + " " + info.version);
                                dialog.show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(TaskResult.ErrorInfo errorInfo) {
                        LogUtil.info(TAG, "error code:" + errorInfo.code + ";  error subcode:" + errorInfo.subCode + ";   error message:" + errorInfo.message);
                    }
                };
                // The callback is delivered through the dispatcher's main handler.
                appVersionRequest.setHandler(Dispatcher.getInstance().mainHandler).execute();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing it stops the static reference from holding a destroyed activity; showRateDialog
        // then does nothing.
        instance = null;
    }

    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        // skipNextLock is consumed on first read, so only one check is skipped; otherwise the
        // static flag decides.
        if (NotificationLockActivity.skipNextLock) {
            NotificationLockActivity.skipNextLock = false;
            return false;
        }
        return shouldCheckLock;
    }

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * After 500 ms the rating screen starts only if pref.has_jump_gp is false, Play is available
     * and a network exists. A stored -1 means no time yet, so now is saved and the prompt still
     * shows; -2 blocks it; any other value blocks it for 86,400,000 ms, so a time of 1,000 with
     * now at 86,400,500 gives 86,399,500 and stays hidden.
     */
    public final void showRateDialog(final int source) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean canShow = true;
                if (MainActivity.instance != null) {
                    MainActivity activity = MainActivity.instance;
                    if (!PrefsUtils.getBoolean("pref.has_jump_gp", false)) {
                        long currentTimeMillis = System.currentTimeMillis();
                        long notNowTime = PrefsUtils.getLong("pref.rate_5_stars_not_now_time");
                        if (notNowTime == -1L) {
                            // commitPending writes the new timestamp out before the prompt opens.
                            PrefsUtils.putLong("pref.rate_5_stars_not_now_time", currentTimeMillis);
                            PrefsUtils.commitPending();
                        } else if (notNowTime == -2L || currentTimeMillis - notNowTime < 86400000L) {
                            // "not now" was chosen less than a day ago, or never ask again
                            canShow = false;
                        }
                        if (canShow) {
                            boolean networkAvailable = NetworkUtils.isNetworkAvailable(activity);
                            if (FiveStarsHelper.isGpAvailable(activity) && networkAvailable) {
                                FiveStarsHelper.startFiveStarsActivity(activity, source);
                            }
                        }
                    }
                }
            }
        }, 500);
    }

    public final void showFaceUploadDialog() {
        // The one-time flag is cleared before the dialog opens, so it is offered once even if
        // dismissed.
        PrefsUtils.putBoolean("pref.upload_face_one_time", false).apply();
        MessageDialog.AlertDialogBuilder builder = new MessageDialog.AlertDialogBuilder(MainActivity.this);
        String message;
        // Both the message and the tracked events depend on whether the face store holds any faces
        // (count of zero or below).
        if (FaceDataStore.getInstance(getApplicationContext()).getFaceCount() <= 0) {
            message = getString(R.string.d8);
        } else {
            message = getString(R.string.de);
        }
        builder.message = message;
        builder.setPositiveButton(R.string.ms, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The upload reads faceImage.jpg, or temp.jpg when no faces are stored,
                        // from the app files directory, and sends it with the package name and the
                        // device id on a started FaceUploadTask.
                        String picPath = getFilesDir().getPath() + File.separatorChar + "privacyknight" + File.separatorChar + "faceImage.jpg";

                        if (FaceDataStore.getInstance(getApplicationContext()).getFaceCount() <= 0) {
                            picPath = getFilesDir().getPath() + File.separatorChar + "privacyknight" + File.separatorChar + "temp.jpg";
                        }
                        String imei = DeviceUtils.getDeviceUniqueId(getApplicationContext());
                        String pkg = getPackageName();
                        if (picPath != null) {
                            FaceUploadTask faceUploadTask = new FaceUploadTask(pkg, imei, picPath);
                            faceUploadTask.start();
                        }
                        dialog.dismiss();
                        if (FaceDataStore.getInstance(getApplicationContext()).getFaceCount() <= 0) {
                            StatisticsFacade.trackEvent("click_face_sample_upload_dialog_submit");
                        } else {
                            StatisticsFacade.trackEvent("click_face_unlock_upload_dialog_submit");
                        }
                        Toasts.showShortRes(getApplicationContext(), R.string.d9);
                    }
                })
                .setNegativeButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (FaceDataStore.getInstance(getApplicationContext()).getFaceCount() <= 0) {
                            StatisticsFacade.trackEvent("click_face_sample_upload_dialog_cancel");
                        } else {
                            StatisticsFacade.trackEvent("click_face_unlock_upload_dialog_cancel");
                        }
                    }
                })
                .setDefaultTitle().icon = getResources().getDrawable(R.drawable.m6);
        builder.create().show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // getIntent is not replaced here, so it still returns the intent that created the
        // activity; only start_from and the download extra of the new intent are used.
        if (IntentChecker.isValid(intent)) {
            try {
                startFrom = intent.getIntExtra("start_from", START_FROM_NONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (startFrom == START_FROM_NOTIFICATION) {
                launchNotificationLock();
            }
        }
        // The face-model download extra is honored even for intents that failed the validity
        // check.
        if (intent.getBooleanExtra("start_download_facemodel_intent_key", false)) {
            FaceModelDownloader faceModelDownloader = FaceModelDownloader.getInstance(this);
            faceModelDownloader.startDownloadIfNeeded();
        }
    }
}
