/*
 * Asks the user whether to lock a package that was just installed, whose name comes from the
 * hosting activity's intent extra extra.package_name. If the name, its label or its icon cannot be
 * obtained, a toast is shown and the activity finishes. Otherwise the title highlights the label,
 * and both buttons act according to the locked flag. While unlocked, cancel closes the screen, and
 * open either locks the package at once when a passcode exists or starts passcode creation for a
 * result. Once that returns successfully, the screen switches to a locked state in which open
 * launches the package and cancel only logs.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.codecreater.LockCreateActivity;
import com.ali.babasecurity.privacyknight.packages.PackageContainer;
import com.ali.babasecurity.privacyknight.util.PasscodeState;
import com.ali.babasecurity.privacyknight.util.StringUtils;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.ali.babasecurity.util.IntentChecker;

import java.util.HashMap;

public final class NewInstallRecommendFragment extends Fragment {

    private String packageName;

    private TextView titleView;
    private TextView cancelButton;
    private TextView openButton;
    /**
     * Holds the label in first and the icon in second, as returned by PackageContainer. Both are
     * checked for null before use.
     */
    private Pair<String, Drawable> packageInfo;

    /**
     * Becomes true only after passcode creation returns success, and it changes what both buttons
     * do.
     */
    private boolean locked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dq, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Intent intent = getActivity().getIntent();
        try {
            // Any exception leaves packageName null, which the empty check below then rejects.
            packageName = intent.getStringExtra("extra.package_name");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // isEmpty covers both a null and an empty string.
        if (TextUtils.isEmpty(packageName)) {
            LogUtil.debug("NewInstallRecommendFragment", "packageName is empty");
            Toasts.showLongRes(getContext(), R.string.hr);
            getActivity().finish();
            return;
        }

        packageInfo = PackageContainer.getInstance().getLabelAndIcon(packageName);
        if (packageInfo == null) {
            LogUtil.debug("NewInstallRecommendFragment", "packageInfo is null");
            Toasts.showLongRes(getContext(), R.string.hr);
            getActivity().finish();
            return;
        }

        if (packageInfo.first == null || packageInfo.second == null) {
            LogUtil.debug("NewInstallRecommendFragment", "label or icon is null");
            Toasts.showLongRes(getContext(), R.string.hr);
            getActivity().finish();
            return;
        }

        final ImageView iconView = (ImageView) view.findViewById(R.id.t_);
        titleView = (TextView) view.findViewById(R.id.t9);

        // The label is inserted into the title template, and then the first place it occurs is
        // colored. Example: a title Lock Maps? with label Maps gives indexOf 5 and a span from 5
        // to 9. If the label is not found, indexOf returns -1 and setSpan throws. The catch then
        // shows title uncolored, as it stands at that point.
        String title = getString(R.string.jt);
        try {
            title = StringUtils.formatSafely(title, packageInfo.first);
            final SpannableString spannable = new SpannableString(title);
            final int color = getResources().getColor(R.color.ai);
            final int indexOfLabel = title.indexOf(packageInfo.first);
            spannable.setSpan(new ForegroundColorSpan(color), indexOfLabel, indexOfLabel + packageInfo.first.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleView.setText(spannable);
        } catch (Exception e) {
            e.printStackTrace();
            titleView.setText(title);
        }

        cancelButton = (TextView) view.findViewById(R.id.dv);
        openButton = (TextView) view.findViewById(R.id.ta);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the locked state this button only records the click, and the screen stays
                // open.
                if (locked) {
                    StatisticsFacade.trackEvent("click_locked_dialog_got_it");
                    //如果已经锁定，不做处理
                } else {
                    final HashMap<String, String> map = new HashMap<>(1);
                    map.put("package_name", packageName);
                    StatisticsFacade.trackEvent("click_cancel_new_added_app_dialog", map);
                    getActivity().finish();
                }
            }
        });

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locked) {
                    //如果已锁定，进入该应用
                    IntentChecker.launchApp(getActivity(), packageName);
                    final HashMap<String, String> map = new HashMap<>();
                    map.put("package_name", packageName);
                    StatisticsFacade.trackEvent("enter_locked_app", map);
                    getActivity().finish();
                } else {
                    // With a passcode already set, the package is locked right away. Otherwise a
                    // passcode must be created first, and request code 256 is what
                    // onActivityResult looks for.
                    if (PasscodeState.isPasscodeSet()) {
                        lockApp();
                        getActivity().finish();
                    } else {
                        final Intent i = new Intent();
                        i.setClass(getContext(), LockCreateActivity.class);
                        // 新添加应用，锁定
                        getActivity().startActivityForResult(i, 256);
                    }
                }
            }
        });
        iconView.setImageDrawable(packageInfo.second);
    }

    /**
     * Locks the package and then calls updatePackage for this name and reloadPackages on the
     * container. It finally records the lock event with the package name.
     */
    private void lockApp() {
        //锁定
        AppLockManager.getInstance().lockPackage(packageName);
        PackageContainer.getInstance().updatePackage(packageName);
        PackageContainer.getInstance().reloadPackages();

        final HashMap<String, String> map = new HashMap<>(1);
        map.put("package_name", packageName);
        StatisticsFacade.trackEvent("click_dialog_lock_app", map);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 256 with result code 1 counts as a completed passcode setup. Any other
        // result, such as backing out of the creation screen, closes this screen.
        if (requestCode == 256 && resultCode == 1) {
            //设置锁定完成
            locked = true;
            // The locked-state title is built with getString format arguments, and its label is
            // colored the same way as in onViewCreated.
            final String title = getString(R.string.js, packageInfo.first);
            final SpannableString spannable = new SpannableString(title);
            final int color = getResources().getColor(R.color.ai);
            final int indexOfLabel = title.indexOf(packageInfo.first);
            spannable.setSpan(new ForegroundColorSpan(color), indexOfLabel, indexOfLabel + packageInfo.first.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleView.setText(spannable);
            lockApp();
            // Relabels both buttons for the locked state, in which open launches the package and
            // cancel only logs.
            openButton.setText(R.string.jp);
            cancelButton.setText(R.string.jq);
        } else {
            getActivity().finish();
        }
    }
}
