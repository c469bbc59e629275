/*
 * Runs one page of the new-user guide: it lists the photos or the videos from NewUserDataLoader,
 * lets the user pick some, and hides the picked files through MediaHider. The intent action picks
 * the mode: "action_image" uses a three-column grid with MediaGridAdapter, and "action_video" uses
 * a single-column list with MediaGridAdapter2. Both adapters, the select-all checkbox and the
 * confirm button read and change one shared selectedItems list. Confirm, skip, cancel and back all
 * leave the page; skip and confirm open the video page next only when the photo page is showing
 * and videos exist, and otherwise open MainActivity.
 */
package com.ali.babasecurity.privacyknight.app.newuser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.BaseActivity;
import com.ali.babasecurity.privacyknight.app.activity.MainActivity;
import com.ali.babasecurity.privacyknight.manager.media.MediaCollection;
import com.ali.babasecurity.privacyknight.manager.media.MediaHandler;
import com.ali.babasecurity.privacyknight.manager.media.MediaHider;
import com.ali.babasecurity.privacyknight.manager.media.MediaObserver;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.StringUtils;
import com.ali.babasecurity.privacyknight.widget.DragLayout;
import com.ali.babasecurity.privacyknight.widget.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewUserPicVideoActivity extends BaseActivity implements MediaGridAdapter.OnSelectionChangedListener,
        MediaGridAdapter2.OnSelectionChangedListener, MediaHandler {

    private DragLayout dragLayout;

    private MediaGridAdapter imageAdapter;
    private MediaGridAdapter2 videoAdapter;
    private TextView confirmButton;

    /**
     * The adapter is given this same list object as its selection in onCreate, so items the
     * adapter adds or removes are the ones select-all, the confirm button and hideFiles see. It is
     * cleared only by select-all or in onDestroy.
     */
    private List<MediaCollection.MediaItem> selectedItems = new ArrayList<>();

    private TextView collapsedText;
    private CheckBox selectAllCheckBox;
    /**
     * Holds the intent action, which is read again in every click handler and in onResume to pick
     * the mode; anything other than the two known actions sets up neither adapter.
     */
    private String action;
    private RecyclerView recyclerView;

    /**
     * A single map is reused for every analytics event from this page, so "guide_page" and any
     * select-all keys put later are also sent with the skip, cancel and confirm events.
     */
    private HashMap<String, String> params = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ab);

        TextView stepText = (TextView) findViewById(R.id.dt);
        TextView expandedText = (TextView) findViewById(R.id.dx);
        TextView tellText = (TextView) findViewById(R.id.dy);
        TextView hintText = (TextView) findViewById(R.id.e0);
        confirmButton = (TextView) findViewById(R.id.e5);
        collapsedText = (TextView) findViewById(R.id.du);

        recyclerView = (RecyclerView) findViewById(R.id.e3);
        dragLayout = (DragLayout) findViewById(R.id.dw);

        action = getIntent().getAction();

        recyclerView.addItemDecoration(new GridSpacingItemDecoration(this));

        // The total number of guide steps, passed on unchanged when the photo page opens the video
        // page, so the step label stays consistent across both pages.
        int issueCount = getIntent().getIntExtra("issue_count", 1);

        if ("action_image".equals(action)) {
            List<MediaCollection.MediaItem> videos = NewUserDataLoader.InstanceHolder.instance.getVideos();
            // The photo step is one before the last when a video step follows; for example,
            // issue_count 2 with videos gives (1, 2), while the video page formats (2, 2).
            int hidePhotoCount = issueCount;
            if (!videos.isEmpty()) {
                hidePhotoCount -= 1;
            }
            String step = StringUtils.formatSafely(getString(R.string.hj), hidePhotoCount, issueCount);
            stepText.setText(step);
            collapsedText.setText(R.string.hl);
            expandedText.setText(R.string.hl);
            tellText.setText(R.string.hk);

            recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
            imageAdapter = new MediaGridAdapter(this);
            imageAdapter.setItems(NewUserDataLoader.InstanceHolder.instance.getImages());
            // Shares the list by reference, so taps in the grid change selectedItems directly.
            imageAdapter.selected = selectedItems;
            imageAdapter.footerLayoutId = R.layout.bl;

            recyclerView.setAdapter(imageAdapter);
            imageAdapter.selectionListener = this;

            // Sets the confirm button's first enabled state and label before any selection exists;
            // with nothing selected the button starts disabled.
            updateImageState();
            params.put("guide_page", "photo");
        } else if ("action_video".equals(action)) {
            stepText.setText(StringUtils.formatSafely(getString(R.string.hj), issueCount, issueCount));

            expandedText.setText(R.string.hn);
            collapsedText.setText(R.string.hn);
            tellText.setText(R.string.hm);
            hintText.setText(R.string.hi);

            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            videoAdapter = new MediaGridAdapter2(this);
            videoAdapter.setItems(NewUserDataLoader.InstanceHolder.instance.getVideos());
            videoAdapter.footerLayoutId = R.layout.bl;
            videoAdapter.selected = selectedItems;
            videoAdapter.listener = this;

            recyclerView.setAdapter(videoAdapter);
            updateVideoState();

            params.put("guide_page", "video");
        }

        // Sent once per page creation, after the mode has set "guide_page", so the event carries
        // which page was shown.
        StatisticsFacade.trackEvent("show_guidance_page", params);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The drag layout may only intercept touches while the list is at its top
                if (recyclerView != null && recyclerView.getChildCount() > 0) {
                    // The first attached child is the topmost visible row; its top goes below zero
                    // once the list scrolls by even a pixel.
                    int allPosition = recyclerView.getChildAt(0).getTop();
                    // Drag interception is allowed only when adapter row 0 is visible and fully at
                    // the top, so pulling down inside a scrolled list scrolls it rather than
                    // dragging the panel. An empty list also allows interception.
                    if (allPosition < 0 || recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0)) != 0) {
                        dragLayout.interceptEnabled = false;
                    } else {
                        dragLayout.interceptEnabled = true;
                    }
                } else {
                    dragLayout.interceptEnabled = true;
                }
            }
        });

        // The collapsed title is kept in layout (INVISIBLE, not GONE) while the panel is open, so
        // the header does not shift when it reappears.
        dragLayout.listener = new DragLayout.StateListener() {
            @Override
            public void onStateChanged(DragLayout.DragState state) {
                if (state == DragLayout.DragState.COLLAPSED) {
                    collapsedText.setVisibility(View.VISIBLE);
                } else {
                    collapsedText.setVisibility(View.INVISIBLE);
                }
            }
        };

        View skipButton = findViewById(R.id.e4);
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticsFacade.trackEvent("skip_guidance_page", params);
                // Leaving the photo page goes to the video page only if there are videos to show;
                // otherwise the guide ends at MainActivity.
                if ("action_image".equals(action) && NewUserDataLoader.InstanceHolder.instance.hasVideos()) {
                    Intent previewIntent = new Intent(NewUserPicVideoActivity.this, NewUserPicVideoActivity.class);
                    // Copying the current extras carries "issue_count" forward; the new action
                    // then switches the next instance into video mode.
                    previewIntent.putExtras(getIntent());
                    previewIntent.setAction("action_video");
                    startActivity(previewIntent);
                    PrefsUtils.putBoolean("pref.user.guide.photo", true).commit();
                } else {
                    Intent previewIntent = new Intent(NewUserPicVideoActivity.this, MainActivity.class);
                    startActivity(previewIntent);
                    PrefsUtils.putBoolean("pref.user.guide.video", true).commit();
                }
                // Written on every skip, whichever page comes next, and committed synchronously
                // before the activity finishes.
                PrefsUtils.putBoolean("pref.user.guide.done", true).commit();
                finish();
            }
        });

        // Cancel leaves for MainActivity without writing any guide preference, unlike skip and
        // confirm.
        cancelView = findViewById(R.id.dv);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsFacade.trackEvent("cancel_guidance_page", params);
                Intent intent = new Intent(NewUserPicVideoActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The dialog stays up until hideFiles reports through onMediaLoaded, or until
                    // the call throws, where the catch block dismisses it.
                    showProgressDialog(null, false);
                    if ("action_image".equals(action)) {
                        // Passes the whole shared selection with 1 in photo mode (2 in video
                        // mode); only the onMediaLoaded callback moves on, and onCountsChanged is
                        // left empty, so no progress count is shown.
                        MediaHider.getInstance().hideFiles(selectedItems,
                                1,
                                new MediaObserver() {
                                    @Override
                                    public void onCountsChanged(int count, int total) {
                                    }

                                    @Override
                                    public void onMediaLoaded(List<MediaCollection.MediaItem> mediaItems) {
                                        // Navigation here repeats the skip handler's rules: photo
                                        // page with videos goes to the video page, anything else
                                        // goes to MainActivity, and "done" is always written.
                                        dismissProgressDialog();
                                        if ("action_image".equals(action) && NewUserDataLoader.InstanceHolder.instance.hasVideos()) {
                                            Intent previewIntent = new Intent(NewUserPicVideoActivity.this, NewUserPicVideoActivity.class);
                                            previewIntent.putExtras(getIntent());
                                            previewIntent.setAction("action_video");
                                            startActivity(previewIntent);
                                            PrefsUtils.putBoolean("pref.user.guide.photo", true).commit();
                                        } else {
                                            Intent previewIntent = new Intent(NewUserPicVideoActivity.this, MainActivity.class);
                                            startActivity(previewIntent);
                                            PrefsUtils.putBoolean("pref.user.guide.video", true).commit();
                                        }
                                        PrefsUtils.putBoolean("pref.user.guide.done", true).commit();
                                        finish();
                                    }
                                });
                    } else if ("action_video".equals(action)) {
                        // In video mode the action check in the callback is always false, so
                        // completion always leads to MainActivity and records the video step.
                        MediaHider.getInstance().hideFiles(selectedItems,
                                2,
                                new MediaObserver() {
                                    @Override
                                    public void onCountsChanged(int count, int total) {
                                    }

                                    @Override
                                    public void onMediaLoaded(List<MediaCollection.MediaItem> mediaItems) {
                                        dismissProgressDialog();
                                        if ("action_image".equals(action) && NewUserDataLoader.InstanceHolder.instance.hasVideos()) {
                                            Intent previewIntent = new Intent(NewUserPicVideoActivity.this, NewUserPicVideoActivity.class);
                                            previewIntent.putExtras(getIntent());
                                            previewIntent.setAction("action_video");
                                            startActivity(previewIntent);
                                            PrefsUtils.putBoolean("pref.user.guide.photo", true).commit();
                                        } else {
                                            Intent previewIntent = new Intent(NewUserPicVideoActivity.this, MainActivity.class);
                                            startActivity(previewIntent);
                                            PrefsUtils.putBoolean("pref.user.guide.video", true).commit();
                                        }
                                        PrefsUtils.putBoolean("pref.user.guide.done", true).commit();
                                        finish();
                                    }
                                });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    dismissProgressDialog();
                }
                // Runs right after hideFiles returns, so the event can be sent before the hiding
                // has finished and the callback has run.
                StatisticsFacade.trackEvent("click_guidance_page", params);
            }
        });

        TextView selectAllText = (TextView) findViewById(R.id.e1);
        selectAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the label toggle the checkbox as if the box itself were tapped, which fires
                // the listener below.
                selectAllCheckBox.performClick();
            }
        });

        selectAllCheckBox = (CheckBox) findViewById(R.id.e2);
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This listener also fires when onMediaSelectionChanged or onSelectionChanged
                // calls setChecked, so it must not undo a single manual deselection.
                if ("action_image".equals(action)) {
                    if (isChecked) {
                        // contains() prevents duplicates, so checking the box after some items
                        // were picked by hand adds only the missing ones.
                        for (MediaCollection.MediaItem item : imageAdapter.items) {
                            if (!selectedItems.contains(item)) {
                                selectedItems.add(item);
                            }
                        }
                        imageAdapter.notifyDataSetChanged();
                    } else {
                        // Clears only when everything was selected. Example: with 5 items all
                        // picked, deselecting one leaves 4, setChecked(false) fires this branch, 5
                        // != 4, and the other 4 stay selected; unchecking with all 5 picked clears
                        // the list.
                        if (imageAdapter.items.size() == selectedItems.size()) {
                            selectedItems.clear();
                            imageAdapter.notifyDataSetChanged();
                        }
                    }
                    updateImageState();
                } else {
                    if (isChecked) {
                        for (MediaCollection.MediaItem item : videoAdapter.items) {
                            if (!selectedItems.contains(item)) {
                                selectedItems.add(item);
                            }
                        }
                        videoAdapter.notifyDataSetChanged();
                    } else {
                        if (videoAdapter.items.size() == selectedItems.size()) {
                            selectedItems.clear();
                            videoAdapter.notifyDataSetChanged();
                        }
                    }
                    updateVideoState();
                }
                // These keys stay in the shared map, so later events from this page also report
                // the last select-all count and state.
                params.put("select_count", String.valueOf(selectedItems.size()));
                params.put("select_all", String.valueOf(isChecked));
                StatisticsFacade.trackEvent("click_select_all_by_date", params);
            }
        });
    }

    /**
     * Answers true for every intent, with no check of the intent passed in.
     */
    @Override
    protected final boolean shouldCheckLock(Intent originIntent) {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the list from the loader each time the page comes back into view, while the
        // selection is kept.
        if ("action_image".equals(action)) {
            imageAdapter.setItems(NewUserDataLoader.InstanceHolder.instance.getImages());
            imageAdapter.notifyDataSetChanged();
        } else {
            videoAdapter.setItems(NewUserDataLoader.InstanceHolder.instance.getVideos());
            videoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the list the adapter shared, so a destroyed page leaves no selection behind.
        selectedItems.clear();
    }

    /**
     * Empty: the media collections passed to this handler are ignored, since this page gets its
     * items from NewUserDataLoader.
     */
    @Override
    public final void handle(MediaCollection collection) {
    }

    /**
     * Back behaves like cancel but sends no analytics event; neither writes any guide preference.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(NewUserPicVideoActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void updateImageState() {

        // Confirm is usable only with at least one item selected.
        confirmButton.setEnabled(!selectedItems.isEmpty());
        // Fewer than all selected shows a count label, for example 3 of 10 formats 3; exactly all
        // shows the fixed R.string.hf label. If the selection were larger than the loader's list,
        // the label would be left as it was.
        if (selectedItems.size() < NewUserDataLoader.InstanceHolder.instance.getImages().size()) {
            confirmButton.setText(StringUtils.formatSafely(getString(R.string.am), selectedItems.size()));
        } else if (selectedItems.size() == NewUserDataLoader.InstanceHolder.instance.getImages().size()) {
            confirmButton.setText(R.string.hf);
        }
    }

    private void updateVideoState() {

        confirmButton.setEnabled(!selectedItems.isEmpty());
        if (selectedItems.size() < NewUserDataLoader.InstanceHolder.instance.getVideos().size()) {
            confirmButton.setText(StringUtils.formatSafely(getString(R.string.an), selectedItems.size()));
        } else if (selectedItems.size() == NewUserDataLoader.InstanceHolder.instance.getVideos().size()) {
            confirmButton.setText(R.string.hf);
        }
    }

    private View cancelView;

    @Override
    public final void onMediaSelectionChanged() {
        // Called by MediaGridAdapter after a tap; ticks the box only when every content item is
        // selected, and setChecked then runs the select-all listener with that value.
        selectAllCheckBox.setChecked(imageAdapter.getContentCount() == selectedItems.size());
        updateImageState();
    }

    @Override
    public final void onSelectionChanged() {
        // The MediaGridAdapter2 counterpart of onMediaSelectionChanged for the video list,
        // updating the video labels instead.
        selectAllCheckBox.setChecked(videoAdapter.getContentCount() == selectedItems.size());
        updateVideoState();
    }
}
