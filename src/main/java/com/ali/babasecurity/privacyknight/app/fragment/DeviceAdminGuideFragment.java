/*
 * Shows a guide screen with an icon, a title and one action text, using the same header icon and
 * title resources as AntiInstallFragment. Tapping the action checks device-admin status at that
 * moment. When the admin is inactive, the tap asks for activation. When it is already active, the
 * tap opens the preference settings screen with prefType 2 and finishes the hosting activity. The
 * fragment supplies no menu.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.PreferenceSettingActivity;
import com.ali.babasecurity.privacyknight.manager.permission.DeviceAdminManager;

public final class DeviceAdminGuideFragment extends BaseFragment {

    private ImageView iconView;
    private TextView titleView;
    private TextView actionView;

    private boolean adminEnabled;
    private DeviceAdminManager adminManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        iconView = (ImageView) view.findViewById(R.id.g4);
        titleView = (TextView) view.findViewById(R.id.ix);
        actionView = (TextView) view.findViewById(R.id.iz);

        iconView.setImageResource(R.drawable.jw);
        titleView.setText(R.string.j1);
        actionView.setText(R.string.o2);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is fetched on every tap rather than once at creation, so a change
                // made after the view was built, such as an earlier activation request, is seen
                // here.
                adminManager = DeviceAdminManager.getInstance();
                adminEnabled = adminManager.isAdminActive();
                if (!adminEnabled) {
                    adminManager.requestAdminActivation(getActivity());
                } else {
                    final Intent intent = new Intent(getActivity(), PreferenceSettingActivity.class);
                    intent.putExtra("prefType", 2);
                    // With CLEAR_TOP, if the settings activity is already in the task, the
                    // activities above it are closed instead of a new copy being stacked on top.
                    // The guide's own activity is then finished as well.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    getActivity().finish();
                }
            }
        });
    }

    @Override
    protected Drawable getIcon() {
        return getResources().getDrawable(R.drawable.j2);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.j4);
    }

    @Override
    protected Menu inflateMenu(MenuInflater menuInflater, Menu menu) {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
