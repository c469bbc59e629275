/*
 * Shows a one-screen guide for the fingerprint lock. onCreateView inflates the layout, and
 * onViewCreated fills the image, title and action button from resources. Tapping the action button
 * opens FingerprintSettingsActivity, stores "pref.fingerprint.switch" as true, sends a
 * "fingerprint_lock_start_succeed" event and finishes the host activity. The screen returns no
 * options menu.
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

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.FingerprintSettingsActivity;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

public class FingerprintGuideFragment extends BaseFragment {

    @SuppressWarnings("unused")
    private static final String TAG = FingerprintGuideFragment.class.getSimpleName();
    /**
     * These three views are assigned in onViewCreated and stay null until then.
     */
    private ImageView imageView;
    private TextView titleView;
    private TextView actionView;

    @Override
    protected final Menu inflateMenu(MenuInflater menuInflater, Menu menu) {
        // Returning null gives BaseFragment no menu for this screen, unlike
        // IncomingCallSettingsFragment, which returns an inflated one.
        return null;
    }

    @Override
    protected final Drawable getIcon() {
        return getResources().getDrawable(R.drawable.j2);
    }

    @Override
    protected final String getTitle() {
        return getString(R.string.ek);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /**
         * onCreateView：创建并返回容器中的视图Layout对象
         */
        return inflater.inflate(R.layout.bu, container, false);
    }

    @Override
     public void onViewCreated(View view, Bundle savedInstanceState) {
        /**
         * onViewCreated：
         * 在onCreateView完成后立即调用，布局view已经存在
         * 你可以去做其他初始化工作，Bundle对象也会传递过来。
         */

        imageView = (ImageView) view.findViewById(R.id.g4);
        titleView = (TextView) view.findViewById(R.id.ix);
        actionView = (TextView) view.findViewById(R.id.iz);
        // The image, title and button text are set here rather than in the layout, because
        // IncomingCallGuideFragment inflates the same R.layout.bu with different content.
        imageView.setImageResource(R.drawable.jr);
        titleView.setText(R.string.eh);
        actionView.setText(R.string.n3);

         actionView.setOnClickListener(new View.OnClickListener() { // Set the listener of the confirmation button
             @Override
             public void onClick(View view) {
                 Intent fingerprintSettingsIntent = new Intent(getActivity(), FingerprintSettingsActivity.class);
                 getActivity().startActivity(fingerprintSettingsIntent);

                 // Writing true before leaving means FingerprintSettingsFragment reads the switch
                 // as on when it builds its view; each write here is followed by commitPending, as
                 // on the settings screen.
                 PrefsUtils.putBoolean("pref.fingerprint.switch", true);
                 PrefsUtils.commitPending();

                 // Send the statistics data
                 StatisticsFacade.trackEvent("fingerprint_lock_start_succeed");

                 // The settings activity is started first and the guide's activity is finished
                 // afterwards, so Back from settings does not return to the guide.
                 getActivity().finish();
             }
         });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
