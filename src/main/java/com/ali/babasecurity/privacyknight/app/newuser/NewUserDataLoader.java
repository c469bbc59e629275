/*
 * Gathers apps, images and videos for the new-user flow in one shared instance and tells a
 * listener when all three have arrived. Each of the three public callbacks replaces its list, sets
 * its loaded flag and calls notifyIfReady. Readiness therefore needs every callback to have fired
 * at least once, in any order. The flags are never reset, so each later callback run notifies
 * again. The has* checks and countPendingTypes combine these lists with hidden-media and
 * locked-app state, and report which categories have items while nothing of that kind is hidden or
 * locked yet.
 */
package com.ali.babasecurity.privacyknight.app.newuser;

import com.ali.babasecurity.applock.core.manager.AppLockManager;
import com.ali.babasecurity.privacyknight.manager.media.MediaCollection;
import com.ali.babasecurity.privacyknight.manager.media.MediaHandler;
import com.ali.babasecurity.privacyknight.manager.media.MediaHider;
import com.ali.babasecurity.privacyknight.packages.PackageEntry;
import com.ali.babasecurity.privacyknight.packages.PackageListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class NewUserDataLoader {

    /**
     * Holder-class singleton: the instance is created when InstanceHolder is first touched. The
     * field is public and non-final, so callers share whatever it holds.
     */
    public static final class InstanceHolder {
        public static NewUserDataLoader instance = new NewUserDataLoader();
    }

    private NewUserDataLoader() {
    }

    boolean appsLoaded = false;
    boolean imagesLoaded = false;
    boolean videosLoaded = false;

    List<MediaCollection.MediaItem> images = new ArrayList<>();
    List<MediaCollection.MediaItem> videos = new ArrayList<>();
    List<PackageEntry> apps = new ArrayList<>();

    public MediaHandler imageCallback = new MediaHandler() {
        @Override public void handle(MediaCollection collection) {
            images.clear();
            images.addAll(collection.getItems());
            // Sorted with MediaItem.compareByDate, so the list order follows that method's
            // direction; the raw Comparator needs the casts.
            Collections.sort(images, new Comparator() {
                @Override public int compare(Object left, Object right) {
                    return ((MediaCollection.MediaItem)left).compareByDate(
                            ((MediaCollection.MediaItem)right));
                }
            });
            imagesLoaded = true;
            notifyIfReady();
        }
    };
    public MediaHandler videoCallback = new MediaHandler() {
        @Override public void handle(MediaCollection collection) {
            videos.clear();
            videos.addAll(collection.getItems());
            Collections.sort(videos, new Comparator() {
                @Override public int compare(Object o1, Object o2) {
                    return ((MediaCollection.MediaItem)o1).compareByDate(((MediaCollection.MediaItem)o2));
                }
            });
            videosLoaded = true;
            notifyIfReady();
        }
    };
    public PackageListener appCallback = new PackageListener() {
        // Add, remove and change events are ignored; only a full list load refills apps.
        @Override public void onItemAdded(PackageEntry entry, int position) {
        }

        @Override public void onItemRemoved(PackageEntry entry, int position) {
        }

        @Override public void onItemChanged(PackageEntry entry, int position) {
        }

        @Override public void onListLoaded(List<PackageEntry> packageEntries) {
            apps.clear();
            for (PackageEntry p : packageEntries) {
                // Only entries whose type is 3 are kept; every other package is dropped.
                if (p.type == 3) {
                    apps.add(p);
                }
            }
            appsLoaded = true;
            notifyIfReady();
        }
    };

    public final List<PackageEntry> getApps() {
        // The lists start non-null, so these checks only matter if a field is later reassigned to
        // null.
        if (apps == null) apps = new ArrayList<>(15);
        return apps;
    }

    public final List<MediaCollection.MediaItem> getImages() {
        if (images == null) images = new ArrayList<>(15);
        return images;
    }

    public final List<MediaCollection.MediaItem> getVideos() {
        if (videos == null) videos = new ArrayList<>(15);
        return videos;
    }

    DataReadyListener listener;

    /**
     * A null listener detaches; nothing is queued for it meanwhile.
     */
    public final void setListener(DataReadyListener listener) {
        this.listener = listener;
    }

    // Notifies the listener once apps, images and videos have all been loaded.
    final void notifyIfReady() {
        // A listener set after readiness gets no call until one of the callbacks runs again.
        if (appsLoaded && imagesLoaded && videosLoaded && listener != null) {
            countPendingTypes();
            listener.onDataReady();
        }
    }

    interface DataReadyListener {
        void onDataReady();
    }

    public final boolean hasImages() {
        // True only when at least one image was loaded and MediaHider reports no hidden files
        // counted under 3; a single hidden file makes it false however many images remain.
        return !getImages().isEmpty() && (MediaHider.getInstance()
                .countHiddenFiles(3) <= 0);
    }

    public final boolean hasVideos() {
        return !getVideos().isEmpty() && (MediaHider.getInstance()
                .countHiddenFiles(4) <= 0);
    }

    public final boolean hasUnlockedApps() {
        // False as soon as any package is locked, whether or not that package is one of the loaded
        // apps.
        return !getApps().isEmpty() && AppLockManager.getInstance().getLockedPackages().isEmpty();
    }

    /**
     * Ranges from 0 to 3; for example, apps present with nothing locked, images present with none
     * hidden, and no videos gives 2.
     */
    public final int countPendingTypes() {
        int count = 0;
        if (hasUnlockedApps()) count++;
        if (hasImages()) count++;
        if (hasVideos()) count++;
        return count;
    }

}
