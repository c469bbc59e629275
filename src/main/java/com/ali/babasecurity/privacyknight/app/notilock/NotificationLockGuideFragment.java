/*
 * Shows a single-screen guide for the notification lock with one action button. Tapping the button
 * clears the noti_lock_show_guide pref, then takes one of two branches. If the service is not
 * connected, it opens the notification access settings, sets
 * NotificationLockActivity.skipNextLock, and 700 ms later starts Permission23GuideActivity from
 * MainActivity's instance. If it is connected, it opens NotificationLockActivity in guide mode. In
 * both branches the click is tracked and the host activity finishes.
 */
package com.ali.babasecurity.privacyknight.app.notilock;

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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.MainActivity;
import com.ali.babasecurity.privacyknight.app.activity.Permission23GuideActivity;
import com.ali.babasecurity.privacyknight.app.fragment.BaseFragment;
import com.ali.babasecurity.privacyknight.manager.lock.notification.NotificationMonitorService;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

public final class NotificationLockGuideFragment extends BaseFragment {

    /**
     * Created at field initialisation and bound to that thread's Looper. Its only use is the
     * delayed launch of the permission guide.
     */
    private Handler handler = new Handler();
    private ImageView iconView;
    private TextView titleView;
    private TextView actionButton;
    private RelativeLayout guideLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        iconView = (ImageView) view.findViewById(R.id.g4);
        titleView = (TextView) view.findViewById(R.id.ix);
        actionButton = (TextView) view.findViewById(R.id.iz);
        guideLayout = (RelativeLayout) view.findViewById(R.id.j1);

        // The icon is hidden and the guide layout forced visible each time the view is built,
        // whatever the layout's defaults are.
        iconView.setVisibility(View.GONE);
        titleView.setText(R.string.hw);
        actionButton.setText(R.string.n3);
        guideLayout.setVisibility(View.VISIBLE);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The flag is written and commitPending is called before any navigation and before
                // finish() below.
                PrefsUtils.putBoolean("pref.noti_lock_show_guide", false);
                PrefsUtils.commitPending();

                if (!NotificationMonitorService.isConnected()) {
                    NotificationMonitorService.openNotificationAccessSettings(getActivity());

                    // Set before leaving for the settings screen. It is a static field, so it
                    // outlives this fragment and its activity.
                    NotificationLockActivity.skipNextLock = true;

                    // Show the permission guide over the settings screen once it has opened
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // MainActivity's instance is used rather than getActivity(), because
                            // this fragment's activity is finished right after posting. If there
                            // is no instance, nothing is launched.
                            Context context = MainActivity.getInstance();
                            if (null != context) {
                                StatisticsFacade.trackEvent("show_notification_mask");
                                Intent intent = new Intent();
                                // NEW_TASK lets the start work from a context outside an activity
                                // stack. CLEAR_TOP removes activities above an existing instance
                                // of the guide.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.setClassName(context, Permission23GuideActivity.class.getName());
                                context.startActivity(intent);
                            }
                        }
                    }, 700);
                } else {
                    Intent intent = new Intent(getActivity(), NotificationLockActivity.class);
                    // Opens the lock screen in guide mode. CLEAR_TOP reuses an existing instance
                    // in the task and drops activities above it.
                    intent.putExtra("INITIAL_VALUE_GUIDE_MODE", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().startActivity(intent);
                }

                StatisticsFacade.trackEvent("click_notification_lock_protect");
                // Runs in both branches. The posted runnable is never removed from the handler, so
                // it still fires after the activity has finished.
                getActivity().finish();
            }
        });
    }

    @Override
    protected Menu inflateMenu(MenuInflater inflater, Menu menu) {
        return null;
    }

    @Override
    protected Drawable getIcon() {
        return getResources().getDrawable(R.drawable.j2);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.hv);
    }
}
