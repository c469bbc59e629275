/*
 * Shows the intruder photo grid and handles enabling the feature, selecting photos and deleting
 * them. Loads and deletes run as tasks posted to the shared IntruderDataContainer handler. Their
 * results come back through LoadResultCallback or DeleteResultCallback and are applied on the UI
 * thread by LoadResultRunnable or ClearAndReloadRunnable. Those set noPhotos, fill intruderPhotos
 * and switch between the content, empty and disabled views. The flags intruderDetectionEnabled,
 * noPhotos, selectionMode and selectAllPending decide which menu items, title and navigation icon
 * inflateMenu shows. Each change to them is followed by refreshOptionsMenu, which asks the
 * activity to rebuild its options menu.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.ActionBarActivity;
import com.ali.babasecurity.privacyknight.app.activity.IntruderDetectionSettingsActivity;
import com.ali.babasecurity.privacyknight.app.activity.MainActivity;
import com.ali.babasecurity.privacyknight.app.adapter.IntruderPhotoAdapter;
import com.ali.babasecurity.privacyknight.app.view.MessageDialog;
import com.ali.babasecurity.privacyknight.intruder.IntruderDataContainer;
import com.ali.babasecurity.privacyknight.intruder.UpdateRecordsTask;
import com.ali.babasecurity.privacyknight.intruder.LoadAllTask;
import com.ali.babasecurity.privacyknight.intruder.camera.CameraManager;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.ali.babasecurity.util.StorageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class IntruderDetectionFragment extends BaseFragment {
    /**
     * True while photos can be picked for deletion. The select, select-all and cancel-selection
     * items and the adapter's selection start set it. isTitleHidden clears it, and so does
     * inflateMenu when there are no photos.
     */
    private boolean selectionMode = false;
    private MessageDialog deleteDialog;
    private IntruderPhotoAdapter.SelectionListener selectionListener;
    private TextView titleView;
    private MenuItem settingsMenuItem;
    private MenuItem selectMenuItem;
    private MenuItem selectAllMenuItem;
    private MenuItem cancelSelectionMenuItem;
    private MenuItem deleteMenuItem;
    private View enableButton;
    /**
     * True means the select-all item is offered; after select all it turns false, and
     * cancel-selection is shown in its place.
     */
    private boolean selectAllPending = true;
    private boolean intruderDetectionEnabled;
    private RecyclerView recyclerView;
    /**
     * Package-visible so that DeleteConfirmListener and LoadResultRunnable can read the selection
     * and push new items.
     */
    IntruderPhotoAdapter adapter;
    /**
     * Cleared and refilled by LoadResultRunnable; onResume hands this cached list back to the
     * adapter when no reload is needed.
     */
    List<IntruderPhotoAdapter.IntruderPhoto> intruderPhotos;
    /**
     * Starts true and turns false only when a load returns at least one photo.
     */
    boolean noPhotos = true;
    View contentView;
    View emptyView;
    View disabledView;
    String TAG = "IntruderDetectionFragment";
    /**
     * Shown while a load or delete is running and dismissed by LoadResultRunnable once the load
     * result is applied.
     */
    ProgressDialog progressDialog;
    /**
     * A single reusable parameter map for page events; LoadResultRunnable clears it before putting
     * the new page category.
     */
    Map<String, String> pageCategoryParams = new HashMap(1);

    // 设置空界面的图标和文字
    private static void styleEmptyView(View view) {
        TextView textView = (TextView)view.findViewById(R.id.h7);
        Drawable icon = view.getResources().getDrawable(R.drawable.kj);
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        textView.setCompoundDrawables(null, icon, null, null);
        textView.setText(R.string.hs);
    }

    /**
     * 加载摄像头照片
     *
     *
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing preference counts as enabled.
        intruderDetectionEnabled = PrefsUtils.getBoolean("pref.intruder_detection", true);
        // Photos are loaded only when detection is enabled and external storage is mounted.
        // Otherwise intruderPhotos and progressDialog stay null until loadIntruderPhotos makes
        // them, and only the empty-page event is sent.
        if(intruderDetectionEnabled && StorageUtils.isExternalStorageMounted()) {
            intruderPhotos = new ArrayList(1);
            progressDialog = new ProgressDialog(this.getActivity());
            progressDialog.setMessage(getString(R.string.jf));
            loadIntruderPhotos();
            // 将照片标记为已展示
            ContentValues values = new ContentValues(1);
            values.put("has_exposure", Integer.valueOf(1));
            IntruderDataContainer container = IntruderDataContainer.getInstance();
            ActionBarActivity activity = this.getActionBarActivity();
            // Runs when the exposure update completes. It sets index to 1 on every entry in the
            // container's shared list, and holds that list's lock while it iterates.
            IntruderDataContainer.ResultCallback callback = new IntruderDataContainer.ResultCallback() {
                @Override
                public final void onResult(Object result) {
                    IntruderDataContainer dataContainer = IntruderDataContainer.getInstance();
                    synchronized(dataContainer.intruderEntries) {
                        Iterator iterator = dataContainer.intruderEntries.iterator();
                        while(iterator.hasNext()) {
                            IntruderPhotoAdapter.IntruderPhoto photo = (IntruderPhotoAdapter.IntruderPhoto)iterator.next();
                            photo.index = 1;
                        }

                    }
                }
            };
            container.handler.post(new UpdateRecordsTask(container, activity, values, callback));
            // 入侵相片显示
            StatisticsFacade.trackEvent("intruder_display");
        } else {
            this.pageCategoryParams.put("page_category", "EmptyPage");
            StatisticsFacade.trackEvent("enter_intruder_selfie_page", this.pageCategoryParams);
        }

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here, because the fragment manager adds the returned view
        // itself.
        return inflater.inflate(R.layout.cb, container, false);
    }

    // 启用入侵相片功能的按钮
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title view belongs to the activity and is kept only when it is a TextView.
        View titleCandidate = this.getActionBarActivity().findViewById(R.id.d1);
        if(titleCandidate instanceof TextView) {
            this.titleView = (TextView)titleCandidate;
            this.titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        this.setCurrentFragment(this);
        this.enableButton = view.findViewById(R.id.nt);
        // Has three outcomes: a toast when there is no front camera, a toast when storage is not
        // mounted, or enabling the feature and closing the activity.
        this.enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // 如果没有前置摄像头
                if(!CameraManager.getInstance().hasFrontCamera()) {
                    Toasts.showShortRes(IntruderDetectionFragment.this.getActionBarActivity(), R.string.g5);
                } else if(StorageUtils.isExternalStorageMounted()) {
                    // 如果android外存空间正常挂载
                    PrefsUtils.putBoolean("pref.intruder_detection", true).apply();
                    Toasts.showShortRes(IntruderDetectionFragment.this.getActionBarActivity(), R.string.g7);
                    IntruderDetectionFragment.this.intruderDetectionEnabled = true;
                    HashMap params;
                    // 如果没有错误次数设置记录，写入默认值并上报
                    if(!PrefsUtils.contains("pref.error_times")) {
                        PrefsUtils.putInt("pref.error_times", 3).apply();
                        params = new HashMap();
                        params.put("error_times", "3");
                        StatisticsFacade.trackEvent("intruder_detection_settings", params);
                    }
                    // 如果没有最大照片数设置记录，写入默认值并上报
                    if(!PrefsUtils.contains("pref.photo_counts")) {
                        PrefsUtils.putInt("pref.photo_counts", 30).apply();
                        params = new HashMap();
                        params.put("photo_counts", "30");
                        StatisticsFacade.trackEvent("intruder_detection_settings", params);
                    }

                    StatisticsFacade.trackEvent("enable_intruder_detection");
                    // Closes the hosting activity after enabling, so this fragment's current flags
                    // and views are not updated further.
                    IntruderDetectionFragment.this.getActionBarActivity().finish();
                } else {
                    Toasts.showShortRes(IntruderDetectionFragment.this.getActionBarActivity(), R.string.g6);
                }
            }
        });
        this.disabledView = view.findViewById(R.id.nr);
        // 如果没有找到入侵照片记录
        // 显示R.id.dh,隐藏正常能使用入侵照片
        this.emptyView = view.findViewById(R.id.dh);
        styleEmptyView(this.emptyView);
        // 入侵照片列表
        this.recyclerView = (RecyclerView)view.findViewById(R.id.di);
        this.contentView = view.findViewById(R.id.g5);
        this.adapter = new IntruderPhotoAdapter(this.getActionBarActivity(), view, false);
        this.recyclerView.setAdapter(this.adapter);
        // Shows the photos as a grid three columns wide.
        this.recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), 3));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        // When the adapter starts a selection itself, selection mode turns on. Each change in
        // selection rebuilds the menu, so the title count and the delete icon follow the number
        // selected.
        this.selectionListener = new IntruderPhotoAdapter.SelectionListener() {
            @Override
            public final void onSelectionStarted() {
                IntruderDetectionFragment.this.selectionMode = true;
                IntruderDetectionFragment.this.refreshOptionsMenu();
            }

            @Override
            public final void onSelectionChanged() {
                IntruderDetectionFragment.this.refreshOptionsMenu();
            }
        };
        this.adapter.selectionListener = this.selectionListener;
    }

    // 创建菜单并按当前状态设置各按钮可见性
    @Override
    protected final Menu inflateMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.d, menu);
        // 入侵模块设置
        this.settingsMenuItem = menu.findItem(R.id.vm);
        this.settingsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(IntruderDetectionFragment.this.getActivity(), IntruderDetectionSettingsActivity.class);
                IntruderDetectionFragment.this.getActivity().startActivity(intent);
                StatisticsFacade.trackEvent("click_intruder_settings_button");
                return true;
            }
        });
        // 进入选中模式
        this.selectMenuItem = menu.findItem(R.id.vo);
        this.selectMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            @TargetApi(11)
            public final boolean onMenuItemClick(MenuItem item) {
                // Switches the adapter into selection mode and shows select-all before the menu is
                // rebuilt.
                IntruderDetectionFragment.this.selectionMode = true;
                IntruderDetectionFragment.this.adapter.setSelectionMode(IntruderDetectionFragment.this.selectionMode);
                IntruderDetectionFragment.this.selectAllMenuItem.setVisible(true);
                IntruderDetectionFragment.this.refreshOptionsMenu();
                return true;
            }
        });
        // 全选
        this.selectAllMenuItem = menu.findItem(R.id.vp);
        this.selectAllMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            @TargetApi(11)
            public final boolean onMenuItemClick(MenuItem item) {
                IntruderDetectionFragment.this.selectionMode = true;
                // Flipping this makes the rebuilt menu show cancel-selection instead of
                // select-all.
                IntruderDetectionFragment.this.selectAllPending = false;
                IntruderDetectionFragment.this.adapter.selectAll(true);
                IntruderDetectionFragment.this.refreshOptionsMenu();
                return true;
            }
        });
        // 取消全选
        this.cancelSelectionMenuItem = menu.findItem(R.id.vq);
        this.cancelSelectionMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            @TargetApi(11)
            public final boolean onMenuItemClick(MenuItem item) {
                IntruderDetectionFragment.this.selectionMode = true;
                IntruderDetectionFragment.this.selectAllPending = true;
                IntruderDetectionFragment.this.adapter.selectAll(false);
                IntruderDetectionFragment.this.refreshOptionsMenu();
                return true;
            }
        });
        // 选中删除
        this.deleteMenuItem = menu.findItem(R.id.vn);
        this.deleteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            @TargetApi(11)
            public final boolean onMenuItemClick(MenuItem item) {
                // Nothing happens with zero selected. A dialog that is already showing is reused
                // rather than opening a second one.
                if(IntruderDetectionFragment.this.adapter.getSelectedCount() > 0) {
                    if(IntruderDetectionFragment.this.deleteDialog == null || !IntruderDetectionFragment.this.deleteDialog.isShowing()) {
                        MessageDialog.AlertDialogBuilder builder = new MessageDialog.AlertDialogBuilder(IntruderDetectionFragment.this.getActionBarActivity());
                        // The confirm text is built from the count: with 3 photos selected, the
                        // format string is filled with 3.
                        builder.message = String.format(IntruderDetectionFragment.this.getActionBarActivity().getString(R.string.bw), IntruderDetectionFragment.this.adapter.getSelectedCount());
                        builder.cancelable = true;
                        builder.setPositiveButton(R.string.bk, new DeleteConfirmListener(IntruderDetectionFragment.this));
                        builder.setNegativeButton(new CancelListener(IntruderDetectionFragment.this));
                        builder.setDefaultTitle();
                        builder.setDefaultIcon();
                        IntruderDetectionFragment.this.deleteDialog = builder.create();
                        IntruderDetectionFragment.this.deleteDialog.show();
                    }

                    // Keeps the adapter in the fragment's current mode, still selecting, while the
                    // dialog decides.
                    IntruderDetectionFragment.this.adapter.setSelectionMode(IntruderDetectionFragment.this.selectionMode);
                    IntruderDetectionFragment.this.refreshOptionsMenu();
                }

                return true;
            }
        });
        // 如果禁用了入侵模块，所有按钮不显示
        if(!this.intruderDetectionEnabled) {
            this.titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            this.deleteMenuItem.setVisible(false);
            this.selectAllMenuItem.setVisible(false);
            this.selectMenuItem.setVisible(false);
            this.cancelSelectionMenuItem.setVisible(false);
            this.settingsMenuItem.setVisible(false);
        } else if(this.noPhotos) {
            // 如果启用了入侵模块，且没有照片
            this.titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            this.selectionMode = false;
            this.deleteMenuItem.setVisible(false);
            this.selectAllMenuItem.setVisible(false);
            this.selectMenuItem.setVisible(false);
            this.cancelSelectionMenuItem.setVisible(false);
            this.settingsMenuItem.setVisible(true);
        } else if(this.selectionMode) {
            // 有照片，正在选中
            this.titleView.setGravity(Gravity.CENTER);
            // Only one of select-all and cancel-selection is visible, chosen by selectAllPending.
            if(this.selectAllPending) {
                this.selectAllMenuItem.setVisible(true);
                this.cancelSelectionMenuItem.setVisible(false);
            } else {
                this.selectAllMenuItem.setVisible(false);
                this.cancelSelectionMenuItem.setVisible(true);
            }

            this.deleteMenuItem.setVisible(true);
            // The delete icon changes with the count, one drawable when something is selected and
            // another at zero.
            if(this.adapter.getSelectedCount() > 0) {
                this.deleteMenuItem.setIcon(R.drawable.hw);
            } else {
                this.deleteMenuItem.setIcon(R.drawable.hx);
            }
            this.selectMenuItem.setVisible(false);
            this.settingsMenuItem.setVisible(false);
        } else {
            // 有照片，未触发选中模式
            this.titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            this.selectAllMenuItem.setVisible(false);
            this.deleteMenuItem.setVisible(false);
            this.selectMenuItem.setVisible(true);
            this.settingsMenuItem.setVisible(true);
            this.cancelSelectionMenuItem.setVisible(false);
        }
        // Title and navigation icon are worked out again on every rebuild, from getTitle and
        // getIcon.
        this.getActionBarActivity().setTitleText(this.getTitle());
        this.getActionBarActivity().setNavigationIcon(this.getIcon());
        return menu;
    }

    // 加载摄像头图片
    final void loadIntruderPhotos() {
        if (this.progressDialog == null) {
            this.intruderPhotos = new ArrayList(1);
            this.progressDialog = new ProgressDialog(this.getActivity());
            this.progressDialog.setMessage(getString(R.string.jf));
        }
        // Guards against showing the dialog again when a load or delete already showed it.
        if (!this.progressDialog.isShowing()) {
            this.progressDialog.show();
        }
        if(this.getActivity() == null) {
            LogUtil.debug(TAG, "getActivity is null");
            return;
        }

        IntruderDataContainer container = IntruderDataContainer.getInstance();
        LoadResultCallback callback = new LoadResultCallback(this);
        container.handler.post(new LoadAllTask(container, callback));
    }

    /**
     * 刷新actionbar上的按钮
     */
    final void refreshOptionsMenu() {
        // invalidateOptionsMenu exists from API level 11. Any exception from the call, such as the
        // one thrown when getActivity returns null after detaching, is logged rather than thrown.
        if(Build.VERSION.SDK_INT >= 11) {
            try {
                FragmentActivity activity = this.getActivity();
                activity.invalidateOptionsMenu();
            } catch (Exception e) {
                LogUtil.warn(TAG, e.toString());
            }
        }
    }

    // 在ActionBarActivity上显示左上角的按钮
    @Override
    protected final Drawable getIcon() {
        // The selection icon is used only when there are photos and selection mode is on; every
        // other state uses the default icon.
        return !noPhotos && selectionMode?getActivity().getResources().getDrawable(R.drawable.fl):getActivity().getResources().getDrawable(R.drawable.j2);
    }

    @Override
    protected final String getTitle() {
        // In selection mode with photos, 2 selected items fill the count string with 2, and 0
        // selected gives a null title. Outside selection mode the fixed title string is used.
        return (!noPhotos && selectionMode) ? ((adapter.getSelectedCount() > 0) ? String.format(getString(R.string.kr), adapter.getSelectedCount()) : null) : getString(R.string.fw);
    }

    /**
     * 刷新启用状态与照片列表
     */
    @Override
    public final void onResume() {
        super.onResume();
        // Reads the preference again on each resume, so a change made on another screen takes
        // effect here.
        intruderDetectionEnabled = PrefsUtils.getBoolean("pref.intruder_detection", true);
        if(this.intruderDetectionEnabled) {
            this.disabledView.setVisibility(View.GONE);
            this.contentView.setVisibility(View.VISIBLE);
            // A new load happens only when the container has unexposed entries and storage is
            // mounted. Otherwise the cached list is handed to the adapter again.
            if(IntruderDataContainer.getInstance().hasUnexposed() && StorageUtils.isExternalStorageMounted()) {
                LogUtil.debug(TAG, "has new intruder photo!");
                loadIntruderPhotos();
            } else if(adapter != null && intruderPhotos != null) {
                adapter.setItems(intruderPhotos);
                // An empty cached list sets noPhotos to true, but this path never sets it back to
                // false.
                if(intruderPhotos.size() == 0) {
                    noPhotos = true;
                }
            }
        } else {
            // With the feature disabled, only the disabled page is visible.
            this.disabledView.setVisibility(View.VISIBLE);
            this.contentView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.GONE);
        }

        this.refreshOptionsMenu();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Open dialogs are dismissed with the view, so they do not outlive its window.
        this.selectionListener = null;
        if(this.deleteDialog != null && this.deleteDialog.isShowing()) {
            this.deleteDialog.dismiss();
        }
        if(this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /**
     * 处于选中模式时先退出选中模式，否则交给父类处理
     * @return 返回true或false
     */
    @Override
    public final boolean isTitleHidden() {
        // The first call leaves selection mode and returns true, so the caller treats the event as
        // handled. Later calls fall through to the parent's handling.
        if(this.selectionMode) {
            this.selectionMode = false;
            this.adapter.setSelectionMode(this.selectionMode);
            this.refreshOptionsMenu();
            return true;
        } else {
            //入侵照片显示
            MainActivity mainActivity;
            // 0 is View.VISIBLE. The rate dialog is offered only when neither the empty page nor
            // the disabled page is showing, that is, when photos are listed.
            if(this.emptyView.getVisibility() != 0 && this.disabledView.getVisibility() != 0 && (mainActivity = MainActivity.getInstance()) != null) {
                mainActivity.showRateDialog(1);
            }

            return super.isTitleHidden();
        }
    }
}
