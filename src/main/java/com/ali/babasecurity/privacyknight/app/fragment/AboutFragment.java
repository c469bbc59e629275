/*
 * Shows the app version and upgrade state, plus four entries that each open a web page and carry a
 * marker for unseen updates. onCreate sets four flags to false, keyed by the hashCode of fixed
 * names. onViewCreated then reads rows from the CheckUpdateTable provider to set each marker and
 * flag. Each click handler opens its page and, when the flag is set, records the view through
 * markUpdateShown and clears the flag. onResume redraws the markers from the flags, so after the
 * provider read the flags hold the in-memory state. The upgrade text comes from UpgradeInfo when
 * the network check passes and that info exists; otherwise it comes from a stored preference.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.dispatch.Dispatcher;
import com.ali.babasecurity.dispatch.HttpRequest;
import com.ali.babasecurity.dispatch.RequestTask;
import com.ali.babasecurity.dispatch.TaskResult;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.WebviewActivity;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.CheckUpdateTable;
import com.ali.babasecurity.privacyknight.app.view.MessageDialog;
import com.ali.babasecurity.privacyknight.net.request.AppVersionRequest;
import com.ali.babasecurity.privacyknight.net.model.ReleaseInfo;
import com.ali.babasecurity.privacyknight.upgrade.UpgradeHelper;
import com.ali.babasecurity.privacyknight.upgrade.UpgradeInfo;
import com.ali.babasecurity.privacyknight.util.AppStoreUtils;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.util.DeviceUtils;
import com.ali.babasecurity.util.IntentChecker;

import java.util.HashMap;

/**
 * 关于界面，包含应用的信息和网页链接
 */
public final class AboutFragment extends BaseFragment {
    private static final String FUNCTION_VERSION = "function_version";
    private static final String HELP_CENTER_VERSION = "help_center_version";
    private static final String PRIVACY_POLICY_VERSION = "privacy_policy_version";
    private static final String TERMS_SERVICE_VERSION = "terms_service_version";

    /**
     * The key is name.hashCode() of one of the four constants. A true value means the item's
     * marker is visible and the next click must record it as seen.
     */
    private SparseArray<Boolean> updateFlags = new SparseArray<>(4);//存放各个界界面的更新情况
    /**
     * Filled with the marker views in onViewCreated under the same keys; the lifecycle runs that
     * before onResume, which reads them.
     */
    private SparseArray<View> itemViews = new SparseArray<>(4);//存放各个item界面
    UpgradeHelper upgradeManager;
    /**
     * Assigned only in onCreate and possibly null; onViewCreated and upgradeClickListener both
     * check for null.
     */
    UpgradeInfo upgradeInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置初始更新状态
        updateFlags.put(FUNCTION_VERSION.hashCode(), false);
        // With these defaults, a name that has no provider row keeps its marker hidden and its
        // click writes nothing.
        updateFlags.put(HELP_CENTER_VERSION.hashCode(), false);
        updateFlags.put(PRIVACY_POLICY_VERSION.hashCode(), false);
        updateFlags.put(TERMS_SERVICE_VERSION.hashCode(), false);

        upgradeManager = UpgradeHelper.getInstance();
        upgradeInfo = upgradeManager.getUpgradeInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.z, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView upgradeText = (TextView) view.findViewById(R.id.ce);
        View redDotView = (View) view.findViewById(R.id.cf);//更新提示红点
        // Fallback for the upgrade text, used only when the network check fails or there is no
        // UpgradeInfo.
        String newUpgradeVersionName = PrefsUtils.getRawString("pref.new_version");
        redDotView.setVisibility(View.GONE);

        TextView versionTextView = (TextView) view.findViewById(R.id.ca);
        String versionName = DeviceUtils.getAppVersionName(getActivity());
        if (versionTextView != null) {
            versionTextView.setText("v" + versionName);
        }
        // Fallback case: an empty stored name shows the installed version and hides the dot;
        // otherwise the text is a string resource, a space and the stored name, with the dot
        // shown. In the other case, only a positive compareVersion result shows the newer
        // versionName and the dot and tracks the event.
        if (!upgradeManager.isNetworkReady(false) || upgradeInfo == null) {
            if (TextUtils.isEmpty(newUpgradeVersionName)) {
                upgradeText.setText(DeviceUtils.getAppVersionName(getActivity()));
                redDotView.setVisibility(View.GONE);
            } else {
                upgradeText.setText(getString(R.string.l1) + " " + newUpgradeVersionName);
                redDotView.setVisibility(View.VISIBLE);
            }
        } else {
            if (upgradeInfo.compareVersion(versionName) > 0) {
                upgradeText.setText(getString(R.string.l1) + " " + upgradeInfo.versionName);
                redDotView.setVisibility(View.VISIBLE);
                // The channel attribute is "1" for the special channel and "0" otherwise; the same
                // rule appears in upgradeClickListener.
                HashMap<String, String> attributes = new HashMap<>(2);
                if (UpgradeHelper.getInstance().isSpecialChannel()) {
                    attributes.put("upgrade_gp_channel", "1");
                } else {
                    attributes.put("upgrade_gp_channel", "0");
                }
                StatisticsFacade.trackEvent("show_app_upgrade_menu", attributes);
            } else {
                upgradeText.setText(versionName);
            }
        }

        final View functionUpdateButton = (View) view.findViewById(R.id.cj);//功能介绍界面
        final View helpCenterUpdateButton = (View) view.findViewById(R.id.cm);//帮助中心界面
        final View privacyPolicyUpdateButton = (View) view.findViewById(R.id.cp);//隐私条例界面
        final View termsServiceUpdateButton = (View) view.findViewById(R.id.cs);//服务条例界面
        // Same hashCode keys as updateFlags, so one name finds both its flag and its marker.
        itemViews.put(FUNCTION_VERSION.hashCode(), functionUpdateButton);
        itemViews.put(HELP_CENTER_VERSION.hashCode(), helpCenterUpdateButton);
        itemViews.put(PRIVACY_POLICY_VERSION.hashCode(), privacyPolicyUpdateButton);
        itemViews.put(TERMS_SERVICE_VERSION.hashCode(), termsServiceUpdateButton);

        // 根据数据库的点击记录设置红点小图
        Cursor cursor = getActivity().getContentResolver().query(CheckUpdateTable.getContentUri(), null, null, null, null);
        String name;
        int isNotUpdate;
        // An update_show of 1 means seen, which hides the marker and clears the flag; any other
        // value shows it and sets the flag. Rows apply in cursor order, so if a name appears in
        // several rows the last one read wins. A null cursor leaves the defaults from onCreate.
        if (cursor != null) {
            int nameIndex = cursor.getColumnIndex("name");
            int updateShowIndex = cursor.getColumnIndex("update_show");
            while (cursor.moveToNext()) {
                name = cursor.getString(nameIndex);
                isNotUpdate = cursor.getInt(updateShowIndex);
                if (isNotUpdate == 1) {
                    itemViews.get(name.hashCode()).setVisibility(View.GONE);
                    updateFlags.put(name.hashCode(), false);
                } else {
                    itemViews.get(name.hashCode()).setVisibility(View.VISIBLE);
                    updateFlags.put(name.hashCode(), true);
                }
            }
            cursor.close();
        }

        /**
         * 检查更新入口
         */
        final View upgradeView = (View) view.findViewById(R.id.cb);
        upgradeView.setVisibility(View.GONE);
        final View upgradeDivider = (View) view.findViewById(R.id.cg);
        upgradeDivider.setVisibility(View.GONE);

        final View functionButton = (View) view.findViewById(R.id.ch);
        final View helpCenterButton = (View) view.findViewById(R.id.ck);
        final View privacyPolicyButton = (View) view.findViewById(R.id.cn);
        // A resource boolean decides whether the privacy entry appears at all. When it is false no
        // listener is attached, but onResume still sets the visibility of that entry's marker.
        if (getResources().getBoolean(R.bool.f)) {
            privacyPolicyButton.setVisibility(View.VISIBLE);
            //隐私条例
            privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guards the getActivity and getString calls, which need the fragment to be
                    // attached when the click arrives.
                    if (!isAdded()) {
                        return;
                    }
                    IntentChecker.startWebActivity(getActivity(), WebviewActivity.class,
                            getString(R.string.ja), getString(R.string.j_));
                    // Only the first click after an update writes to the provider. Clearing the
                    // flag makes later clicks skip the write, and onResume hides the marker on
                    // return from the page.
                    if (updateFlags.get(PRIVACY_POLICY_VERSION.hashCode())) {
                        markUpdateShown(PRIVACY_POLICY_VERSION);
                        updateFlags.put(PRIVACY_POLICY_VERSION.hashCode(), false);
                    }
                }
            });
        } else {
            privacyPolicyButton.setVisibility(View.GONE);
        }

        final View termsServiceButton = (View) view.findViewById(R.id.cq);

        // When the network check passes, the click uses the cached UpgradeInfo; otherwise each
        // click sends a new AppVersionRequest.
        if (upgradeManager.isNetworkReady(false)) {
            upgradeView.setOnClickListener(upgradeClickListener);
        } else {
            //获取最新版本信息
            upgradeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HttpRequest request = new AppVersionRequest(getActivity());
                    request.callback = new RequestTask.ResultCallback() {
                        @Override
                        public void onSuccess(TaskResult result) {
                            ReleaseInfo appInfo = (ReleaseInfo) result.getResponse();
                            // The tag field alone chooses between the dialog and the toast.
                            boolean hasNewVersion = appInfo.tag;
                            final FragmentActivity activity = getActivity();
                            // The response can arrive after the fragment has detached, which
                            // leaves getActivity null.
                            if (activity == null) {
                                return;
                            }
                            if (hasNewVersion) {
                                MessageDialog.AlertDialogBuilder builder = new MessageDialog.AlertDialogBuilder(activity);
                                String title = getString(R.string.l1) + " " + appInfo.version;
                                String message = getString(R.string.kz);
                                // The message string is chosen by the store check; the positive
                                // button opens the app store either way.
                                if (AppStoreUtils.isAmazonStore(activity)) {
                                    message = getString(R.string.l0);
                                }
                                builder.title = title;
                                builder.message = message;
                                builder.setDefaultIcon()
                                        .setPositiveButton(activity.getString(R.string.bk), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AppStoreUtils.openAppStore(activity);
                                            }
                                        }).setNegativeButton(activity.getString(R.string.ay), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                // Showing a dialog on a finishing activity would fail to attach a
                                // window, so the dialog is skipped then.
                                if (!activity.isFinishing()) {
                                    builder.create().show();
                                }
                            } else {
                                Toast.makeText(activity, R.string.nf, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(TaskResult.ErrorInfo error) {
                            LogUtil.info("AboutUsFragment", "error code:" + error.code + ";  error subcode:"
                                    + error.subCode + ";   error message:" + error.message);
                            // The error is logged even when detached, but the toast needs an
                            // attached fragment.
                            if (!isAdded()) {
                                return;
                            }
                            // Only this subCode produces a toast; every other failure is only
                            // logged.
                            if (error.subCode == 1101) {
                                Toast.makeText(getActivity(), R.string.ht, Toast.LENGTH_LONG).show();
                            }
                        }
                    };
                    // The handler is set before execute so the callbacks run through the
                    // dispatcher's mainHandler; the click event is tracked whatever the request's
                    // outcome.
                    request.setHandler(Dispatcher.getInstance().mainHandler).execute();
                    StatisticsFacade.trackEvent("click_check_update");
                }
            });
        }

        functionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAdded()) {
                    return;
                }
                // Same pattern as the privacy entry: open the page first, then record the update
                // as seen only if this entry's flag is set.
                IntentChecker.startWebActivity(getActivity(), WebviewActivity.class,
                        getString(R.string.e4), getString(R.string.t));
                if (updateFlags.get(FUNCTION_VERSION.hashCode())) {
                    markUpdateShown(FUNCTION_VERSION);
                    updateFlags.put(FUNCTION_VERSION.hashCode(), false);
                }
            }
        });

        helpCenterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAdded()) {
                    return;
                }
                // Help center entry: same open-then-record sequence, keyed by HELP_CENTER_VERSION.
                IntentChecker.startWebActivity(getActivity(), WebviewActivity.class,
                        getString(R.string.f7), getString(R.string.f6));
                if (updateFlags.get(HELP_CENTER_VERSION.hashCode())) {
                    markUpdateShown(HELP_CENTER_VERSION);
                    updateFlags.put(HELP_CENTER_VERSION.hashCode(), false);
                }
            }
        });

        termsServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAdded()) {
                    return;
                }
                // Terms entry: same sequence, keyed by TERMS_SERVICE_VERSION.
                IntentChecker.startWebActivity(getActivity(), WebviewActivity.class,
                        getString(R.string.n1), getString(R.string.n0));
                if (updateFlags.get(TERMS_SERVICE_VERSION.hashCode())) {
                    markUpdateShown(TERMS_SERVICE_VERSION);
                    updateFlags.put(TERMS_SERVICE_VERSION.hashCode(), false);
                }
            }
        });
        // Called last, after every view lookup and listener is in place.
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * 在数据库中记录该条目的更新提示已被查看
     */
    private void markUpdateShown(String name) {
        // Uses getActivity without a check; each caller runs this only after its isAdded guard.
        ContentResolver contentResolver = getActivity().getContentResolver();
        Uri uri = CheckUpdateTable.getContentUri();
        ContentValues values = new ContentValues();
        values.put("update_show", 1);
        Cursor cursor = null;
        try {
            // Exactly one matching row is updated. Zero matches, or more than one, inserts a new
            // row with the name, so two existing rows would become three.
            cursor = contentResolver.query(uri, null, "name=?", new String[]{name}, null);
            if (cursor != null && cursor.getCount() == 1) {
                contentResolver.update(uri, values, "name=?", new String[]{name});
            } else {
                values.put("name", name);
                contentResolver.insert(uri, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public Menu inflateMenu(MenuInflater inflater, Menu menu) {
        // Returning null adds no menu for this screen.
        return null;
    }

    @Override
    public Drawable getIcon() {
        // Needs an attached fragment, since getActivity is not checked.
        return getActivity().getResources().getDrawable(R.drawable.j2);
    }

    @Override
    public String getTitle() {
        return getString(R.string.u);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Redraws all four markers from the flags, so markers cleared by clicks are hidden when
        // the user returns from a web page.
        if (!updateFlags.get(FUNCTION_VERSION.hashCode())) {
            itemViews.get(FUNCTION_VERSION.hashCode()).setVisibility(View.GONE);
        } else {
            itemViews.get(FUNCTION_VERSION.hashCode()).setVisibility(View.VISIBLE);
        }
        if (!updateFlags.get(HELP_CENTER_VERSION.hashCode())) {
            itemViews.get(HELP_CENTER_VERSION.hashCode()).setVisibility(View.GONE);
        } else {
            itemViews.get(HELP_CENTER_VERSION.hashCode()).setVisibility(View.VISIBLE);
        }
        if (!updateFlags.get(PRIVACY_POLICY_VERSION.hashCode())) {
            itemViews.get(PRIVACY_POLICY_VERSION.hashCode()).setVisibility(View.GONE);
        } else {
            itemViews.get(PRIVACY_POLICY_VERSION.hashCode()).setVisibility(View.VISIBLE);
        }
        if (!updateFlags.get(TERMS_SERVICE_VERSION.hashCode())) {
            itemViews.get(TERMS_SERVICE_VERSION.hashCode()).setVisibility(View.GONE);
        } else {
            itemViews.get(TERMS_SERVICE_VERSION.hashCode()).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 更新app
     */
    private View.OnClickListener upgradeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A null UpgradeInfo makes the click do nothing.
            if (upgradeInfo == null) {
                return;
            }
            String url = upgradeInfo.downloadUrl;
            String md5 = upgradeInfo.md5;
            // Both downloadUrl and md5 must be non-empty; otherwise the click starts nothing and
            // tracks nothing.
            if (url != null && url.length() > 0 && md5 != null && md5.length() > 0) {
                UpgradeHelper.getInstance().startUpgrade(getActivity(), url, md5, false);
                HashMap<String, String> attributes = new HashMap<>(2);
                if (UpgradeHelper.getInstance().isSpecialChannel()) {
                    attributes.put("upgrade_gp_channel", "1");
                } else {
                    attributes.put("upgrade_gp_channel", "0");
                }
                // The event is tracked only after an upgrade has been started.
                StatisticsFacade.trackEvent("click_menu_upgrade", attributes);
            }
        }
    };
}
