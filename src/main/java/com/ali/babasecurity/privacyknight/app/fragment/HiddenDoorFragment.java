/*
 * Hosts the hidden-door settings screen. Its on/off state is not a preference but the package
 * manager's enabled setting of the component HiddenDoorPhoneActivity-Phone, which toggleHiddenDoor
 * swaps against WelcomeActivity-Normal. onCreateView and onViewCreated wire the switch, the switch
 * row, the confirm button and a two-page pager. setEntryVisible shows or hides the change-passcode
 * rows, and onResume fills the four digit boxes and the passcode row from the stored passcode. The
 * static showTipsOnResume flag makes the next onResume open HiddenDoorPwdTipsActivity once.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.HiddenDoorPhoneActivity;
import com.ali.babasecurity.privacyknight.app.activity.HiddenDoorPwdTipsActivity;
import com.ali.babasecurity.privacyknight.app.view.SwitchButton;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import java.util.ArrayList;

public class HiddenDoorFragment extends BaseFragment {
    private static final String TAG = HiddenDoorFragment.class.getSimpleName();
    /**
     * Static, so it outlives the host activity being finished; onViewCreated clears it and
     * onResume consumes it.
     */
    public static boolean showTipsOnResume = false;
    View passcodeDisplay;
    /**
     * Set by setEntryVisible and read by onResume to show the passcode text; it stays null until
     * setEntryVisible has run.
     */
    View changePwdRow;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bh, container, false);
        String passcode = PrefsUtils.getString("pref.hidden.door.passcode");
        // The panel is made visible only when the door is off and no passcode is stored.
        if (!isHiddenDoorEnabled(getContext())) {
            if (passcode == null || passcode.equals("")) {
                passcodeDisplay = rootView.findViewById(R.id.gz);
                if (passcodeDisplay != null) {
                    passcodeDisplay.setVisibility(View.VISIBLE);
                }
            }
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Clears any leftover tips request so a freshly built view does not open the tips screen
        // on its first resume.
        showTipsOnResume = false;
        boolean on = false;
        View switchRow = rootView.findViewById(R.id.gs);
        if (switchRow != null) {
            SwitchButton switchButton = (SwitchButton) switchRow.findViewById(R.id.gv);
            passcodeDisplay = rootView.findViewById(R.id.gz);
            View becomeTxt = passcodeDisplay.findViewById(R.id.h0);
            becomeTxt.setOnClickListener(new ChangePasscodeClickListener(this));
            View becomeBtn = rootView.findViewById(R.id.h1);
            becomeBtn.setOnClickListener(new HiddenDoorEnableClickListener(this));
            // The switch starts from the component's real enabled state, read through
            // isHiddenDoorEnabled, not from a stored flag.
            on = isHiddenDoorEnabled(getContext());
            switchButton.setOnCheckedChangeListener(new HiddenDoorSwitchListener(this));
            switchButton.setChecked(on);
            switchRow.setOnClickListener(new SwitchRowClickListener(this, switchButton));
            ViewPager viewPager;
            if (passcodeDisplay != null) {
                viewPager = (ViewPager) rootView.findViewById(R.id.d9);
                if (viewPager != null) {
                    View page1 = LayoutInflater.from(getActivity()).inflate(R.layout.bi, null);
                    View page2 = LayoutInflater.from(getActivity()).inflate(R.layout.bj, null);
                    ArrayList<View> pages = new ArrayList<View>();
                    pages.add(page1);
                    pages.add(page2);
                    PasscodePagerAdapter adapter = new PasscodePagerAdapter();
                    adapter.views = pages;
                    viewPager.setAdapter(adapter);
                }
                ImageView oneRight = (ImageView) rootView.findViewById(R.id.gq);
                ImageView oneWrong = (ImageView) rootView.findViewById(R.id.gr);
                if (oneRight != null && oneWrong != null) {
                    // The pager listener swaps the images of the two indicator views as the user
                    // pages between the two intro pages.
                    viewPager.addOnPageChangeListener(new PasscodePageListener(this, oneWrong, oneRight));
                }
            }
        }
        // Runs even when the switch row is missing; in that case on stays false and the
        // change-passcode rows are hidden.
        setEntryVisible(on);
        super.onViewCreated(view, savedInstanceState);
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
        return getString(R.string.h0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        View passcodeDisplayReal = passcodeDisplay;
        String passcode = PrefsUtils.getString("pref.hidden.door.passcode");
        // A missing passcode, or one whose trimmed length is not 4, falls back to 0000, so the
        // boxes get four characters; for example, a stored 123 is shown as 0000.
        if (passcode == null || passcode.trim().length() != 4) {
            passcode = "0000";
        }
        // The untrimmed length is checked again here: a value such as " 1234" passes the trimmed
        // test above but not this one, so the digit boxes keep their previous text.
        if (passcodeDisplayReal != null
                && passcode.length() == 4) {
            TextView passcode1 = (TextView) passcodeDisplayReal.findViewById(R.id.d5);
            if (passcode1 != null) {
                // Each box gets one character; for 4821 the four boxes read 4, 8, 2 and 1.
                passcode1.setText(passcode.substring(0, 1));
            }
            TextView passcode2 = (TextView) passcodeDisplayReal.findViewById(R.id.d6);
            if (passcode2 != null) {
                passcode2.setText(passcode.substring(1, 2));
            }
            TextView passcode3 = (TextView) passcodeDisplayReal.findViewById(R.id.d7);
            if (passcode3 != null) {
                passcode3.setText(passcode.substring(2, 3));
            }
            TextView passcode4 = (TextView) passcodeDisplayReal.findViewById(R.id.d8);
            if (passcode4 != null) {
                passcode4.setText(passcode.substring(3, 4));
            }
        }

        if (changePwdRow != null) {
            TextView pwdText = (TextView) changePwdRow.findViewById(R.id.gx);
            // The row shows the whole passcode, including the 0000 fallback when none is stored.
            pwdText.setText(passcode);
        }
        // The flag is consumed once: it is cleared before the tips activity starts, so a second
        // resume does not open the tips screen again.
        if (showTipsOnResume) {
            showTipsOnResume = false;
            startActivity(new Intent(getContext(), HiddenDoorPwdTipsActivity.class));
        }
        // toggleHiddenDoor writes false to this preference, so the first-time tip on the switch
        // row shows until the door has been toggled once. When the preference was never written it
        // defaults to true.
        boolean firstTime = PrefsUtils.getBoolean("pref.hidden.door.firsttime", true);
        View switchRow = rootView.findViewById(R.id.gs);
        if (switchRow != null) {
            View firstTimeTip = switchRow.findViewById(R.id.gu);
            if (firstTimeTip != null) {
                if (firstTime) {
                    firstTimeTip.setVisibility(View.VISIBLE);
                } else {
                    firstTimeTip.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Any setting other than default or disabled counts as on, so a component whose setting was
     * never changed reads as off.
     */
    public static boolean isHiddenDoorEnabled(Context context) {
        boolean on = false;
        PackageManager packageManager = context.getPackageManager();
        ComponentName name = new ComponentName(context,
                "com.ali.babasecurity.privacyknight.app.activity.HiddenDoorPhoneActivity-Phone");
        int status = packageManager.getComponentEnabledSetting(name);
        if (status != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                && status != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            on = true;
        }
        return on;
    }

    /**
     * Called from onViewCreated, HiddenDoorSwitchListener and HiddenDoorEnableClickListener. Each
     * call finds the row again, replaces its click listener and shows or hides it.
     */
    void setEntryVisible(boolean visible) {
        changePwdRow = rootView.findViewById(R.id.gw);
        if (changePwdRow != null) {
            changePwdRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), HiddenDoorPhoneActivity.class);
                    intent.putExtra("hidden_door_is_change_pwd", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(intent);
                }
            });
            if (!visible) {
                changePwdRow.setVisibility(View.GONE);
                // The row and the view gy are hidden or shown together; gy is looked up without a
                // null check, so it has to exist whenever the row does.
                rootView.findViewById(R.id.gy).setVisibility(View.GONE);
            } else {
                changePwdRow.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.gy).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Flips the door by swapping which of the two components is enabled. If the hidden one counts
     * as on, it is disabled and the normal one is enabled; otherwise the reverse happens.
     * DONT_KILL_APP keeps the app process running while the settings change. A null context does
     * nothing, not even the first-time flag write.
     */
    public static void toggleHiddenDoor(Context context) {
        if (context != null) {
            // Any toggle marks the first-time tip as seen, which onResume reads.
            PrefsUtils.putBoolean("pref.hidden.door.firsttime", false).apply();
            PackageManager packageManager = context.getPackageManager();
            ComponentName hiddenComponent = new ComponentName(context,
                    "com.ali.babasecurity.privacyknight.app.activity.HiddenDoorPhoneActivity-Phone");
            ComponentName normalComponent = new ComponentName(context,
                    "com.ali.babasecurity.privacyknight.app.activity"
                            + ".WelcomeActivity-Normal");
            int status = packageManager.getComponentEnabledSetting(hiddenComponent);
            boolean hiddenOn = status != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    && status != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            if (hiddenOn) {
                packageManager.setComponentEnabledSetting(hiddenComponent,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(normalComponent,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            } else {
                packageManager.setComponentEnabledSetting(hiddenComponent,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(normalComponent,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        }
    }

    /**
     * Serves a fixed list of page views. views has to be assigned before the adapter is set on a
     * pager, since getCount reads the list directly.
     */
    public final class PasscodePagerAdapter extends PagerAdapter {
        ArrayList<View> views;

        public final int getCount() {
            return this.views.size();
        }

        public final boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == object;
        }

        public final void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(this.views.get(position));
        }

        public final Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(this.views.get(position));
            return this.views.get(position);
        }

    }
}
