/*
 * Lets the user pick photos (mediaType 1) or videos (mediaType 2) from one device folder at a time
 * and pass the chosen ones to the presenter's purgeItems. The activity draws what the
 * MediaPresenter reports through the SafeboxView callbacks: showGroups fills the grid, showItems
 * opens the folder chooser popup, and onProgress with show/hideProgressDialog report the running
 * job. onComplete then reloads the folder. The SafeBoxAdapter owns the selection and reports
 * changes to onSelectionChanged, which keeps the select-all checkbox and the hide button in step.
 * Calls are tied together by the shared selectedDirectory, mediaType and allMediaItems.
 */
package com.ali.babasecurity.privacyknight.app.safebox.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.animation.FlipAnimation;
import com.ali.babasecurity.privacyknight.app.activity.BaseActivity;
import com.ali.babasecurity.privacyknight.app.safebox.adapter.MediaVaultAdapter;
import com.ali.babasecurity.privacyknight.app.safebox.adapter.SafeBoxAdapter;
import com.ali.babasecurity.privacyknight.app.safebox.item.VaultItem;
import com.ali.babasecurity.privacyknight.app.safebox.presenter.MediaPresenter;
import com.ali.babasecurity.privacyknight.app.safebox.presenter.MediaPresenterImpl;
import com.ali.babasecurity.privacyknight.app.safebox.view.SafeboxView;
import com.ali.babasecurity.privacyknight.manager.media.MediaCollection;
import com.ali.babasecurity.privacyknight.util.DensityUtil;
import com.ali.babasecurity.privacyknight.util.StringUtils;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.ali.babasecurity.privacyknight.widget.GridSpacingItemDecoration;
import com.ali.babasecurity.privacyknight.widget.RecyclerViewEmptySupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * SafeBox add content page (all folder)
 *
 */
public class SafeBoxAddActivity extends BaseActivity implements SafeBoxAdapter.OnSafeBoxActionListener, SafeboxView {

    // ui
    PopupWindow folderPopup;
    /**
     * The bound views are filled by SafeBoxAddActivity_ViewBinding when ButterKnife.bind runs in
     * onCreate, so no code may touch them before that call.
     */
    @BindView(R.id.ea)
    View emptyView;

    @BindView(R.id.eb)
    RecyclerViewEmptySupport mPhotoRecyclerView;

    @BindView(R.id.e8)
    Toolbar toolbar;

    @BindView(R.id.e9)
    TextView mediaVault;

    @BindView(R.id.cu)
    TextView selectAll;

    @BindView(R.id.cv)
    CheckBox selectAllCheckBox;

    @BindView(R.id.e_)
    ImageView mediaVaultIcon;

    @BindView(R.id.e5)
    TextView hideButton;

    /**
     * Built lazily on the first showProgressDialog call and reused after that; loadingImage and
     * progressText are views inside this dialog and stay null until it exists.
     */
    private AlertDialog vaultProgressDialog;
    private ImageView loadingImage;
    private TextView progressText;

    // data
    MediaPresenter presenter;
    /**
     * 1 means photos and 2 means videos, going by the strings and statistics keys chosen for each.
     * The default is overwritten in onCreate and can end as -1.
     */
    int mediaType = 1;
    SafeBoxAdapter mediaAdapter;
    /**
     * Stays null until a folder is picked in the chooser popup, so the first loadFolder calls
     * receive null.
     */
    String selectedDirectory;
    /**
     * Holds the flat item list from the last showGroups; it is read only to decide whether every
     * item is selected.
     */
    private List<MediaCollection.MediaItem> allMediaItems = new ArrayList<>();

    /**
     * Returns true for any intent, and final keeps subclasses from turning the check off.
     */
    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.af);
        ButterKnife.bind(this);

        // get data
        mediaType = getIntent().getIntExtra("mediaType", -1);
        // The type may arrive as an int or as a string extra. For example, a string extra "2"
        // gives 2. If neither extra is present, parseInt(null) throws NumberFormatException, which
        // is caught and leaves mediaType at -1; the folder title and empty text are then left
        // unset.
        if (mediaType == -1) {
            try {
                mediaType = Integer.parseInt(getIntent().getStringExtra("mediaType"));
            } catch (final NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // gridView
        final GridLayoutManager manager = new GridLayoutManager(this, 3);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 1 takes a single column, every other type spans the whole row
                switch (mediaAdapter.getItemViewType(position)) {
                    case 1:
                        return 1;
                }
                return 3;
            }
        });
        mPhotoRecyclerView.addItemDecoration(new GridSpacingItemDecoration(this));
        mPhotoRecyclerView.setLayoutManager(manager);
        mPhotoRecyclerView.setEmptyView(emptyView);
        mediaAdapter = new SafeBoxAdapter(this);
        mPhotoRecyclerView.setAdapter(mediaAdapter);
        // Registering the listener routes selection changes to onSelectionChanged; selection mode
        // is on from the start because selecting is the page's only job.
        mediaAdapter.listener = this;
        mediaAdapter.setSelectionMode(true);
        // Created only after mediaType is resolved, because the presenter is built for that one
        // type.
        presenter = new MediaPresenterImpl(this, mediaType);
        setSupportActionBar(toolbar);
        if (mediaType == 1) {
            mediaVault.setText(R.string.a5);
        } else if (mediaType == 2) {
            mediaVault.setText(R.string.a6);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // update emptyView UI
        final TextView empty = (TextView) findViewById(R.id.h7);
        switch (mediaType) {
            case 1: {
                // The same drawable is used for both types, and only the text differs. setBounds
                // is needed because setCompoundDrawables draws nothing for a drawable without
                // bounds.
                Drawable photoDrawable = getResources().getDrawable(R.drawable.hz);
                photoDrawable.setBounds(0, 0, photoDrawable.getMinimumWidth(), photoDrawable.getMinimumHeight());
                empty.setCompoundDrawables(null, photoDrawable, null, null);
                empty.setText(R.string.ca);
            }
            break;
            case 2: {
                Drawable videoDrawable = getResources().getDrawable(R.drawable.hz);
                videoDrawable.setBounds(0, 0, videoDrawable.getMinimumWidth(), videoDrawable.getMinimumHeight());
                empty.setCompoundDrawables(null, videoDrawable, null, null);
                empty.setText(R.string.cf);
            }
            break;
        }
        // Nothing is selected yet, so this leaves the button disabled with its plain label.
        updateHideButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the grid after the page comes back into view,
        // keeping the folder the user chose.
        presenter.loadFolder(selectedDirectory);

    }

    @OnClick(R.id.e9)
    void handleSelectFolder() {
        // show folder list chooser
        presenter.loadDuplicates();
    }

    @OnClick(R.id.e5)
    void handleHideMediaFiles() {
        // Statistics go under photo_count only for type 1; every other type, -1 included, is
        // reported as video_count.
        presenter.purgeItems(mediaAdapter.selectedItems);
        // report UI stats
        HashMap<String, String> map = new HashMap<>();
        if (mediaType == 1) {
            map.put("photo_count", String.valueOf(mediaAdapter.selectedItems.size()));
        } else {
            map.put("video_count", String.valueOf(mediaAdapter.selectedItems.size()));
        }
        StatisticsFacade.trackEvent("click_hide_in_vault", map);
    }

    @OnClick(R.id.cu)
    void handleSelectAll() {
        // The checkbox is read before it is toggled, so the adapter gets the new state. For
        // example, an unchecked box selects all and then shows checked.
        mediaAdapter.selectAll(!selectAllCheckBox.isChecked());
        selectAllCheckBox.toggle();
        updateHideButton();
    }

    @OnClick(R.id.cv)
    void handleCheckAll() {
        // The checkbox has already flipped itself by the time its click listener runs, so
        // isChecked is already the new state.
        mediaAdapter.selectAll(selectAllCheckBox.isChecked());
        updateHideButton();
    }

    @Override
    public final void showItems(List<MediaCollection.MediaItem> items) {
        try {
            if (!isFinishing()) {
                // A fresh popup and adapter are built on every call, replacing any earlier
                // folderPopup.
                View listView = LayoutInflater.from(this).inflate(R.layout.de, null);
                RecyclerView recyclerView = (RecyclerView) listView.findViewById(R.id.rd);
                Toolbar title = (Toolbar) listView.findViewById(R.id.rc);
                if (mediaType == 1) {
                    title.setTitle(getString(R.string.a5));
                } else {
                    title.setTitle(getString(R.string.a6));
                }
                title.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (folderPopup != null && folderPopup.isShowing()) {
                            folderPopup.dismiss();
                        }
                    }
                });
                MediaVaultAdapter adapter = new MediaVaultAdapter(this);
                adapter.selectedId = selectedDirectory;
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                adapter.listener = new MediaVaultAdapter.OnMediaSelectedListener() {
                    @Override
                    public void onMediaSelected(String collectionId, String displayName) {
                        // Choosing a folder loads it and drops the old selection, because those
                        // items belonged to the previous folder. The title falls back to the
                        // type's default when displayName is empty.
                        selectedDirectory = collectionId;
                        presenter.loadFolder(selectedDirectory);
                        String defaultTitle = mediaType == 1 ? getString(R.string.a5) : getString(R.string.a6);
                        mediaVault.setText(!TextUtils.isEmpty(displayName) ? displayName : defaultTitle);
                        mediaAdapter.clearSelection();
                        selectAllCheckBox.setChecked(false);
                        if (folderPopup != null && folderPopup.isShowing()) {
                            folderPopup.dismiss();
                        }
                        // folder click report UI stats
                        HashMap<String, String> map = new HashMap<>();
                        map.put("type", mediaType == 1 ? "photo" : "video");
                        map.put("directory_name", displayName);
                        StatisticsFacade.trackEvent("click_directory_in_gallery", map);
                    }
                };
                folderPopup = new PopupWindow(listView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
                // A background drawable lets the focusable popup close on touches outside it.
                folderPopup.setBackgroundDrawable(new BitmapDrawable());
                folderPopup.setAnimationStyle(R.style.ec);
                adapter.items = items;
                // The window is dimmed to 0.7 when the popup opens, and this listener restores
                // full opacity however the popup is dismissed.
                folderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        setWindowAlpha(1f);
                    }
                });
                // Height is rows times row height plus 50dp, capped at 70% of the screen and
                // raised to at least 50%. For example, on a 2000px screen with a 150px row and
                // 50dp = 150px, 10 folders give 1650, capped to 1400. Two folders give 450, raised
                // to 1000.
                int heightSmall = (int) (items.size() * getResources().getDimensionPixelSize(R.dimen.gu) + DensityUtil.dpToPx(getResources(), 50.0F));
                int heightBig = (int) (getResources().getDisplayMetrics().heightPixels * 0.7);
                int heightNormal = (int) (getResources().getDisplayMetrics().heightPixels * 0.5);
                int height = heightBig > heightSmall ? heightSmall : heightBig;
                height = height >= heightNormal ? height : heightNormal;
                folderPopup.setHeight(height);
                folderPopup.update();
                setWindowAlpha(0.7f);
                folderPopup.showAtLocation(hideButton, Gravity.BOTTOM, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void showItem(MediaCollection.MediaItem item) {
    }

    @Override
    public final void showGroups(List<MediaCollection.MediaItem> original, List<VaultItem> media) {
        // The adapter receives the grouped VaultItem list, while allMediaItems keeps the flat
        // original list that onSelectionChanged counts against.
        mediaAdapter.setItems(media);
        allMediaItems.clear();
        allMediaItems.addAll(original);
        updateHideButton();
        // With an empty folder, the selection and hide controls are hidden, leaving the grid's
        // empty view on its own.
        if (original.isEmpty()) {
            selectAll.setVisibility(View.GONE);
            selectAllCheckBox.setVisibility(View.GONE);
            mediaVaultIcon.setVisibility(View.GONE);
            hideButton.setVisibility(View.GONE);
        } else {
            selectAll.setVisibility(View.VISIBLE);
            selectAllCheckBox.setVisibility(View.VISIBLE);
            mediaVaultIcon.setVisibility(View.VISIBLE);
            hideButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onSelectionChanged() {
        // Checked only when the counts match, for example 5 of 5. An empty folder gives 0 == 0 and
        // also checks the box, though the box is hidden then.
        selectAllCheckBox.setChecked(mediaAdapter.selectedItems.size() == allMediaItems.size());
        updateHideButton();
    }

    @Override
    public final void onItemClick(final MediaCollection.MediaItem item) {

    }

    @Override
    public final void showRestored(List<MediaCollection.MediaItem> items) {

    }

    @Override
    public final void showLoading() {
        // These two use BaseActivity's general progress dialog, which is separate from the dialog
        // built by showProgressDialog below.
        showProgressDialog("", true);
    }

    @Override
    public final void hideLoading() {
        dismissProgressDialog();
    }

    @Override
    public final void onComplete() {
        // After a job finishes, the current folder is reloaded and the selection cleared, so the
        // grid shows what is left.
        presenter.loadFolder(selectedDirectory);
        mediaAdapter.clearSelection();
    }

    @Override
    public final void onDeleteComplete() {
        finish();
    }

    @Override
    public final void showProgressDialog() {
        try {
            // show safe vault loading progress dialog
            if (vaultProgressDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ed);
                View loadingView = LayoutInflater.from(this).inflate(R.layout.loading_view, null);
                loadingImage = (ImageView) loadingView.findViewById(R.id.t3);
                progressText = (TextView) loadingView.findViewById(R.id.t4);
                builder.setView(loadingView, 0, 0, 0, 0);
                builder.setCancelable(false);
                vaultProgressDialog = builder.create();
            }
            if (loadingImage != null) {
                // Posted so that it runs after the dialog is shown and the image has a size,
                // letting the flip pivot on its centre. 100 repeats of 2000 ms give about 200
                // seconds of animation.
                loadingImage.post(new Runnable() {
                    @Override
                    public void run() {
                        float centerX = loadingImage.getWidth() / 2.0f;
                        float centerY = loadingImage.getHeight() / 2.0f;
                        FlipAnimation animation = new FlipAnimation(centerX, centerY);
                        animation.setDuration(2000);
                        animation.setRepeatCount(100);
                        animation.setFillAfter(true);
                        animation.setInterpolator(new LinearInterpolator());
                        loadingImage.startAnimation(animation);
                    }
                });
            }
            vaultProgressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void hideProgressDialog() {
        try {
            // The animation is cleared before dismissing, so it does not keep running on a dialog
            // that will be reused.
            if (vaultProgressDialog != null && vaultProgressDialog.isShowing()) {
                loadingImage.clearAnimation();
                vaultProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onProgress(int done, int total) {
        try {
            // hide/restore progress UI
            if (progressText != null && vaultProgressDialog.isShowing()) {
                progressText.setText(done + "/" + total);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void showMessage(String msg) {
        Toasts.showTopToast(this, msg);
    }

    /**
     * The button is enabled only while something is selected. The label carries the selected count
     * for types 1 and 2 and falls back to the plain label for any other type.
     */
    private void updateHideButton() {
        hideButton.setEnabled(!mediaAdapter.selectedItems.isEmpty());
        if (mediaAdapter.selectedItems.isEmpty()) {
            hideButton.setText(R.string.fi);
        } else {
            switch (mediaType) {
                case 1: {
                    hideButton.setText(StringUtils.formatSafely(getString(R.string.am), mediaAdapter.selectedItems.size()));
                    break;
                }
                case 2:
                    hideButton.setText(StringUtils.formatSafely(getString(R.string.an), mediaAdapter.selectedItems.size()));
                    break;
                default:
                    hideButton.setText(R.string.fi);
                    break;
            }
        }
    }

    /**
     * Alpha is applied to the whole activity window, which is how the page behind the folder popup
     * is dimmed.
     */
    private void setWindowAlpha(final float alpha) {
        try {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.alpha = alpha;
            getWindow().setAttributes(layoutParams);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
