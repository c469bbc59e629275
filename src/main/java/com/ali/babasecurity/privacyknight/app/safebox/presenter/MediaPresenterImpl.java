/*
 * Presenter that drives a SafeboxView for one media mode. Load requests go through
 * MediaOperatorImpl and come back either to handle or to an inner handler, while the file
 * operations hand lists to the MediaHider singleton together with an observer. Loading results are
 * reshaped into month groups or per-folder summaries. View updates from loads, moveItems and the
 * restore methods are posted to a main-looper handler. Each callback reads view when it runs, so
 * release stops later updates from reaching the view without cancelling any work already started.
 */
package com.ali.babasecurity.privacyknight.app.safebox.presenter;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.safebox.action.MediaOperator;
import com.ali.babasecurity.privacyknight.app.safebox.action.MediaOperatorImpl;
import com.ali.babasecurity.privacyknight.app.safebox.item.VaultItem;
import com.ali.babasecurity.privacyknight.app.safebox.view.SafeboxView;
import com.ali.babasecurity.privacyknight.util.StringUtils;
import com.ali.babasecurity.privacyknight.manager.media.MediaCollection;
import com.ali.babasecurity.privacyknight.manager.media.MediaHandler;
import com.ali.babasecurity.privacyknight.manager.media.MediaHider;
import com.ali.babasecurity.privacyknight.manager.media.MediaObserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MediaPresenterImpl implements MediaPresenter, MediaHandler {
    /**
     * Main-looper handler through which every loading, move and restore callback posts its view
     * update.
     */
    Handler mainHandler;
    /**
     * Cleared by release; each callback checks it for null at the moment it runs, not when the
     * operation starts.
     */
    SafeboxView view;
    private MediaOperator operator;
    /**
     * Passed unchanged to MediaOperator and MediaHider; it also picks the time field in handle and
     * the message in purgeItems.
     */
    int mode;

    /**
     * The handler is bound to the main looper whatever thread builds the presenter. mode is the mode;
     * modes 3 and 4 take item times from dateTaken (seconds), modes 1 and 2 from duration (ms).
     */
    public MediaPresenterImpl(SafeboxView safeboxView, int mode) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.view = safeboxView;
        // Each presenter gets its own MediaOperatorImpl, which keeps no fields and fetches
        // MediaHider.getInstance on every call.
        this.operator = new MediaOperatorImpl();
        this.mode = mode;
    }

    /**
     * Receives the collection from the operator calls in loadAll and loadFolder. The grouping runs
     * on the calling thread and only the view update is posted. Because LinkedHashMap keeps
     * insertion order, groups appear in the order their month is first met, and each group's items
     * keep their input order.
     */
    @Override
    public final void handle(final MediaCollection collection) {
        // items is a flat copy of the collection, handed to the view alongside the grouped list so
        // it gets both.
        final List<MediaCollection.MediaItem> items = new ArrayList<>();
        final List<VaultItem> groupedItems = new ArrayList<>();
        items.addAll(collection.getItems());
        Map groups = new LinkedHashMap();
        // Calendar.getInstance uses the default time zone, so the month and year, and hence the
        // grouping, follow the device's zone.
        Calendar calendar = Calendar.getInstance();
        for (MediaCollection.MediaItem mediaItem : collection.getItems()) {
            VaultItem vaultItem = new VaultItem(mediaItem);
            if (mode == 3 || mode == 4) {
                // dateTaken is in seconds, so for example 5 becomes 5000 ms; the long literal
                // keeps the product in long arithmetic.
                vaultItem.time = mediaItem.dateTaken * 1000L;
            } else {
                vaultItem.time = mediaItem.duration;
            }
            // Grouping uses the item's time in milliseconds set just above. MONTH (zero-based) and
            // YEAR are joined with no separator.
            calendar.setTimeInMillis(vaultItem.time);
            // Group key: month followed by year.
            String groupKey = String.valueOf(calendar.get(Calendar.MONTH)) + String.valueOf(calendar.get(Calendar.YEAR));
            if (groups.containsKey(groupKey)) {
                ((List) groups.get(groupKey)).add(vaultItem);
            } else {
                ArrayList group = new ArrayList();
                group.add(vaultItem);
                groups.put(groupKey, group);
            }
        }
        // Builds the flat list the view shows. For example, a group holding items a and b, then a
        // group holding c, yields header(a.time), a, b, header(c.time), c.
        for (Map.Entry entry : (Set<Map.Entry>) groups.entrySet()) {
            List group = (List) entry.getValue();
            // Each group starts with a header carrying the time of its first item.
            groupedItems.add(new VaultItem(((VaultItem) group.get(0)).time));
            groupedItems.addAll(group);
        }
        // Both lists are final locals captured by the runnable, and showGroups runs before
        // hideLoading.
        this.mainHandler.post(new Runnable() {
            public final void run() {
                if (view != null) {
                    view.showGroups(items, groupedItems);
                    view.hideLoading();
                }

            }
        });
    }

    /**
     * Results arrive at handle on this presenter. MediaOperatorImpl reads modes 1 and 2 as types 3
     * and 4, but handle still checks this.mode, so modes 1 and 2 take their times from duration.
     */
    @Override
    public void loadAll() {
        if (this.view != null) {
            this.view.showLoading();
        }
        this.operator.runOperation(this.mode, this);
    }

    /**
     * MediaOperatorImpl.runPathOperation reaches MediaHider only for modes 1 and 2. With any other
     * mode nothing calls back, so the loading shown here is not hidden by this presenter.
     */
    @Override
    public void loadFolder(String folder) {
        if (this.view != null) {
            this.view.showLoading();
        }
        this.operator.runPathOperation(this.mode, folder, this);
    }

    /**
     * Uses a null path and its own handler instead of handle, so the view gets showItems with
     * folder summaries rather than grouped items. As with loadFolder, a call back happens only for
     * modes 1 and 2.
     */
    @Override
    public void loadDuplicates() {
        if (this.view != null) {
            this.view.showLoading();
        }
        this.operator.runPathOperation(this.mode, null, new MediaHandler() {
            @Override
            public void handle(MediaCollection collection) {
                // An empty result only hides loading; showItems is not called, so the view keeps
                // whatever it showed before.
                if (collection.getItems().isEmpty()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                view.hideLoading();
                            }
                        }
                    });
                } else {
                    // First entry summarises all items; the rest are one per folder with its item count.
                    final List<MediaCollection.MediaItem> list = new ArrayList<>();
                    // The HashMap is keyed by bucketId, so folder entries after the summary come
                    // in no fixed order, and items whose bucketId is null share one entry.
                    Map<String, MediaCollection.MediaItem> folders = new HashMap<>();
                    // height serves as a count. For example, items in buckets A, A, B give a
                    // summary with height 3 and the first item's path as title, then A with height
                    // 2 and B with height 1.
                    MediaCollection.MediaItem summary = new MediaCollection.MediaItem();
                    summary.height = collection.getItems().size();
                    if (!collection.getItems().isEmpty()) {
                        summary.title = collection.getItems().get(0).path;
                    }
                    list.add(summary);
                    for (MediaCollection.MediaItem item : collection.getItems()) {
                        // A folder's cover (title), count (height) and dateTaken come from its
                        // first item in input order.
                        if (!folders.containsKey(item.bucketId)) {
                            MediaCollection.MediaItem folder = new MediaCollection.MediaItem();
                            folder.height = 1;
                            folder.title = item.path;
                            folder.bucketId = item.bucketId;
                            folder.bucketName = item.bucketName;
                            folder.dateTaken = item.dateTaken;
                            folders.put(item.bucketId, folder);
                        } else {
                            folders.get(item.bucketId).height++;
                        }
                    }
                    for (Map.Entry<String, MediaCollection.MediaItem> entry : folders.entrySet()) {
                        list.add(entry.getValue());
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                view.showItems(list);
                                view.hideLoading();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Copies the list and hands it to MediaHider.deleteFiles, so later changes to the caller's
     * list stay out of what is passed. Per-item counts are ignored, and only completion reaches
     * the view, posted to the main thread as onComplete then hideLoading.
     */
    @Override
    public void moveItems(List<MediaCollection.MediaItem> items) {
        if (this.view != null) {
            this.view.showLoading();
        }
        final List<MediaCollection.MediaItem> copy = new ArrayList<>();
        copy.addAll(items);
        MediaHider.getInstance().deleteFiles(copy, this.mode, new MediaObserver() {
            @Override
            public void onCountsChanged(int success, int total) {
            }

            @Override
            public void onMediaLoaded(List<MediaCollection.MediaItem> mediaItems) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (MediaPresenterImpl.this.view != null) {
                            MediaPresenterImpl.this.view.onComplete();
                            MediaPresenterImpl.this.view.hideLoading();
                        }
                    }
                });
            }
        });
    }

    /**
     * Passes the caller's list itself, not a copy, to exportFiles, and the list the observer
     * returns goes to showRestored.
     */
    @Override
    public void restoreItems(List<MediaCollection.MediaItem> items) {
        if (this.view != null) {
            this.view.showLoading();
        }
        MediaHider.getInstance().exportFiles(items, this.mode, new MediaObserver() {
            @Override
            public void onCountsChanged(int success, int total) {
            }

            @Override
            public void onMediaLoaded(final List<MediaCollection.MediaItem> restored) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (MediaPresenterImpl.this.view != null) {
                            MediaPresenterImpl.this.view.showRestored(restored);
                            MediaPresenterImpl.this.view.hideLoading();
                        }
                    }
                });
            }
        });
    }

    /**
     * Wraps the item in a one-element list for exportFiles, and shows only the first entry of what
     * comes back.
     */
    @Override
    public void restoreItem(MediaCollection.MediaItem item) {
        if (this.view != null) {
            this.view.showLoading();
        }
        final List<MediaCollection.MediaItem> single = new ArrayList<>();
        single.add(item);
        MediaHider.getInstance().exportFiles(single, this.mode, new MediaObserver() {
            @Override
            public void onCountsChanged(int success, int total) {
            }

            @Override
            public void onMediaLoaded(final List<MediaCollection.MediaItem> restored) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Loading is hidden whether or not the export produced a file.
                        if (MediaPresenterImpl.this.view != null) {
                            if (!restored.isEmpty()) {
                                MediaPresenterImpl.this.view.showItem(restored.get(0));
                            }
                            MediaPresenterImpl.this.view.hideLoading();
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows a progress dialog instead of the loading indicator and passes a copy to
     * MediaHider.restoreFiles. These callbacks call the view directly instead of posting through
     * mainHandler, so they run on whatever thread MediaHider calls the observer from.
     */
    @Override
    public void deleteItems(List<MediaCollection.MediaItem> items) {
        if (this.view != null) {
            this.view.showProgressDialog();
        }
        final List<MediaCollection.MediaItem> copy = new ArrayList<>();
        copy.addAll(items);
        MediaHider.getInstance().restoreFiles(copy, this.mode, new MediaObserver() {
            @Override
            public void onCountsChanged(int success, int total) {
                if (MediaPresenterImpl.this.view != null) {
                    MediaPresenterImpl.this.view.onProgress(success, total);
                }
            }

            @Override
            public void onMediaLoaded(List<MediaCollection.MediaItem> list) {
                if (MediaPresenterImpl.this.view != null) {
                    MediaPresenterImpl.this.view.onComplete();
                    MediaPresenterImpl.this.view.hideProgressDialog();
                }
            }
        });
    }

    /**
     * Passes the caller's list to MediaHider.hideFiles. As in deleteItems, progress and completion
     * call the view directly on the observer's thread.
     */
    @Override
    public void purgeItems(List<MediaCollection.MediaItem> items) {
        if (this.view != null) {
            this.view.showProgressDialog();
        }
        MediaHider.getInstance().hideFiles(items, this.mode, new MediaObserver() {
            @Override
            public void onCountsChanged(int success, int total) {
                if (MediaPresenterImpl.this.view != null) {
                    MediaPresenterImpl.this.view.onProgress(success, total);
                }
            }

            @Override
            public void onMediaLoaded(List<MediaCollection.MediaItem> items) {
                if (MediaPresenterImpl.this.view != null) {
                    // The dialog is hidden before onDeleteComplete, and any message is shown after
                    // both.
                    MediaPresenterImpl.this.view.hideProgressDialog();
                    MediaPresenterImpl.this.view.onDeleteComplete();
                    // The count is the size of the list the observer returns. Other modes leave
                    // message empty, so none is shown.
                    String message = "";
                    if (MediaPresenterImpl.this.mode == 1) {
                        message = StringUtils.formatSafely(PrivacyShieldApplication.getInstance().getResources().getString(R.string.ir), Integer.valueOf(items.size()));
                    } else if (MediaPresenterImpl.this.mode == 2) {
                        message = StringUtils.formatSafely(PrivacyShieldApplication.getInstance().getResources().getString(R.string.nx), Integer.valueOf(items.size()));
                    }
                    if (!TextUtils.isEmpty(message)) {
                        MediaPresenterImpl.this.view.showMessage(message);
                    }
                }
            }
        });
    }

    /**
     * Drops only the view: operations already started keep running and their callbacks then skip
     * it. A load or file method called afterwards still runs, but it makes no view updates.
     */
    @Override
    public void release() {
        this.view = null;
    }
}
