/*
 * Shows the online skin list and, when that list is empty, a six-checkbox feedback form. onCreate
 * registers with SkinManager for list results and download events, and onDestroy removes both
 * registrations. onViewCreated either shows the error view or starts a remote load behind a
 * loading indicator. onSkinListLoaded then switches between the error view, the empty form and the
 * filled list. onTick reacts to download events on the UI thread by taking the first item in state
 * 3 out of the list, rebuilding SkinManager's list and offering a confirm dialog. Feedback from
 * the empty form or from the menu dialog is sent as one analytics event with the same name.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.LockSkinActivity;
import com.ali.babasecurity.privacyknight.app.adapter.SkinAdapter;
import com.ali.babasecurity.privacyknight.manager.skin.SkinDownloadManager;
import com.ali.babasecurity.privacyknight.manager.skin.SkinItem;
import com.ali.babasecurity.privacyknight.manager.skin.SkinListListener;
import com.ali.babasecurity.privacyknight.manager.skin.SkinManager;
import com.ali.babasecurity.privacyknight.util.Toasts;
import com.ali.babasecurity.util.DeviceUtils;
import com.ali.babasecurity.util.NetworkUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * onDownloadFailed and onTick post their work through runOnUiThread before touching views.
 * onSkinListLoaded touches views directly, without posting.
 */
public class ThemeFragment extends BaseFragment implements SkinListListener, SkinDownloadManager.DownloadListener2 {
    private static final String TAG = ThemeFragment.class.getSimpleName();
    /**
     * Set in onCreateView. Every later findViewById goes through it, so onViewCreated relies on
     * onCreateView having run first.
     */
    private View rootView = null;
    /**
     * Built in onCreate rather than with the view, so the field is already set when list callbacks
     * or onTick use it.
     */
    private SkinAdapter adapter = null;
    private View errorView = null;
    private View noSkinView = null;
    private View retryButton = null;
    private View submitButton = null;
    private CheckBox sexHotCheckBox = null;
    private CheckBox romanticCheckBox = null;
    private CheckBox fruitSweetCheckBox = null;
    private CheckBox metalFeelCheckBox = null;
    private CheckBox rainbowCheckBox = null;
    private CheckBox natureSceneryCheckBox = null;
    private View sexHotRow = null;
    private View romanticRow = null;
    private View fruitSweetRow = null;
    private View metalFeelRow = null;
    private View rainbowRow = null;
    private View natureSceneryRow = null;
    /**
     * Used as the loading indicator: showLoadingView is the only code that changes its visibility.
     */
    private View emptyView;
    private ContentObserver contentObserver = null;
    /**
     * One listener is shared by all six rows, so tapping anywhere on a row toggles that row's
     * checkbox. Taps are ignored while the fragment is detached or has no activity.
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View view) {
            boolean natureState;
            // Starts true and is cleared only when the box is already checked, so setChecked
            // always inverts the box. For example, a checked box gives newState false and ends up
            // unchecked.
            boolean newState = true;
            if(ThemeFragment.this.isAdded() && ThemeFragment.this.getActivity() != null) {
                CheckBox checkBox;
                if(view == ThemeFragment.this.sexHotRow) {
                    checkBox = ThemeFragment.this.sexHotCheckBox;
                    if(ThemeFragment.this.sexHotCheckBox.isChecked()) {
                        newState = false;
                    }

                    checkBox.setChecked(newState);
                }
                else if(view == ThemeFragment.this.romanticRow) {
                    checkBox = ThemeFragment.this.romanticCheckBox;
                    if(ThemeFragment.this.romanticCheckBox.isChecked()) {
                        newState = false;
                    }

                    checkBox.setChecked(newState);
                }
                else if(view == ThemeFragment.this.fruitSweetRow) {
                    checkBox = ThemeFragment.this.fruitSweetCheckBox;
                    if(ThemeFragment.this.fruitSweetCheckBox.isChecked()) {
                        newState = false;
                    }

                    checkBox.setChecked(newState);
                }
                else if(view == ThemeFragment.this.metalFeelRow) {
                    checkBox = ThemeFragment.this.metalFeelCheckBox;
                    if(ThemeFragment.this.metalFeelCheckBox.isChecked()) {
                        newState = false;
                    }

                    checkBox.setChecked(newState);
                }
                else if(view == ThemeFragment.this.rainbowRow) {
                    checkBox = ThemeFragment.this.rainbowCheckBox;
                    if(ThemeFragment.this.rainbowCheckBox.isChecked()) {
                        newState = false;
                    }

                    checkBox.setChecked(newState);
                }
                else {
                    // A view that is none of the six rows changes nothing.
                    if(view != ThemeFragment.this.natureSceneryRow) {
                        return;
                    }

                    checkBox = ThemeFragment.this.natureSceneryCheckBox;
                    if(ThemeFragment.this.natureSceneryCheckBox.isChecked()) {
                        natureState = false;
                    }
                    else {

                        natureState = true;
                    }
                    checkBox.setChecked(natureState);
                }
            }
        }
    };
    /**
     * The listeners installed after show() reach the dialog through this field rather than through
     * a local variable.
     */
    AlertDialog dialog;
    /**
     * Maps each option label to its ticked state. It is rebuilt with all values false every time
     * the menu item opens the dialog.
     */
    HashMap<String, Boolean> selectedOptions;

    @Override
    protected final Menu inflateMenu(final MenuInflater menuInflater, final Menu menu) {
        menuInflater.inflate(R.menu.h, menu);
        menu.findItem(R.id.vy).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The submit step reads indices 0 to 5 of this array, so it must hold at least six
                // labels.
                final String[] optionLabels = ThemeFragment.this.getResources().getStringArray(R.array.h);
                final AlertDialog.Builder builder = new AlertDialog.Builder(ThemeFragment.this.getActivity());
                // Every choice starts unticked, matching the false values put into selectedOptions
                // below.
                boolean[] choices = new boolean[optionLabels.length];
                for(int i = 0; i < optionLabels.length; ++i) {
                    choices[i] = false;
                }

                builder.setTitle(ThemeFragment.this.getString(R.string.j0));
                ThemeFragment.this.selectedOptions = new HashMap<>();
                // The labels are the map keys, so two identical labels would share one entry.
                for(String feedbackOption : optionLabels) {
                    ThemeFragment.this.selectedOptions.put(feedbackOption.toString(), Boolean.valueOf(false));
                }

                builder.setMultiChoiceItems(optionLabels, choices, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                        // which is the position of the tapped item in optionLabels, so the entry
                        // for that label follows the tick state.
                        ThemeFragment.this.selectedOptions.put(optionLabels[which].toString(), Boolean.valueOf(isChecked));
                    }
                });
                // Both buttons start with null listeners and are replaced after show(), so a click
                // does not close the dialog on its own.
                builder.setPositiveButton(R.string.ms, null);
                builder.setNegativeButton(R.string.ay, null);
                ThemeFragment.this.dialog = builder.create();
                ThemeFragment.this.dialog.show();
                // getButton returns null until show() has run, so this must come after it.
                // Replacing the default listener lets the dialog stay open when nothing is ticked.
                ThemeFragment.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If the fragment has been detached, the dialog just closes and nothing is
                        // sent.
                        if(!ThemeFragment.this.isAdded()) {
                            ThemeFragment.this.dialog.dismiss();
                        }
                        else if(NetworkUtils.isNetworkAvailable(ThemeFragment.this.getContext())) {
                            // Sending needs at least one ticked option. Otherwise the toast mt
                            // appears and the dialog stays open.
                            boolean checked = false;
                            for(Boolean item : ThemeFragment.this.selectedOptions.values()) {
                                if(item.booleanValue()) {
                                    checked = true;
                                    break;
                                }
                            }
                            if(checked) {
                                StringBuilder stringBuilder = new StringBuilder();
                                // Values are read by label position: index 0 is sex_hot, 1
                                // metal_feel, 2 romantic, 3 rainbow, 4 fruit_sweet, 5
                                // nature_scenery. If only the second label is ticked, the result
                                // is "sex_hot:false metal_feel:true romantic:false rainbow:false
                                // fruit_sweet:false nature_scenery:false".
                                stringBuilder.append("sex_hot:").append(String.valueOf(ThemeFragment.this.selectedOptions.get(optionLabels[0]))).append(" metal_feel:").append(String.valueOf(ThemeFragment.this.selectedOptions.get(optionLabels[1]))).append(" romantic:").append(String.valueOf(ThemeFragment.this.selectedOptions.get(optionLabels[2]))).append(" rainbow:").append(String.valueOf(ThemeFragment.this.selectedOptions.get(optionLabels[3]))).append(" fruit_sweet:").append(String.valueOf(ThemeFragment.this.selectedOptions.get(optionLabels[4]))).append(" nature_scenery:").append(String.valueOf(ThemeFragment.this.selectedOptions.get(optionLabels[5])));
                                Map<String, String> args = new HashMap<>(3);
                                args.put("skin_submit_data", stringBuilder.toString());
                                args.put("country_code", DeviceUtils.getCountry(ThemeFragment.this.getContext()));
                                // "FeedbackButton" marks this source, as opposed to
                                // "EmptyRemoteSkinPage" from the empty-page form, which sends the
                                // same event name.
                                args.put("theme_feedback_resource", "FeedbackButton");
                                StatisticsFacade.trackEvent("skin_empty_submit", args);
                                Toasts.showShortRes(ThemeFragment.this.getContext(), R.string.mu);
                                ThemeFragment.this.dialog.dismiss();
                            }
                            else {
                                Toasts.showShortRes(ThemeFragment.this.getContext(), R.string.mt);
                            }
                        }
                        else {
                            // Without a network the dialog closes and the ticked choices are
                            // dropped.
                            Toasts.showShortRes(ThemeFragment.this.getContext(), R.string.ht);
                            ThemeFragment.this.dialog.dismiss();
                        }
                    }
                });
                ThemeFragment.this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ThemeFragment.this.dialog.dismiss();
                    }
                });
                // Counted on every tap of the menu item, whether or not feedback is later sent.
                StatisticsFacade.trackEvent("click_theme_feedback_icon");
                return true;
            }
        });
        return menu;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode 1 is set on the adapter before any items reach it.
        this.adapter = new SkinAdapter(this.getActivity());
        this.adapter.mode = 1;
        // Both registrations last until onDestroy, so callbacks can arrive at any point between
        // the two.
        SkinManager.getInstance().addListListener(this);
        SkinManager skinManager = SkinManager.getInstance();
        if(this != null) {
            skinManager.downloadManager.addListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        this.rootView = layoutInflater.inflate(R.layout.c5, viewGroup, false);
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes both registrations made in onCreate, so SkinManager stops calling back into this
        // fragment.
        SkinManager.getInstance().removeListListener(this);
        SkinManager skinManager = SkinManager.getInstance();
        if(this != null) {
            skinManager.downloadManager.removeListener(this);
        }
    }

    @Override
    public final void onDownloadFailed() {
        final Activity activity = this.getActivity();
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(ThemeFragment.this.isAdded()) {
                        Toasts.showShortRes(activity, R.string.mi);
                    }
                }
            });
        }
    }

    @Override
    public final void onSkinListLoaded(int errorCode, int loadType, List<SkinItem> skins) {
        if(errorCode == 0 && loadType == 1) {
            if(this.isAdded()) {
                this.showErrorView(false);
                // A null list is treated like an empty one and still goes to the adapter.
                if(skins != null && skins.size() > 0) {
                    this.showEmptyView(false);
                    this.adapter.setItems(skins);
                    HashMap<String, String> page = new HashMap<>(1);
                    page.put("page_category", "DisplayRemoteSkin");
                    StatisticsFacade.trackEvent("enter_online_theme_page", page);
                }
                else {
                    this.showEmptyView(true);
                    this.adapter.setItems(skins);
                    HashMap<String, String> page = new HashMap<>(1);
                    page.put("page_category", "RunOutOfRemoteSkin");
                    StatisticsFacade.trackEvent("enter_online_theme_page", page);
                }
            }
        }
        else if(errorCode != 0 && loadType == 1) {
            if(this.isAdded()) {
                // On failure the error view appears only if the adapter holds no items, so a list
                // loaded earlier stays visible.
                if(this.adapter.getItemCount() <= 0) {
                    this.showErrorView(true);
                }
                // Both show calls also hide the loading indicator, so a finished load never leaves
                // it spinning.
                this.showEmptyView(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public final void onTick() {
        final Activity activity = this.getActivity();
        if(activity == null) {
            return;
        }

        LogUtil.error(TAG, "Nofication");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SkinItem downloadingSkin = null;
                    if(ThemeFragment.this.isAdded()) {
                        // Finds the first item in state 3.
                        for(SkinItem item : ThemeFragment.this.adapter.items) {
                            int state = item.state;
                            if(state == 3) {
                                // Removing from the list being iterated is followed at once by
                                // break, so the for-each loop never advances past the change.
                                ThemeFragment.this.adapter.items.remove(item);
                                downloadingSkin = item;
                                break;
                            }
                        }

                        if(downloadingSkin != null) {
                            SkinManager skinManager = SkinManager.getInstance();
                            // The shared list is rebuilt, sorted and pushed to list listeners with
                            // code 0, and then a fresh online load is started.
                            skinManager.skinList = skinManager.buildSkinList();
                            Collections.sort(skinManager.skinList);
                            skinManager.notifyListListeners(0, skinManager.skinList);
                            SkinManager.getInstance().loadOnlineSkins();
                            ((LockSkinActivity) activity).viewPager.setCurrentItem(0);
                            // Once no online items remain, the fragment at pager position 0 is
                            // told to show its empty view, but only if it is an attached
                            // ThemeFragment.
                            if(ThemeFragment.this.adapter.getItemCount() <= 0) {
                                Fragment localSkinFragment = ((LockSkinActivity) activity).pagerAdapter.getItem(0);
                                if(localSkinFragment instanceof ThemeFragment && localSkinFragment.isAdded()) {
                                    ((ThemeFragment) localSkinFragment).showEmptyView(true);
                                }
                            }
                            // Hands the finished item to the adapter's confirm dialog as the
                            // action to run when it is accepted.
                            final SkinAdapter.PendingAction action = new SkinAdapter.PendingAction( 2,
                                    downloadingSkin, null, 0);
                            String content = downloadingSkin.info.content;
                            // The decoded bytes are turned into text with the platform default
                            // charset.
                            if(downloadingSkin.info.encoded) {
                                content = new String(Base64.decode(content, Base64.DEFAULT));
                            }

                            HashMap<String, String> page = new HashMap<>(1);
                            page.put("skin_id", String.valueOf(downloadingSkin.info.id));
                            StatisticsFacade.trackEvent("theme_download_succeed", page);
                            // Shows the skin's content as the dialog message, with m0 and ay as
                            // the two button labels.
                            ThemeFragment.this.adapter.showConfirmDialog(activity.getString(R.string.m1), content, activity.getString(R.string.m0), activity.getString(R.string.ay), action);
                            // Redraws after the removal, so the finished row disappears from the
                            // list.
                            ThemeFragment.this.adapter.notifyDataSetChanged();
                        }
                        else {
                            // With no item in state 3, the rows are still redrawn so changes in
                            // item state show.
                            ThemeFragment.this.adapter.notifyDataSetChanged();
                        }
                    }
                }
                catch(Exception exception) {
                    LogUtil.warn(ThemeFragment.TAG, exception.toString());
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView)this.rootView.findViewById(R.id.lf);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        this.emptyView = this.rootView.findViewById(R.id.m3);
        this.submitButton = this.rootView.findViewById(R.id.lx);
        // With no network it returns before clearing the boxes, so the ticks are kept for another
        // try. Otherwise all six values are read and the boxes are cleared before the empty check,
        // so even a "nothing ticked" tap leaves a blank form.
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ThemeFragment.this.isAdded() && ThemeFragment.this.getActivity() != null) {
                    if(!NetworkUtils.isNetworkAvailable(ThemeFragment.this.getContext())) {
                        Toasts.showShortRes(ThemeFragment.this.getContext(), R.string.ht);
                        return;
                    }

                    boolean sexHotCheck = ThemeFragment.this.sexHotCheckBox.isChecked();
                    boolean romaticCheck = ThemeFragment.this.romanticCheckBox.isChecked();
                    boolean fruitCheck = ThemeFragment.this.fruitSweetCheckBox.isChecked();
                    boolean metalCheck = ThemeFragment.this.metalFeelCheckBox.isChecked();
                    boolean rainboaCheck = ThemeFragment.this.rainbowCheckBox.isChecked();
                    boolean natureCheck = ThemeFragment.this.natureSceneryCheckBox.isChecked();
                    ThemeFragment.this.sexHotCheckBox.setChecked(false);
                    ThemeFragment.this.romanticCheckBox.setChecked(false);
                    ThemeFragment.this.fruitSweetCheckBox.setChecked(false);
                    ThemeFragment.this.metalFeelCheckBox.setChecked(false);
                    ThemeFragment.this.rainbowCheckBox.setChecked(false);
                    ThemeFragment.this.natureSceneryCheckBox.setChecked(false);
                    if(!sexHotCheck && !romaticCheck && !fruitCheck && !metalCheck && !rainboaCheck && !natureCheck) {
                        Toasts.showShortRes(ThemeFragment.this.getContext(), R.string.mt);
                        return;
                    }

                    StringBuilder stringBuilder = new StringBuilder();
                    // Keys follow the form's own order, and each reads its own checkbox. With only
                    // rainbow ticked, this gives "sex_hot:false romantic:false fruit_sweet:false
                    // metal_feel:false rainbow:true nature_scenery:false".
                    stringBuilder.append("sex_hot:").append(String.valueOf(sexHotCheck)).append(" romantic:").append(String.valueOf(romaticCheck)).append(" fruit_sweet:").append(String.valueOf(fruitCheck)).append(" metal_feel:").append(String.valueOf(metalCheck)).append(" rainbow:").append(String.valueOf(rainboaCheck)).append(" nature_scenery:").append(String.valueOf(natureCheck));
                    Map<String, String> args = new HashMap<>(3);
                    args.put("skin_submit_data", stringBuilder.toString());
                    args.put("country_code", DeviceUtils.getCountry(ThemeFragment.this.getContext()));
                    args.put("theme_feedback_resource", "EmptyRemoteSkinPage");
                    StatisticsFacade.trackEvent("skin_empty_submit", args);
                    Toasts.showShortRes(ThemeFragment.this.getContext(), R.string.mu);
                    // After a successful submit the hosting activity is closed.
                    ThemeFragment.this.getActivity().finish();
                }
            }
        });
        this.sexHotRow = this.rootView.findViewById(R.id.ll);
        this.romanticRow = this.rootView.findViewById(R.id.ln);
        this.fruitSweetRow = this.rootView.findViewById(R.id.lp);
        this.metalFeelRow = this.rootView.findViewById(R.id.lr);
        this.rainbowRow = this.rootView.findViewById(R.id.lt);
        this.natureSceneryRow = this.rootView.findViewById(R.id.lv);
        // The rows are wired before their checkboxes are looked up. This is harmless because
        // rowClickListener reads the checkbox fields only when a click happens.
        this.sexHotRow.setOnClickListener(this.rowClickListener);
        this.romanticRow.setOnClickListener(this.rowClickListener);
        this.fruitSweetRow.setOnClickListener(this.rowClickListener);
        this.metalFeelRow.setOnClickListener(this.rowClickListener);
        this.rainbowRow.setOnClickListener(this.rowClickListener);
        this.natureSceneryRow.setOnClickListener(this.rowClickListener);
        this.sexHotCheckBox = (CheckBox)this.rootView.findViewById(R.id.lm);
        this.romanticCheckBox = (CheckBox)this.rootView.findViewById(R.id.lo);
        this.fruitSweetCheckBox = (CheckBox)this.rootView.findViewById(R.id.lq);
        this.metalFeelCheckBox = (CheckBox)this.rootView.findViewById(R.id.ls);
        this.rainbowCheckBox = (CheckBox)this.rootView.findViewById(R.id.lu);
        this.natureSceneryCheckBox = (CheckBox)this.rootView.findViewById(R.id.lw);
        this.noSkinView = this.rootView.findViewById(R.id.lg);
        this.errorView = this.rootView.findViewById(R.id.ly);
        this.retryButton = this.rootView.findViewById(R.id.m2);
        // When offline, retry shows a toast and keeps the error view. When online, it shows the
        // loading indicator and reloads, and the result comes back through onSkinListLoaded.
        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ThemeFragment.this.isAdded() && ThemeFragment.this.getActivity() != null) {
                    if(!NetworkUtils.isNetworkAvailable(ThemeFragment.this.getContext())) {
                        Toasts.showShortRes(ThemeFragment.this.getContext(), R.string.ht);
                    }

                    if(!NetworkUtils.isNetworkAvailable(ThemeFragment.this.getContext())) {
                        ThemeFragment.this.showErrorView(true);
                    }
                    else {
                        ThemeFragment.this.loadRemoteSkins();
                    }
                }
            }
        });
        // The first load follows the same rule as the retry button: the error view when offline,
        // otherwise a remote load.
        if(!NetworkUtils.isNetworkAvailable(this.getContext())) {
            this.showErrorView(true);
        }
        else {
            this.loadRemoteSkins();
        }
    }

    /**
     * Shows the loading indicator before the request. onSkinListLoaded hides it through
     * showErrorView or showEmptyView.
     */
    private void loadRemoteSkins() {
        this.showLoadingView(true);
        SkinManager.getInstance().loadOnlineSkins();
    }

    /**
     * Public so that onTick can call it on the ThemeFragment at pager position 0, which may be a
     * different instance from this one.
     */
    public final void showEmptyView(boolean show) {
        this.showLoadingView(false);
        if(show) {
            this.noSkinView.setVisibility(View.VISIBLE);
        }
        else {
            this.noSkinView.setVisibility(View.GONE);
        }
    }

    /**
     * Every call also hides the loading indicator. Passing false hides only the error view and
     * leaves the empty form as it was.
     */
    private void showErrorView(boolean show) {
        this.showLoadingView(false);
        if(show) {
            this.errorView.setVisibility(View.VISIBLE);
        }
        else {
            this.errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Showing the indicator also hides the empty form and the error view, so only one of the three
     * is visible during a load. Hiding it leaves those two untouched.
     */
    private void showLoadingView(boolean show) {
        if(show) {
            this.noSkinView.setVisibility(View.GONE);
            this.errorView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.VISIBLE);
        }
        else {
            this.emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected final Drawable getIcon() {
        return null;
    }

    @Override
    protected final String getTitle() {
        return null;
    }
}
