/*
 * Shows a vault of hidden photos or videos as a grid, chosen by the "mediaType" intent extra (3
 * for photos, 4 for videos). It acts as the SafeboxView for a MediaPresenter. onResume checks
 * storage permission and asks the presenter to load, and the presenter's callbacks fill the
 * adapter and the flat mediaItems list. Selection state lives in the adapter. Select-all, the
 * bottom panel, the title and edit mode all read adapter.selectedItems and compare it with
 * mediaItems. Share, delete and restore act on the current selection through the presenter, after
 * a limit check or a confirmation dialog.
 */
package com.ali.babasecurity.privacyknight.app.safebox.activity;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.animation.FlipAnimation;
import com.ali.babasecurity.privacyknight.app.activity.BaseActivity;
import com.ali.babasecurity.privacyknight.app.safebox.adapter.SafeBoxAdapter;
import com.ali.babasecurity.privacyknight.app.safebox.item.VaultItem;
import com.ali.babasecurity.privacyknight.app.safebox.presenter.MediaPresenter;
import com.ali.babasecurity.privacyknight.app.safebox.presenter.MediaPresenterImpl;
import com.ali.babasecurity.privacyknight.app.safebox.view.SafeboxView;
import com.ali.babasecurity.privacyknight.app.view.MessageDialog;
import com.ali.babasecurity.privacyknight.manager.media.MediaCollection.MediaItem;
import com.ali.babasecurity.privacyknight.util.PermissionUtils;
import com.ali.babasecurity.privacyknight.util.ShareUtils;
import com.ali.babasecurity.privacyknight.util.StringUtils;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.ali.babasecurity.privacyknight.widget.GridSpacingItemDecoration;
import com.ali.babasecurity.privacyknight.widget.RecyclerViewEmptySupport;
import com.getbase.floatingactionbutton.AddFloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SafeBoxDisplayActivity extends BaseActivity implements SafeBoxAdapter.OnSafeBoxActionListener,
        SafeboxView {

    @BindView(R.id.eb)
    RecyclerViewEmptySupport mPhotoRecyclerView;
    @BindView(R.id.e8)
    Toolbar toolbar;
    @BindView(R.id.ee)
    ViewGroup permissionHintLayout;
    @BindView(R.id.cv)
    CheckBox selectAllCheckBox;
    @BindView(R.id.cu)
    TextView selectAll;
    @BindView(R.id.ct)
    TextView selectButton;
    @BindView(R.id.ed)
    ViewGroup safeBoxBottomPanel;
    @BindView(R.id.ec)
    AddFloatingActionButton addButton;
    @BindView(R.id.ea)
    View emptyView;
    SafeBoxAdapter adapter;
    private MessageDialog confirmDialog;
    private MediaPresenter presenter;
    private AlertDialog loadingDialog;
    private ImageView loadingImage;
    private TextView loadingText;
    /**
     * Flat list of every item from the last showGroups call. It is the total for select-all and
     * the title, and the source list handed to the image browser.
     */
    private List<MediaItem> mediaItems = new ArrayList<>();
    /**
     * The initial 3 is replaced in onCreate, and ends as -1 when neither extra form can be read.
     */
    private int mediaType = 3;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ag);
        ButterKnife.bind(this);

        // The type may come as an int or a string extra. getIntExtra gives -1 when there is no int
        // form, so the string form is parsed next. A missing string makes parseInt throw
        // NumberFormatException, which is caught and leaves -1.
        mediaType = getIntent().getIntExtra("mediaType", -1);
        if (mediaType == -1) {
            try {
                String mediaTypeStr = getIntent().getStringExtra("mediaType");
                mediaType = Integer.parseInt(mediaTypeStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(final int position) {
                // View types 1 and 3 take one of the three columns, so three sit per row. Type 2
                // and any other type take all three, giving a full-width row. The adapter field is
                // read lazily and is assigned below, before the view lays out.
                switch (adapter.getItemViewType(position)) {
                case 1:
                case 3:
                    return 1; // 占1份
                case 2:
                default:
                    return 3; // 占3份
                }
            }
        });

        mPhotoRecyclerView.addItemDecoration(new GridSpacingItemDecoration(this));

        mPhotoRecyclerView.setLayoutManager(layoutManager);
        adapter = new SafeBoxAdapter(this);
        adapter.footerLayoutId = R.layout.bl;
        mPhotoRecyclerView.setAdapter(adapter);
        mPhotoRecyclerView.setEmptyView(emptyView);
        // Registers this activity so item clicks and selection changes from the adapter come back
        // here.
        adapter.listener = this;
        presenter = new MediaPresenterImpl(this, mediaType);

        setSupportActionBar(toolbar);
        // Must follow setSupportActionBar, because updateTitle does nothing while
        // getSupportActionBar is null.
        updateTitle();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // In edit mode the back arrow only leaves edit mode, and a second press finishes
                // the activity.
                if (adapter.selectionMode) {
                    setEditMode(false);
                } else {
                    finish();
                }
            }
        });

        TextView tv_title = (TextView) findViewById(R.id.h7);
        TextView tv_desc = (TextView) findViewById(R.id.h8);
        // Sets the empty-view texts for types 3 and 4. Any other type keeps the layout's defaults.
        switch (mediaType) {
        case 3://图片
            tv_title.setText(R.string.cc);
            tv_desc.setVisibility(View.VISIBLE);
            tv_desc.setText(R.string.cd);
            break;
        case 4://视频
            tv_title.setText(R.string.ce);
            tv_desc.setVisibility(View.VISIBLE);
            tv_desc.setText(R.string.cd);
            break;
        }

        HashMap<String, String> extWithTime = new HashMap<>(1);
        // Any type other than 3 is tracked as "video".
        extWithTime.put("page_type", mediaType == 3 ? "photo" : "video");
        StatisticsFacade.trackEvent("box_enter_page", extWithTime);
    }

    @Override
    protected boolean shouldCheckLock(Intent intent) {
        // Returns true for every intent, so the lock check applies on each entry.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume, so granting access in settings and coming back loads
        // items without a restart. While access is missing, the hint is shown, the select button
        // is hidden and nothing is loaded.
        if (!PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE)) {
            HashMap<String, String> extWithTime = new HashMap<>(1);
            extWithTime.put("type", Manifest.permission.WRITE_EXTERNAL_STORAGE);
            StatisticsFacade.trackEvent("show_storage_permission_page", extWithTime);
            permissionHintLayout.setVisibility(View.VISIBLE);
            selectButton.setVisibility(View.GONE);
        } else {
            permissionHintLayout.setVisibility(View.GONE);
            // The reload on each resume picks up any change to the vault made while another screen
            // was in front.
            presenter.loadAll();
        }
    }

    @Override
    protected void onDestroy() {
        presenter.release();
        super.onDestroy();
    }

    @Override
    public void showItems(final List<MediaItem> items) {

    }

    @Override
    public void showGroups(final List<MediaItem> items, final List<VaultItem> groups) {
        // The adapter gets the grouped rows, while mediaItems keeps the plain item list used for
        // counts and browsing.
        adapter.setItems(groups);

        mediaItems.clear();
        mediaItems.addAll(items);

        // With no items, edit mode is left and the select button hidden, so no selection controls
        // stay over an empty grid.
        if (items.isEmpty()) {
            setEditMode(false);
            selectButton.setVisibility(View.GONE);
        } else {
            // The select button is shown only outside edit mode, because setEditMode hides it
            // while edit mode is on.
            if (!adapter.selectionMode) {
                selectButton.setVisibility(View.VISIBLE);
            }
        }
        updateTitle();
    }

    @Override
    public void onComplete() {
        // Once the presenter reports completion, the list is reloaded and the selection cleared,
        // so old selections do not carry over to the new list.
        presenter.loadAll();
        adapter.clearSelection();
    }

    @Override
    public void onDeleteComplete() {

    }

    @Override
    public void showRestored(final List<MediaItem> files) {
        // A null or empty result shares nothing.
        if (files == null || files.isEmpty()) {
            return;
        }

        ArrayList<Uri> uris = new ArrayList<>();
        for (MediaItem item : files) {
            uris.add(Uri.fromFile(new File(item.path)));
        }

        // Photos go out as a single image through ShareUtils, or as several through an
        // ACTION_SEND_MULTIPLE chooser. Videos share only the first URI, matching handleShare's
        // limit of one video.
        if (mediaType == 3) {
            if (uris.size() == 1) {
                String title = getString(R.string.k0);
                String content = getString(R.string.jz);
                ShareUtils.shareImage(this, title, uris.get(0));
            } else {
                String title = getString(R.string.k0);
                String content = getString(R.string.jz);
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("image/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                if (content != null && !"".equals(content)) {
                    intent.putExtra(Intent.EXTRA_TEXT, content);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, title));
            }
        } else {
            String title = getString(R.string.k1);
            String content = getString(R.string.jz);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(intent, title));
        }
    }

    @Override
    public void showItem(final MediaItem item) {
        try {
            // A view intent with a video MIME type, so a video player is what resolves.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri videoUri = Uri.fromFile(new File(item.path));
            intent.setDataAndType(videoUri, "video/*");
            // The package that would handle the video is taken from the resolved activity. It is
            // marked through setLocked before the launch, so the call happens before the
            // player comes up. If nothing resolves, the exception is caught and no player starts.
            ResolveInfo resolveActivity = getPackageManager().resolveActivity(intent, 0);
            String packageName = resolveActivity.activityInfo.applicationInfo.packageName;
            if (!TextUtils.isEmpty(packageName)) {
                AppLockManager.getInstance().setLocked(packageName, false);
            }
            startActivity(intent);
            // The event is tracked only after startActivity returns without throwing.
            StatisticsFacade.trackEvent("click_play_video");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showLoading() {
        // Uses the two-argument progress dialog overload with an empty message, not the
        // no-argument loading dialog below.
        showProgressDialog("", false);
    }

    @Override
    public void hideLoading() {
        dismissProgressDialog();
    }

    @Override
    public void showProgressDialog() {
        try {
            // The dialog is built once and reused. loadingImage and loadingText are set only here,
            // so they stay null until the first call.
            if (loadingDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ed);
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.loading_view, null);
                loadingImage = (ImageView) view.findViewById(R.id.t3);
                loadingText = (TextView) view.findViewById(R.id.t4);

                builder.setView(view, 0, 0, 0, 0);
                builder.setCancelable(false);
                loadingDialog = builder.create();
            }

            if (loadingImage != null) {
                // Posted so it runs after layout, when width and height are measured. For example,
                // a 48x48 image flips about the pivot (24, 24).
                loadingImage.post(new Runnable() {
                    @Override
                    public void run() {
                        final float centerX = loadingImage.getWidth() / 2.0f;
                        final float centerY = loadingImage.getHeight() / 2.0f;

                        FlipAnimation rotation = new FlipAnimation(centerX, centerY);

                        // Each flip lasts 2000 ms and repeats 100 times after the first run, about
                        // 202 seconds of motion in total.
                        rotation.setDuration(2000);
                        rotation.setRepeatCount(100);
                        rotation.setFillAfter(true);
                        rotation.setInterpolator(new LinearInterpolator());
                        loadingImage.startAnimation(rotation);
                    }
                });
            }

            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hideProgressDialog() {
        try {
            // Acts only while the dialog is showing. The animation is cleared before dismissing so
            // it does not keep running on the hidden view.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingImage.clearAnimation();
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgress(final int delta, final int count) {
        try {
            // Text is written only while the dialog shows. For example, delta 3 and count 10
            // display as "3/10".
            if (loadingText != null && loadingDialog.isShowing()) {
                loadingText.setText(delta + "/" + count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showMessage(final String message) {
        try {
            Toasts.showTopToast(SafeBoxDisplayActivity.this, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSelectionChanged() {
        // The box is checked when the selected count equals the total, for example 12 of 12.
        selectAllCheckBox.setChecked(adapter.selectedItems.size() == mediaItems.size());
        // The action panel is visible only in selection mode with at least one item selected.
        if (adapter.selectionMode && !adapter.selectedItems.isEmpty()) {
            safeBoxBottomPanel.setVisibility(View.VISIBLE);
        } else {
            safeBoxBottomPanel.setVisibility(View.GONE);
        }

        updateTitle();
    }

    @Override
    public void onItemClick(final MediaItem item) {
        switch (mediaType) {
        case 1:
        case 3: // photo side
            // Photo-side clicks ignore a null item or one without a path.
            if (item == null || TextUtils.isEmpty(item.path)) {
                return;
            }

            Intent intent = new Intent();
            intent.setClass(this, ImageBrowserActivity.class);

            int startIndex = 0;
            int winStart = 0;
            ArrayList<MediaItem> startList = new ArrayList<>();

            // Finds the clicked item by path. The last match wins, and no match leaves index 0.
            for (int i = 0; i < mediaItems.size(); i++) {
                if (item.path.equals(mediaItems.get(i).path)) {
                    startIndex = i;
                }
            }

            // Lists over 200 items are cut to a window of up to 100 before and 100 after the
            // click. With 500 items and index 350, the window is 250 to 450, and the passed index
            // becomes 100. With 250 items and index 200, the window is 100 to 250, and the index
            // becomes 100.
            if (mediaItems.size() > 200) {
                if (startIndex > 100) {
                    winStart = startIndex - 100;
                }
                int winEnd = mediaItems.size() - startIndex > 100 ? startIndex + 100 : mediaItems.size();
                startList.addAll(mediaItems.subList(winStart, winEnd));
                startIndex -= winStart;
            } else {
                winStart = 0;
                startList.addAll(mediaItems);
            }

            // The index is relative to startList, not to mediaItems.
            intent.putExtra("index", startIndex);
            intent.putExtra("imageList", startList);
            startActivity(intent);

            break;
        case 2:
        case 4:
            // On the video side a click hands the item to presenter.restoreItem instead of opening
            // a browser.
            presenter.restoreItem(item);
            break;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Request code 1 matches checkPermission. The result is re-checked through PermissionUtils
        // rather than read from grantResults, so the same test as in onResume decides.
        if (requestCode == 1) {
            HashMap<String, String> extWithTime = new HashMap<>(1);
            extWithTime.put("type", Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE)) {
                MessageDialog.AlertDialogBuilder builder = new MessageDialog.AlertDialogBuilder(this);
                // The message template is filled with R.string.aa in both of its slots.
                builder.message = StringUtils.formatSafely(getString(R.string.mr), getString(R.string.aa),
                        getString(R.string.aa));
                builder.cancelable = true;
                builder.setPositiveButton(R.string.kx, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        try {
                            final Intent intent = new Intent();
                            // Opens the system application settings list. A failure to launch is
                            // caught and ignored.
                            intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });

                // Stored in confirmDialog, the same field showDeleteOrRestoreDialog checks, so
                // while this dialog shows, that one will not open.
                confirmDialog = builder.create();
                confirmDialog.show();
                StatisticsFacade.trackEvent("deny_storage_permission", extWithTime);
                return;
            }

            // When access is granted, this follows the same path as onResume: hide the hint and
            // load.
            permissionHintLayout.setVisibility(View.GONE);
            presenter.loadAll();
            StatisticsFacade.trackEvent("allow_storage_permission", extWithTime);
        }
    }

    @OnClick(R.id.ef)
    void checkPermission() {
        // From API 16 on, read access is asked for together with write access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    1);
        } else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    1);
        }
        StatisticsFacade.trackEvent("click_next_on_storage_permission");
    }

    @OnClick(R.id.cu)
    void handleSelectAll() {
        // Clicking the label does not change the box, so the inverse of its current state is
        // applied and the box is then toggled to match. For example, unchecked leads to
        // selectAll(true) and then a checked box.
        adapter.selectAll(!selectAllCheckBox.isChecked());
        if (adapter.selectionMode && !adapter.selectedItems.isEmpty()) {
            safeBoxBottomPanel.setVisibility(View.VISIBLE);
        } else {
            safeBoxBottomPanel.setVisibility(View.GONE);
        }

        selectAllCheckBox.toggle();
        updateTitle();
    }

    @OnClick(R.id.cv)
    void handleCheckAll() {
        // The checkbox has already flipped itself before this runs, so its current state is the
        // wanted one.
        adapter.selectAll(selectAllCheckBox.isChecked());
        if (adapter.selectionMode && !adapter.selectedItems.isEmpty()) {
            safeBoxBottomPanel.setVisibility(View.VISIBLE);
        } else {
            safeBoxBottomPanel.setVisibility(View.GONE);
        }
        updateTitle();
    }

    @OnClick(R.id.ct)
    void enableEditMode() {
        // Edit mode is never entered when there are no items.
        if (mediaItems.isEmpty()) {
            return;
        }
        setEditMode(true);
    }

    @OnClick(R.id.db)
    void handleShare() {
        try {
            if (mediaType == 3) {
                // At most 9 photos or 1 video can be shared at once. Above that, a toast is shown
                // and nothing is sent.
                if (adapter.selectedItems.size() > 9) {
                    Toasts.showShortRes(this, R.string.l_);
                    return;
                }
            } else if (mediaType == 4) {
                if (adapter.selectedItems.size() > 1) {
                    Toasts.showShortRes(this, R.string.la);
                    return;
                }
            }
            // An empty selection does nothing. The count is logged under a key chosen by media
            // type.
            if (!adapter.selectedItems.isEmpty()) {
                presenter.restoreItems(adapter.selectedItems);
                HashMap<String, String> event = new HashMap<>(1);
                if (mediaType == 3) {
                    event.put("photo_count", String.valueOf(adapter.selectedItems.size()));
                } else if (mediaType == 4) {
                    event.put("video_count", String.valueOf(adapter.selectedItems.size()));
                }
                StatisticsFacade.trackEvent("click_share_in_vault", event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.dc)
    void deleteFiles() {
        showDeleteOrRestoreDialog(true);
    }

    @OnClick(R.id.dd)
    void restoreFiles() {
        showDeleteOrRestoreDialog(false);
    }

    @OnClick(R.id.ec)
    void addFiles() {

        Intent intent = new Intent();
        intent.setClass(this, SafeBoxAddActivity.class);
        // The add screen receives 1 for photos and 2 for every other type.
        int addMode = mediaType == 3 ? 1 : 2;
        intent.putExtra("mediaType", addMode);
        startActivity(intent);
        StatisticsFacade.trackEvent(mediaType == 3 ? "box_click_add_picture" : "box_click_add_video");
    }

    /**
     * The title is plain when nothing is selected. Otherwise the template is filled with the
     * selected count and the total, for example 2 and 15.
     */
    private void updateTitle() {
        if (getSupportActionBar() != null) {

            if (mediaType == 3) {
                if (adapter.selectedItems.isEmpty()) {
                    getSupportActionBar().setTitle(R.string.gz);
                } else {
                    getSupportActionBar().setTitle(
                            StringUtils.formatSafely(String.valueOf(getString(R.string.ks)),
                                    adapter.selectedItems.size(), mediaItems.size()));
                }
            } else {
                if (adapter.selectedItems.isEmpty()) {
                    getSupportActionBar().setTitle(R.string.h1);
                } else {
                    getSupportActionBar().setTitle(
                            StringUtils.formatSafely(String.valueOf(getString(R.string.kt)),
                                    adapter.selectedItems.size(), mediaItems.size()));
                }
            }

        }
    }

    private void setEditMode(final boolean on) {
        selectAll.setVisibility(on ? View.VISIBLE : View.GONE);
        selectAllCheckBox.setVisibility(on ? View.VISIBLE : View.GONE);
        if (!on) {
            // The box is unchecked on leaving edit mode, so the next entry starts from an
            // unchecked state.
            selectAllCheckBox.setChecked(false);
        }

        selectButton.setVisibility(on ? View.GONE : View.VISIBLE);
        adapter.setSelectionMode(on);
        // The navigation icon swaps between the edit-mode icon and the normal back icon.
        toolbar.setNavigationIcon(on ? R.drawable.fl : R.drawable.j2);
        addButton.setVisibility(on ? View.GONE : View.VISIBLE);
        // The panel appears on entering edit mode only if a selection already exists.
        if (on && !adapter.selectedItems.isEmpty()) {
            safeBoxBottomPanel.setVisibility(View.VISIBLE);
        } else {
            safeBoxBottomPanel.setVisibility(View.GONE);
        }
        updateTitle();
    }

    private void showDeleteOrRestoreDialog(final boolean delete) {
        // Only one confirmation dialog at a time. Nothing happens while one is showing.
        if (confirmDialog == null || !confirmDialog.isShowing()) {
            final HashMap<String, String> extWithTime = new HashMap<>();
            MessageDialog.AlertDialogBuilder builder = new MessageDialog.AlertDialogBuilder(this);
            // One of four message templates, chosen by action and media type, each filled with the
            // selection count.
            if (delete) {
                if (mediaType == 3) {
                    builder.message = StringUtils.formatSafely(getString(R.string.bw),
                            adapter.selectedItems.size());
                    extWithTime.put("photo_count", String.valueOf(adapter.selectedItems.size()));
                } else {
                    builder.message = StringUtils.formatSafely(getString(R.string.by),
                            adapter.selectedItems.size());
                    extWithTime.put("video_count", String.valueOf(adapter.selectedItems.size()));
                }
            } else {
                if (mediaType == 3) {
                    builder.message = StringUtils.formatSafely(getString(R.string.c0),
                            adapter.selectedItems.size());
                    extWithTime.put("photo_count", String.valueOf(adapter.selectedItems.size()));
                } else {
                    builder.message = StringUtils.formatSafely(getString(R.string.c2),
                            adapter.selectedItems.size());
                    extWithTime.put("video_count", String.valueOf(adapter.selectedItems.size()));
                }
            }

            builder.cancelable = true;
            builder.setPositiveButton(R.string.bk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // When delete is true, the selection goes to presenter.moveItems, and
                    // otherwise to presenter.deleteItems. The event name follows the same flag.
                    if (delete) {
                        presenter.moveItems(adapter.selectedItems);
                        StatisticsFacade.trackEvent("click_delete_in_vault", extWithTime);
                    } else {
                        presenter.deleteItems(adapter.selectedItems);
                        StatisticsFacade.trackEvent("click_unhide_in_vault", extWithTime);
                    }
                    dialog.cancel();
                    // The presenter receives adapter.selectedItems before edit mode is left.
                    if (adapter.selectionMode) {
                        setEditMode(false);
                    }
                }
            });

            builder.setNegativeButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.cancel();
                }
            });
            builder.setDefaultTitle();
            builder.setDefaultIcon();

            confirmDialog = builder.create();
            confirmDialog.show();
        }
    }
}
