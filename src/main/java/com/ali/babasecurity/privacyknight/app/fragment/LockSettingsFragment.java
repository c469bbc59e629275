/*
 * Builds the lock settings screen: a skin row, a change-passcode row that opens a popup offering
 * pattern or PIN, a security-question row, and two preference-backed switches for vibration and
 * invisible pattern. The lock type from pref.lock_type decides the type label and whether the
 * vibration, invisible-pattern and extra rows are shown. onViewCreated, onStart and onResume each
 * read it again. The popup's options start LockCreateActivity for a result through
 * PatternOptionClickListener and PinOptionClickListener, which dismiss the popup through the
 * shared popupWindow field.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.LockSkinActivity;
import com.ali.babasecurity.privacyknight.app.activity.SecurityQuestionActivity;
import com.ali.babasecurity.privacyknight.app.view.SwitchButton;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.SecurityQuestionUtils;
import com.ali.babasecurity.analytics.StatisticsFacade;

public class LockSettingsFragment extends BaseFragment {
    private static final String TAG = LockSettingsFragment.class.getSimpleName();
    /**
     * Package-private so the two option listeners can dismiss it. It is null before any popup has
     * been created and after onDestroyView.
     */
    PopupWindow popupWindow;
    private View changePasscodeRow;
    private View vibrateRow;
    private View invisiblePatternRow;
    private View extraRow;
    /**
     * Cached lock type, refreshed in onViewCreated, onStart and onResume, and read by the popup to
     * mark the current option.
     */
    private int lockType;
    private TextView lockTypeText;
    private TextView securityStatusText;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.d8, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read before the rows are found; the rows are only hidden at the end of this method, once
        // their fields are set.
        lockType = PrefsUtils.getIntOrMinusOne("pref.lock_type");
        view.findViewById(R.id.q3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getContext(), LockSkinActivity.class));
            }
        });
        changePasscodeRow = view.findViewById(R.id.q6);
        lockTypeText = (TextView) view.findViewById(R.id.q8);
        View securityQuestionRow = view.findViewById(R.id.q9);
        securityStatusText = (TextView) view.findViewById(R.id.qa);
        changePasscodeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.dg, null);
                TextView patternOption = (TextView) popupView.findViewById(R.id.re);
                TextView pinOption = (TextView) popupView.findViewById(R.id.rf);
                // The popup is inflated fresh on each tap, so the selection marks reflect lockType
                // at the moment of the tap.
                Drawable selected = getResources().getDrawable(R.drawable.jb);
                // 这一步必须要做,否则不会显示.
                selected.setBounds(0, 0, selected.getMinimumWidth(), selected.getMinimumHeight());
                // setCompoundDrawables draws using each drawable's existing bounds, which is why
                // both drawables get explicit bounds from their minimum size.
                Drawable unselected = getResources().getDrawable(R.drawable.iy);
                unselected.setBounds(0, 0, unselected.getMinimumWidth(), unselected.getMinimumHeight());
                // lock type 1 is the PIN code
                if (lockType == 1) {
                    pinOption.setCompoundDrawables(selected, null, null, null);
                    patternOption.setCompoundDrawables(unselected, null, null, null);
                } else {
                    pinOption.setCompoundDrawables(unselected, null, null, null);
                    patternOption.setCompoundDrawables(selected, null, null, null);
                }

                // The fourth argument makes the popup focusable, so it takes input while it is
                // shown.
                popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setContentView(popupView);
                popupWindow.setBackgroundDrawable(getDrawable2(R.drawable.lk));
                //点击外面的控件也可以使得PopUp window dimiss
                popupWindow.setOutsideTouchable(true);
                patternOption.setOnClickListener(new PatternOptionClickListener(LockSettingsFragment.this));
                pinOption.setOnClickListener(new PinOptionClickListener(LockSettingsFragment.this));
                // Anchored below the passcode row and shifted 32 pixels to the right.
                popupWindow.showAsDropDown(changePasscodeRow, 32, 0);
                StatisticsFacade.trackEvent("click_change_passcode");
            }
        });
        securityQuestionRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), SecurityQuestionActivity.class);
                intent.putExtra("securityQuestionCode", 1);
                intent.putExtra("securityQuestionPlace", 6);
                startActivity(intent);
                StatisticsFacade.trackEvent("click_security_question");
            }
        });

        // Vibration defaults to on, and invisible pattern to off, when the preferences were never
        // written; each switch listener writes its preference on every change.
        boolean vibrate = PrefsUtils.getBoolean("pref.pattern.vibrate", true);
        final SwitchButton vibrateSwitch = (SwitchButton) view.findViewById(R.id.qd);
        vibrateSwitch.setChecked(vibrate);
        vibrateSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                PrefsUtils.putBoolean("pref.pattern.vibrate", checked).apply();
            }
        });
        boolean invisible = PrefsUtils.getBoolean("pref_invisible_pattern", false);
        final SwitchButton invisibleSwitch = (SwitchButton) view.findViewById(R.id.qf);
        invisibleSwitch.setChecked(invisible);
        invisibleSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                PrefsUtils.putBoolean("pref_invisible_pattern", checked).apply();
            }
        });

        vibrateRow = view.findViewById(R.id.qb);
        vibrateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the row flips the switch with setCheckedAndNotify, so the switch
                // listener above runs and saves the new value.
                boolean checked = vibrateSwitch.checked;
                vibrateSwitch.setCheckedAndNotify(!checked);
            }
        });
        invisiblePatternRow = view.findViewById(R.id.qe);
        invisiblePatternRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = invisibleSwitch.checked;
                invisibleSwitch.setCheckedAndNotify(!checked);
            }
        });
        // extraRow has no click handler here; it only takes part in the show/hide by lock type.
        extraRow = view.findViewById(R.id.qg);

        // A PIN lock hides the vibration, invisible-pattern and extra rows right away; onStart and
        // onResume repeat this with a fresh read.
        if (lockType == 1) {
            setRowsVisible(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, and both option listeners use request code 1. Result 1
        // shows a short toast; any other result does nothing.
        switch (resultCode) {
            case 1:
                Toast.makeText(getActivity(), R.string.ib, Toast.LENGTH_SHORT).show();
                break;
            default:
        }
    }

    @Override
    public final Menu inflateMenu(MenuInflater inflater, Menu menu) {
        return menu;
    }

    @Override
    public final Drawable getIcon() {
        return getActivity().getResources().getDrawable(R.drawable.j2);
    }

    @Override
    public final String getTitle() {
        return getString(R.string.go);
    }

    @Override
    public void onDestroyView() {
        // Dismissing here keeps the popup from staying on screen after the view it is anchored to
        // is gone.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart and onResume repeat the same refresh. The label, the row visibility and the
        // security-question status are therefore updated both when the fragment starts and when it
        // resumes.
        lockType = PrefsUtils.getIntOrMinusOne("pref.lock_type");
        if (lockType == 1) {
            lockTypeText.setText(R.string.id);
            setRowsVisible(false);
        } else {
            lockTypeText.setText(R.string.ic);
            setRowsVisible(true);
        }
        if (SecurityQuestionUtils.isSecurityQuestionSet()) {
            securityStatusText.setText(R.string.kk);
        } else {
            securityStatusText.setText(R.string.kj);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        lockType = PrefsUtils.getIntOrMinusOne("pref.lock_type");
        if (lockType == 1) {
            lockTypeText.setText(R.string.id);
            setRowsVisible(false);
        } else {
            lockTypeText.setText(R.string.ic);
            setRowsVisible(true);
        }
        if (SecurityQuestionUtils.isSecurityQuestionSet()) {
            securityStatusText.setText(R.string.kk);
        } else {
            securityStatusText.setText(R.string.kj);
        }
    }

    /**
     * Each row is null-checked, so a missing row is skipped rather than stopping the others.
     */
    private void setRowsVisible(boolean visible) {
        if (vibrateRow != null) {
            vibrateRow.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (invisiblePatternRow != null) {
            invisiblePatternRow.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (extraRow != null) {
            extraRow.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
