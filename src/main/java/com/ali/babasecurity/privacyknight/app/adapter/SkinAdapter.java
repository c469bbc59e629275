/*
 * Adapts a list of skins to a RecyclerView in one of two modes: mode 0 lists local skins that can
 * be applied or deleted, and mode 1 lists online skins that can be downloaded with a progress
 * readout. Confirmation dialogs do not act directly. Each button carries a Message to the
 * adapter's own Handler, with a PendingAction as its payload, and handleMessage picks the work
 * from the button pressed and the action code. Items whose state is 3 are hidden. getItemCount and
 * getShownItem must skip them in the same way so that positions line up. setItems replaces the
 * list and, in mode 1, makes sure the download manager is running.
 */
package com.ali.babasecurity.privacyknight.app.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.RemoteSkinTable;
import com.ali.babasecurity.privacyknight.app.view.HProgressBar;
import com.ali.babasecurity.privacyknight.app.view.MessageDialog;
import com.ali.babasecurity.privacyknight.manager.skin.SkinItem;
import com.ali.babasecurity.privacyknight.manager.skin.SkinManager;
import com.ali.babasecurity.privacyknight.util.FileSizeFormatter;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.ali.babasecurity.util.BitmapLoader;
import com.ali.babasecurity.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkinAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Handler.Callback {
    private static final String TAG = SkinAdapter.class.getSimpleName();
    /**
     * Selects the branch in onBindViewHolder and whether setItems starts the download manager.
     * Only 0 and 1 bind anything; any other value leaves rows unbound.
     */
    public int mode = 0;
    /**
     * Holds every item, including hidden state-3 items. Adapter positions therefore are not
     * indexes into this list and must go through getShownItem.
     */
    public List<SkinItem> items = new ArrayList<>(2);
    Activity activity = null;
    Handler handler = null;
    private LayoutInflater inflater = null;
    /**
     * Scratch value that is overwritten on each mode-1 bind. It holds the raw, possibly
     * Base64-encoded, name of the row being bound.
     */
    private String itemName;

    public SkinAdapter(Activity activity) {
        this.activity = activity;
        // The Handler is bound to the Looper of the constructing thread, so the adapter must be
        // built on a thread with a Looper. Dialog button messages are then delivered to
        // handleMessage on that thread.
        this.handler = new Handler(this);
        this.inflater = LayoutInflater.from(activity);
    }

    /**
     * Does nothing while the activity is finishing. Each button gets a Message whose what is the
     * button constant and whose obj is userData, so handleMessage can tell both which button was
     * pressed and which action it confirms.
     */
    public final void showConfirmDialog(String title, String message, String positiveButton, String negativeButton,
                                        Object userData) {
        if (!this.activity.isFinishing()) {
            MessageDialog dialog = new MessageDialog.AlertDialogBuilder(this.activity).create();
            dialog.setTitle(title);
            dialog.setMessage(message);
            this.activity.getResources().getDrawable(R.drawable.m6);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButton, Message.obtain(this.handler, DialogInterface.BUTTON_NEGATIVE, userData));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButton, Message.obtain(this.handler, DialogInterface.BUTTON_POSITIVE, userData));
            dialog.show();
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        PendingAction pendingAction = (PendingAction) message.obj;
        switch (message.what) {
            // Only the downloaded-skin dialog built in onBindViewHolder has a neutral button, and
            // it carries action 3. Pressing it opens a second confirmation that carries action 4
            // for the same skin, so a delete always takes two confirmations.
            case DialogInterface.BUTTON_NEUTRAL:
                if (pendingAction.action == 3) {
                    showConfirmDialog(activity.getString(R.string.c4), pendingAction.skin.name + "?",
                            activity.getString(R.string.bk), activity.getString(R.string.ay), new PendingAction
                                    (4, pendingAction.skin, pendingAction.holder, pendingAction.position));
                    break;
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // Action 0 comes from the mobile-data download prompt, and action 3 from the apply
                // dialogs. Action 2 also applies, but only for a non-null skin.
                if (pendingAction.action == 0) {
                    downloadSkin(pendingAction.skin);
                } else if (pendingAction.action == 2) {
                    if (pendingAction.skin != null) {
                        applySkin(pendingAction.skin);
                    }
                } else if (pendingAction.action == 3) {
                    applySkin(pendingAction.skin);
                } else if (pendingAction.action == 4) {
                    SkinItem skin = pendingAction.skin;
                    // The delete is skipped if the activity is already finishing. The analytics
                    // event is still logged before the deletion result is known.
                    if (!activity.isFinishing()) {
                        Map<String, String> params = new HashMap<>(1);
                        params.put("skin_id", String.valueOf(skin.skinType));
                        StatisticsFacade.trackEvent("skin_delete", params);
                        SkinManager skinManager = SkinManager.getInstance();
                        // The database row, the in-memory list entry and the reloads happen only
                        // when deleteDir reports success. A failed directory delete leaves every
                        // record in place.
                        if (skin != null
                                && FileUtils.deleteDir(new File(SkinManager.getInstance()
                                .getSkinPath(skin.skinType)))) {
                            skinManager.context.getContentResolver().delete(RemoteSkinTable.getDeleteContentUri(),
                                    "skin_id=?", new String[] {String.valueOf(skin.skinType)});
                            skinManager.skinList.remove(skin);
                            // After removing the entry, the local list is reloaded with true and
                            // the online skins are fetched again, so both lists reflect the
                            // deletion.
                            skinManager.getSkinList(true);
                            skinManager.loadOnlineSkins();
                        }
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Copies the elements rather than keeping the caller's list, and a null list leaves the
     * adapter empty. Every call ends in a full notifyDataSetChanged.
     */
    public final void setItems(List<SkinItem> list) {
        this.items.clear();
        if (list != null) {
            this.items.addAll(list);
        }
        // In mode 1, the download manager is started only if it is not already running, so calling
        // setItems repeatedly does not start it twice.
        if (this.mode == 1 && !SkinManager.getInstance().downloadManager.isRunning()) {
            SkinManager.getInstance().downloadManager.start();
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // There is a single view type. Every row uses this layout, and each mode hides the widgets
        // it does not use.
        return new SkinViewHolder(this.inflater.inflate(R.layout.e0, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 final int position) {
        // Mode 0: an empty path means a built-in skin whose thumbnail comes from sortOrder as a
        // resource. Otherwise the thumbnail is preview_image.png inside the skin directory, and
        // Glide is used when BitmapLoader returns null.
        if (this.mode == 0) {
            SkinViewHolder skinViewHolder = (SkinViewHolder) holder;
            final SkinItem skinItem = getShownItem(position);
            skinViewHolder.progressBar.setVisibility(View.GONE);
            if (TextUtils.isEmpty(skinItem.path)) {
                Bitmap thumbnailBitmap = BitmapLoader.loadBitmap(this.activity, skinViewHolder.thumbnail, skinItem.sortOrder);
                if (thumbnailBitmap != null) {
                    skinViewHolder.thumbnail.setImageBitmap(thumbnailBitmap);
                } else {
                    Glide.with(this.activity).load(Integer.valueOf(skinItem.sortOrder)).diskCacheStrategy(DiskCacheStrategy.NONE).into(skinViewHolder.thumbnail);
                }
            } else {
                String skinPreviewImagePath = skinItem.path + File.separatorChar + "preview_image.png";
                File file = new File(skinPreviewImagePath);
                Bitmap previewBitmap = BitmapLoader.loadBitmap(this.activity, skinViewHolder.thumbnail, file);
                if (previewBitmap != null) {
                    skinViewHolder.thumbnail.setImageBitmap(previewBitmap);
                } else {
                    Glide.with(this.activity).load(file).diskCacheStrategy(DiskCacheStrategy.NONE).into(skinViewHolder.thumbnail);
                }
            }
            skinViewHolder.nameText.setText(skinItem.name);
            // The checkbox only mirrors whether this row is the current skin. It is never a user
            // toggle.
            if (skinItem.skinType == SkinManager.getInstance().getCurrentSkinType()) {
                skinViewHolder.checkBox.setChecked(true);
            } else {
                skinViewHolder.checkBox.setChecked(false);
            }
            // Clicking the current skin does nothing. Built-in skins get a two-button dialog. Downloaded
            // skins also get a neutral button, which leads to the delete confirmation.
            skinViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Tapping the skin that is already current does nothing.
                    if ((skinItem.skinType != SkinManager.getInstance().getCurrentSkinType())) {
                        SkinManager.getInstance();
                        if (SkinManager.isBuiltinSkinType(skinItem.skinType)) {
                            SkinAdapter.this.showConfirmDialog(SkinAdapter.this.activity.getString(R.string.m1), skinItem.name, SkinAdapter.this.activity
                                            .getString(R.string.m0),
                                    SkinAdapter.this.activity.getString(R.string.ay), new PendingAction(3, skinItem, null, 0));
                        } else {
                            SkinAdapter skinAdapter = SkinAdapter.this;
                            String title = SkinAdapter.this.activity.getString(R.string.m1);
                            String message = skinItem.name;
                            String applyText = SkinAdapter.this.activity.getString(R.string.m0);
                            String cancelText = SkinAdapter.this.activity.getString(R.string.ay);
                            String deleteText = SkinAdapter.this.activity.getString(R.string.bu);
                            // One PendingAction with code 3 is shared by all three buttons. In
                            // handleMessage, positive applies the skin, neutral opens the delete
                            // confirmation, and negative does nothing.
                            PendingAction pendingAction = new PendingAction(3, skinItem, null, 0);
                            if (!skinAdapter.activity.isFinishing()) {
                                MessageDialog dialog = new MessageDialog.AlertDialogBuilder(skinAdapter.activity).create();
                                dialog.setTitle(title);
                                dialog.setMessage(message);
                                skinAdapter.activity.getResources().getDrawable(R.drawable.m6);
                                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, Message.obtain(skinAdapter.handler, DialogInterface.BUTTON_NEGATIVE, pendingAction));
                                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, deleteText, Message.obtain(skinAdapter.handler, DialogInterface.BUTTON_NEUTRAL, pendingAction));
                                dialog.setButton(DialogInterface.BUTTON_POSITIVE, applyText, Message.obtain(skinAdapter.handler, DialogInterface.BUTTON_POSITIVE, pendingAction));
                                dialog.show();
                            }
                        }
                    }
                }
            });
            // The checkbox is made non-clickable, so a tap on it does not change its checked
            // state.
            skinViewHolder.checkBox.setClickable(false);
        } else if (this.mode == 1) {
            final SkinViewHolder skinViewHolder = (SkinViewHolder) holder;
            final SkinItem skinItem = getShownItem(position);
            skinViewHolder.checkBox.setVisibility(View.GONE);
            // Items in state 3 are left out of getItemCount and of getShownItem's positions.
            if (skinItem.info != null && skinItem.state != 3) {
                // Badge 1 and badge 2 pick different status icons, and any other value hides the
                // icon. The explicit GONE is needed because a recycled holder may still show an
                // earlier row's icon.
                if (skinItem.info.getBadge() == 1) {
                    skinViewHolder.statusIcon.setVisibility(View.VISIBLE);
                    skinViewHolder.statusIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.lv));
                } else if (skinItem.info.getBadge() == 2) {
                    skinViewHolder.statusIcon.setVisibility(View.VISIBLE);
                    skinViewHolder.statusIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.lx));
                } else {
                    skinViewHolder.statusIcon.setVisibility(View.GONE);
                }
                Glide.with(this.activity).load(skinItem.info.imageUrl).placeholder(this.activity.getResources().getDrawable(R.drawable.kt)).into(skinViewHolder.thumbnail);
                this.itemName = skinItem.info.name;
                // Encoded names are Base64-decoded and turned into a String with the platform
                // default charset.
                if (skinItem.info.nameEncoded) {
                    skinViewHolder.nameText.setText(new String(Base64.decode(this.itemName, Base64.DEFAULT)));
                } else {
                    skinViewHolder.nameText.setText(this.itemName);
                }
                if (skinItem.state == 1 || skinItem.state == 2) {
                    // Progress is shown as a percentage of info.size. For example, progress 512 of
                    // size 1024 gives 0.5 × 100 = 50, shown as "50%". In float math, a size of 0
                    // gives Infinity, which rounds to Integer.MAX_VALUE and is capped to 100,
                    // while 0 of 0 gives NaN, which rounds to 0.
                    int progress = Math.round(skinItem.progress * 1.0f / (skinItem.info.size * 1.0f) * 100.0f);
                    // Caps the value at 100 so the bar and the label never show more than a full
                    // download.
                    int percent = progress > 100 ? 100 : progress;
                    skinViewHolder.percentText.setVisibility(View.VISIBLE);
                    skinViewHolder.percentText.setText(String.format("%d", Integer.valueOf(percent)) + "%");
                    skinViewHolder.statusText.setVisibility(View.INVISIBLE);
                    skinViewHolder.progressBar.setProgress(percent);
                } else {
                    // Any state other than 1 or 2 resets the bar to zero and shows the m4 label,
                    // which is also the confirm text of the mobile-data prompt. The hidden percent
                    // text is still reset to "0%".
                    skinViewHolder.progressBar.setProgress(0.0f);
                    skinViewHolder.statusText.setVisibility(View.VISIBLE);
                    skinViewHolder.statusText.setText(R.string.m4);
                    skinViewHolder.percentText.setVisibility(View.INVISIBLE);
                    skinViewHolder.percentText.setText(String.format("%d", Integer.valueOf(0)) + "%");
                }
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // "connectivity" is the system service name for ConnectivityManager. A
                        // null manager is treated like having no active network.
                        ConnectivityManager connectivityManager = (ConnectivityManager) SkinAdapter.this.activity.getSystemService
                                ("connectivity");
                        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
                        boolean onMobileNetwork;
                        // A mobile connection: ask before downloading
                        if (activeNetworkInfo != null && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            onMobileNetwork = true;
                        } else {
                            onMobileNetwork = false;
                        }
                        if (onMobileNetwork) {
                            // Action 0 makes the positive button of this prompt call downloadSkin.
                            // The holder and position ride along in the action.
                            PendingAction pendingAction = new PendingAction(0, skinItem, skinViewHolder, position);
                            String name = skinItem.info.name;
                            if (skinItem.info.nameEncoded) {
                                name = new String(Base64.decode(name, Base64.DEFAULT));
                            }
                            SkinAdapter.this.showConfirmDialog(SkinAdapter.this.activity.getResources().getString(R.string.c4), SkinAdapter.this.activity.getString(R
                                            .string.mh,
                                    name, FileSizeFormatter.formatFileSize(skinItem.info.size)), SkinAdapter.this.activity.getString(R.string.m4), SkinAdapter
                                            .this.activity.getString(R.string.m3), pendingAction);
                        } else {
                            SkinAdapter.this.downloadSkin(skinItem);
                        }
                    }
                };
                // The progress bar and the thumbnail share one listener, so tapping either one
                // starts the same download flow.
                skinViewHolder.progressBar.setOnClickListener(onClickListener);
                skinViewHolder.thumbnail.setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * Online skins are applied by their info.id, and local skins without info by their skinType.
     */
    private static void applySkin(SkinItem skinItem) {
        if (skinItem.info != null) {
            SkinManager.getInstance().setSkinType(skinItem.info.id);
        } else {
            SkinManager.getInstance().setSkinType(skinItem.skinType);
        }
    }

    /**
     * Reads skinItem.info.id for the analytics event, so it needs an item that has online info.
     * The boolean returned by the download manager chooses which of two toasts is shown.
     */
    final void downloadSkin(SkinItem skinItem) {
        Map<String, String> params = new HashMap<>(1);
        params.put("skin_id", String.valueOf(skinItem.info.id));
        StatisticsFacade.trackEvent("skin_download", params);
        if (!SkinManager.getInstance().downloadManager.download(skinItem)) {
            Toasts.showShortRes(activity, R.string.i8);
        } else {
            Toasts.showShortRes(activity, R.string.m2);
        }
    }

    @Override
    public int getItemCount() {
        // Counts only items whose state is not 3, which matches the positions getShownItem walks.
        int count = 0;
        for (SkinItem skinItem : this.items) {
            count = skinItem.state != 3 ? count + 1 : count;
        }
        return count;
    }

    /**
     * The item at an adapter position, counting only items getItemCount counts (state not 3).
     */
    private SkinItem getShownItem(int position) {
        // For example, with states [3, 0, 3, 1], position 1 skips index 0, counts index 1 as shown
        // position 0, skips index 2, and returns index 3.
        int shownIndex = 0;
        for (SkinItem skinItem : this.items) {
            if (skinItem.state != 3) {
                if (shownIndex == position) {
                    return skinItem;
                }
                shownIndex++;
            }
        }
        // Reached only when the position is past every visible item. It then indexes the raw list,
        // which can return a hidden item or throw IndexOutOfBoundsException when the position is
        // past the list's end.
        return this.items.get(position);
    }

    /**
     * Carries the context of a confirmation to handleMessage. Codes 0, 2, 3 and 4 are handled
     * there. handleMessage reads only action and skin, and it copies holder and position into the
     * delete action.
     */
    public static final class PendingAction {
        final int action;
        final SkinViewHolder holder;
        final int position;
        final SkinItem skin;

        public PendingAction(int action, SkinItem skinItem, SkinViewHolder skinViewHolder, int pos) {
            this.holder = skinViewHolder;
            this.skin = skinItem;
            this.position = pos;
            this.action = action;
        }
    }

    /**
     * Looks up each row's widgets once when the holder is created. Both modes share these fields,
     * so a view one mode does not use may still be present but hidden.
     */
    public final class SkinViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox = null;
        public ImageView statusIcon = null;
        public TextView nameText = null;
        public HProgressBar progressBar = null;
        public TextView percentText = null;
        public TextView statusText = null;
        public ImageView thumbnail = null;

        public SkinViewHolder(View view) {
            super(view);
            this.progressBar = (HProgressBar) view.findViewById(R.id.us);
            this.statusIcon = (ImageView) view.findViewById(R.id.uq);
            this.thumbnail = (ImageView) view.findViewById(R.id.uo);
            this.checkBox = (CheckBox) view.findViewById(R.id.uv);
            this.nameText = (TextView) view.findViewById(R.id.ur);
            this.statusText = (TextView) view.findViewById(R.id.uu);
            this.percentText = (TextView) view.findViewById(R.id.ut);
        }
    }
}
