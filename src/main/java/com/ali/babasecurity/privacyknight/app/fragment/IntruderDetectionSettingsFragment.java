/*
 * Lets the user switch intruder detection on or off, pick how many wrong attempts trigger it, and
 * pick how many photos to keep, storing each value through PrefsUtils. onViewCreated wires the
 * switch and rows, and greys out the error-count row when fake cover is on or detection is off.
 * onResume shows the stored values, writing a value first when one reads as missing. Both pickers
 * go through showChoiceDialog, which puts the picked index in selectedIndex and calls saveChoice
 * by type (1 for the error count, 2 for the photo count). saveChoice then stores, redisplays and
 * reports the choice to StatisticsFacade.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.IntruderErrorTimeTable;
import com.ali.babasecurity.privacyknight.app.view.SwitchButton;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.Toasts;

import java.util.HashMap;

/**
 * Settings fragment for intruder detection.
 */
public final class IntruderDetectionSettingsFragment extends BaseFragment {

    /**
     * Allowed wrong-attempt counts; the picked dialog index is used directly into this array, so
     * its order must match the R.array.a entries.
     */
    static final int[] errorTimeOptions = {1, 2, 3, 4, 5};
    /**
     * Allowed photo counts, indexed by position in the R.array.c entries shown in the dialog.
     */
    private static final int[] photoCountOptions = {50, 100, 200};
    private TextView errorTimesText;
    private TextView photoCountsText;
    AlertDialog choiceDialog;
    /**
     * Read once in onViewCreated; while set, the error-count row stays disabled and its value is
     * replaced with a fixed string.
     */
    private boolean fakeCoverEnabled;
    private boolean intruderDetectionEnabled;
    /**
     * Index into the options array that saveChoice reads; it starts at 2, so a save from onResume
     * before any dialog has opened stores 3 error times or 200 photos.
     */
    int selectedIndex = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cc, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Read before the listeners are set up, since both the switch handler and the initial
        // greying below depend on it.
        fakeCoverEnabled = PrefsUtils.getBoolean("pref.fakecover.switch", false);
        super.onViewCreated(view, savedInstanceState);

        final View errorTimeRow = view.findViewById(R.id.nx);

        errorTimeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row only opens the picker while the inner view ny is enabled, which the
                // greying logic toggles.
                if (view.findViewById(R.id.ny).isEnabled()) {
                    showChoiceDialog(getResources().getStringArray(R.array.a), R.string.ci, 1);
                    StatisticsFacade.trackEvent("click_intruder_change_error_time");
                }
            }
        });

        view.findViewById(R.id.o1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoiceDialog(getResources().getStringArray(R.array.c), R.string.ip, 2);
            }
        });

        // Detection defaults to on when no preference has been stored.
        intruderDetectionEnabled = PrefsUtils.getBoolean("pref.intruder_detection", true);
        final SwitchButton button = (SwitchButton) view.findViewById(R.id.iw);
        button.setChecked(intruderDetectionEnabled);
        button.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                // The preference is saved on every toggle, before the UI is updated.
                PrefsUtils.putBoolean("pref.intruder_detection", isChecked).apply();
                if (isChecked) {
                    view.findViewById(R.id.nw).setVisibility(View.VISIBLE);
                    errorTimeRow.setVisibility(View.VISIBLE);
                    // Turning detection on re-enables the error-count row only when fake cover is
                    // off; otherwise the row stays grey.
                    if (!fakeCoverEnabled) {
                        final int enabledColor = getResources().getColor(R.color.aq);
                        ((TextView) view.findViewById(R.id.nz)).setTextColor(enabledColor);
                        errorTimeRow.setClickable(true);
                        view.findViewById(R.id.ny).setEnabled(true);
                    }
                    Toasts.showShortRes(getActionBarActivity(), R.string.g7);
                    StatisticsFacade.trackEvent("enable_intruder_detection");
                } else {
                    view.findViewById(R.id.nw).setVisibility(View.GONE);
                    errorTimeRow.setVisibility(View.GONE);
                    Toasts.showShortRes(getActionBarActivity(), R.string.fv);
                    StatisticsFacade.trackEvent("disable_intruder_detection");
                }
            }
        });

        view.findViewById(R.id.nu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the whole row flips the switch and fires the listener above, so the
                // preference, visibility and toast follow.
                button.setCheckedAndNotify(!button.checked);
            }
        });

        errorTimesText = (TextView) view.findViewById(R.id.o0);
        photoCountsText = (TextView) view.findViewById(R.id.o3);

        // Sets the initial state: the error-count row is greyed and made unclickable if fake cover
        // is on or detection is off.
        if (fakeCoverEnabled || !intruderDetectionEnabled) {
            final int disabledColor = getResources().getColor(R.color.bl);
            ((TextView) view.findViewById(R.id.nz)).setTextColor(disabledColor);
            errorTimeRow.setClickable(false);
            view.findViewById(R.id.ny).setEnabled(false);
        }
    }

    @Override protected Menu inflateMenu(MenuInflater inflater, Menu menu) {
        return null;
    }

    @Override
    protected Drawable getIcon() {
        return getResources().getDrawable(R.drawable.j2);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fy);
    }

    /**
     * Shows a single choice dialog; type 1 picks the error times, type 2 the photo counts.
     */
    private void showChoiceDialog(CharSequence[] items, int titleRes, final int type) {
        // Cleared before the dialog opens; it is set again only when an item is clicked.
        selectedIndex = -1;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(titleRes));
        int[] options;
        int current;
        if (type == 1) {
            options = errorTimeOptions;
            current = PrefsUtils.getInt("pref.error_times", 3);
        } else if (type == 2) {
            options = photoCountOptions;
            // A missing photo count comes back as -1, which matches no option.
            current = PrefsUtils.getIntOrMinusOne("pref.photo_counts");
        } else {
            return;
        }
        // preselect the stored value, or the first option if it is not one of them
        int checked = 0;
        // For example, a stored error count of 3 matches index 2, while a -1 photo count matches
        // nothing and leaves 50 preselected.
        for (int index = 0; index < options.length; index++) {
            if (current == options[index]) {
                checked = index;
                break;
            }
        }
        builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A single tap saves at once and closes the dialog; there is no confirm button.
                selectedIndex = which;
                saveChoice(type);
                choiceDialog.dismiss();
                if (type == 1) {
                    HashMap<String, String> map = new HashMap<>(1);
                    // selectedIndex was just set to which, so this reads the chosen count.
                    map.put("error_times", String.valueOf(errorTimeOptions[selectedIndex]));
                    StatisticsFacade.trackEvent("choose_error_time", map);
                }
            }
        });
        choiceDialog = builder.create();
        choiceDialog.show();
    }

    private void saveChoice(int type) {
        if (type == 1) {
            int errorTime = errorTimeOptions[selectedIndex];
            PrefsUtils.putInt("pref.error_times", errorTime).apply();
            showErrorTimes(errorTimeOptions[selectedIndex]);
            try {
                ContentValues values = new ContentValues(1);
                values.put("error_time", 0);
                // A null selection updates every row, resetting the stored error_time column to 0
                // once the threshold changes; a failure is only logged, and the saved preference
                // still stands.
                getActivity().getContentResolver().update(IntruderErrorTimeTable.getContentUri(), values, null, null);
            } catch (Exception e) {
                LogUtil.warn("IntruderDetectionSettingsFragment", e.toString());
            }

            HashMap<String,String> map = new HashMap<>();
            map.put("error_times", String.valueOf(errorTime));

            StatisticsFacade.trackEvent("intruder_detection_settings", map);

        } else if (type == 2) {
            int photoCounts = photoCountOptions[selectedIndex];
            PrefsUtils.putInt("pref.photo_counts", photoCounts).apply();
            showPhotoCounts(photoCountOptions[selectedIndex]);
            HashMap<String,String> map = new HashMap<>();
            map.put("photo_counts", String.valueOf(photoCounts));

            StatisticsFacade.trackEvent("intruder_detection_settings", map);
        }
    }

    @Override
    public void onDestroyView() {
        // Dismissed before super, so the dialog does not outlive the view.
        if (choiceDialog != null && choiceDialog.isShowing()) {
            choiceDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The default of 3 is passed in, so saveChoice(1) runs only when the stored value reads as
        // -1; it then saves whatever index selectedIndex holds.
        int errorTimes = PrefsUtils.getInt("pref.error_times", 3);
        if (errorTimes == -1) {
            saveChoice(1);
        } else {
            showErrorTimes(errorTimes);
        }

        int counts = PrefsUtils.getIntOrMinusOne("pref.photo_counts");
        // When no photo count is stored, this reads -1, so saveChoice(2) writes one from
        // selectedIndex (200 with its initial value of 2) and displays it.
        if (counts == -1) {
            saveChoice(2);
        } else {
            showPhotoCounts(counts);
        }
    }

    private void showErrorTimes(int errorTimes) {
        // With fake cover on, a fixed string replaces the number.
        if (fakeCoverEnabled) {
            errorTimesText.setText(getActivity().getString(R.string.dy));
        } else {
            errorTimesText.setText(String.valueOf(errorTimes));
        }
    }

    private void showPhotoCounts(int counts) {
        // The count fills the R.string.g2 format, for example 100 for the middle option.
        String text = getString(R.string.g2, counts);
        photoCountsText.setText(text);
    }
}
