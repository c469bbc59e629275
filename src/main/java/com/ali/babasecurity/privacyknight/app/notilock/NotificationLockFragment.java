/*
 * A screen for turning notification locking on or off and showing a list of installed packages.
 * PackageContainer pushes the list and later add, remove and change events through the
 * PackageListener callbacks. The switch's checked state mirrors the inverse of
 * NotificationMonitorService's lockOff flag, and each change is written back through setLockOff. A
 * list that arrives before onViewCreated has built the adapter is kept in pendingPackages and
 * handed over once the adapter exists. A progress bar covers the wait for the first list after the
 * fragment is created.
 */
package com.ali.babasecurity.privacyknight.app.notilock;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.FeatureGuideActivity;
import com.ali.babasecurity.privacyknight.app.fragment.BaseFragment;
import com.ali.babasecurity.privacyknight.app.view.SwitchButton;
import com.ali.babasecurity.privacyknight.manager.lock.notification.NotificationMonitorService;
import com.ali.babasecurity.privacyknight.packages.PackageContainer;
import com.ali.babasecurity.privacyknight.packages.PackageEntry;
import com.ali.babasecurity.privacyknight.packages.PackageListener;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The PackageListener callbacks feed the adapter. onListLoaded replaces the whole list, and the
 * item callbacks apply single changes on the UI thread.
 */
public final class NotificationLockFragment extends BaseFragment
        implements PackageListener {

    private AppListAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Set in onCreate and cleared the first time the view is built. The progress bar therefore
     * appears only on the first view after creation, not when the view is rebuilt for the same
     * instance.
     */
    private boolean firstLaunch;
    /**
     * Starts true and is cleared by the first updateListVisibility call. That call comes from
     * onViewCreated, so the list's starting state is applied without animation.
     */
    private boolean firstToggle = true;
    private Animation showAnimation;
    private Animation hideAnimation;

    private ProgressBar progressBar;
    private Handler handler;
    /**
     * Non-null only between an onListLoaded that found no adapter and the next onViewCreated,
     * which applies it and sets it back to null.
     */
    private List<PackageEntry> pendingPackages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-argument Handler binds to the Looper of the thread running onCreate, which is the
        // main thread for a fragment.
        handler = new Handler();
        // Registered in onCreate and removed in onDestroy, so package callbacks can arrive before
        // onViewCreated has run or after the view is gone.
        PackageContainer.getInstance().addPackageListener(this, handler);
        firstLaunch = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PackageContainer.getInstance().removePackageListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.d6, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.ab);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override public void onAnimationStart(Animation animation) { }

            @Override public void onAnimationEnd(Animation animation) {
                recyclerView.setVisibility(View.VISIBLE);
            }

            @Override public void onAnimationRepeat(Animation animation) { }
        });

        hideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.ac);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override public void onAnimationStart(Animation animation) { }

            @Override public void onAnimationEnd(Animation animation) {
                recyclerView.setVisibility(View.GONE);
            }

            @Override public void onAnimationRepeat(Animation animation) { }
        });

        // The service may be null. Every use below checks for this, and with no service the switch
        // starts unchecked and the list hidden.
        final NotificationMonitorService service = NotificationMonitorService.getInstance();

        // The pref.show_noti_dot flag is set to false each time this view is built.
        PrefsUtils.putBoolean("pref.show_noti_dot", false).apply();

        View lockSwitch = view.findViewById(R.id.py);
        final SwitchButton switchButton = (SwitchButton) view.findViewById(R.id.pz);
        // A tap anywhere on the row flips the switch to the opposite of its current checked field.
        lockSwitch.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                switchButton.setCheckedAndNotify(!switchButton.checked);
            }
        });
        // Checked maps to lockOff false. For example, isChecked true shows the list, tracks "true"
        // and calls setLockOff(false).
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(boolean isChecked) {
                updateListVisibility(isChecked);

                Map<String, String> params = new HashMap<String, String>();
                params.put("notification_toggle", String.valueOf(isChecked));
                StatisticsFacade.trackEvent("click_notification_lock_switch", params);

                if (null != service)
                    service.setLockOff(!isChecked);
            }
        });
        // Checked only when a service exists and its lockOff is false.
        switchButton.setChecked(service != null && !service.lockOff);

        recyclerView = (RecyclerView) view.findViewById(R.id.q1);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Uses the same condition as the switch so the list starts in a matching state. While
        // firstToggle is true, this sets visibility directly with no animation.
        updateListVisibility(null != service && !service.lockOff);

        progressBar = (ProgressBar) view.findViewById(R.id.fs);
        // The spinner stays up until onListLoaded hides it, or until a pending list is applied
        // just below.
        if (firstLaunch) {
            progressBar.setVisibility(View.VISIBLE);
            firstLaunch = false;
        }

        // A new adapter is built each time the view is created. Callbacks that arrive before this
        // point find adapter null.
        adapter = new AppListAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        // onListLoaded ran before the view existed, so its list is applied now and the spinner
        // hidden.
        if (null != pendingPackages) {
            progressBar.setVisibility(View.GONE);
            adapter.setPackages(pendingPackages);
            pendingPackages = null;
        }
    }

    // The first call sets the list visibility directly, later calls animate it.
    private void updateListVisibility(boolean visible) {
        // Hiding also sets the view with id q0 to GONE. Showing the list does not make it visible
        // again.
        if (!visible) {
            getView().findViewById(R.id.q0).setVisibility(View.GONE);
        }
        if (firstToggle) {
            recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
            firstToggle = false;
        } else {
            // A GONE view does not animate, so the list is made visible before the show animation.
            // When hiding, the hide end listener sets GONE once the animation finishes.
            if (visible)
                recyclerView.setVisibility(View.VISIBLE);
            recyclerView.startAnimation(visible ? showAnimation : hideAnimation);
        }
    }

    /**
     * The single menu item opens FeatureGuideActivity with the extra feature set to 2, and
     * returning true consumes the click.
     */
    @Override
    protected Menu inflateMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.g, menu);
        menu.findItem(R.id.vx).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(getActivity(), FeatureGuideActivity.class);
                intent.putExtra("feature", 2);
                getActivity().startActivity(intent);
                return true;
            }
        });
        return menu;
    }

    @Override
    protected Drawable getIcon() {
        return getResources().getDrawable(R.drawable.j2);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.hv);
    }

    // PackageListener

    @Override
    public void onListLoaded(List<PackageEntry> packages) {
        // Before onViewCreated, progressBar and adapter are both null. The list is then kept in
        // pendingPackages, and a null list becomes an empty one, so setPackages never receives
        // null.
        if (null != progressBar)
            progressBar.setVisibility(View.GONE);
        try {
            if (null == packages)
                packages = new ArrayList<PackageEntry>();
            if (null == adapter)
                pendingPackages = packages;
            else
                adapter.setPackages(packages);
        } catch (Exception e) {
            // Exceptions from the adapter are logged as warnings and do not propagate to
            // PackageContainer.
            LogUtil.warn("NotificationLockFragment", e.toString());
        }
    }

    @Override
    public void onItemAdded(final PackageEntry entry, final int position) {

        try {
            // The adapter is changed only on the UI thread. getActivity() returns null once the
            // fragment is detached, and the resulting NullPointerException is caught and logged
            // here.
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    // An added package is inserted into the list.
                    adapter.insertPackage(entry, position);
                }
            });
        } catch (Exception e) {
            LogUtil.error("NotificationLockFragment", e.getMessage());
        }
    }

    @Override
    public void onItemRemoved(final PackageEntry entry, int position) {

        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    // The entry alone identifies what to remove, so the position argument is not
                    // used.
                    adapter.removePackage(entry);
                }
            });
        } catch (Exception e) {
            LogUtil.error("NotificationLockFragment", e.getMessage());
        }
    }

    @Override
    public void onItemChanged(final PackageEntry entry, int position) {

        try {
            // Checked on the calling thread before posting. While the RecyclerView is computing a
            // layout, or before it exists, the change is dropped rather than queued.
            if (null != recyclerView && !recyclerView.isComputingLayout()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // A changed entry is updated in place (its label may have changed).
                        adapter.updatePackage(entry);
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.error("NotificationLockFragment", e.getMessage());
        }
    }
}
