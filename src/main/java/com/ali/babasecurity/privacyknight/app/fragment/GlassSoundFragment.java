/*
 * Settings screen with one switch for the fake glass sound preference, read from PrefsUtils with a
 * default of true and written straight back on each change, with a toast confirming the new state.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.view.SwitchButton;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.privacyknight.util.Toasts;

public final class GlassSoundFragment extends BaseFragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bt, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        boolean isChecked = PrefsUtils.getBoolean("pref.fake_glass_sound", true);
        final SwitchButton switchButton = (SwitchButton) view.findViewById(R.id.iw);
        // Set before the listener is attached, so restoring the saved value shows no toast and
        // causes no write.
        switchButton.setChecked(isChecked);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(boolean checked) {
                // apply persists in the background; the toast then shows dt when turned on and ds
                // when turned off.
                PrefsUtils.putBoolean("pref.fake_glass_sound", checked).apply();
                if (checked) {
                    Toasts.showShortRes(getActionBarActivity(), R.string.dt);
                } else {
                    Toasts.showShortRes(getActionBarActivity(), R.string.ds);
                }

            }
        });

        // Tapping the whole iu row inverts the switch, e.g. on becomes off, so the row and the
        // switch act as one control.
        view.findViewById(R.id.iu).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                boolean isChecked = switchButton.checked;
                switchButton.setCheckedAndNotify(!isChecked);
            }
        });
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    protected final Menu inflateMenu(MenuInflater menuInflater, Menu menu) {
        return null;
    }

    @Override
    protected final Drawable getIcon() {
        return getResources().getDrawable(R.drawable.j2);
    }

    @Override
    protected final String getTitle() {
        return getString(R.string.et);
    }

}
