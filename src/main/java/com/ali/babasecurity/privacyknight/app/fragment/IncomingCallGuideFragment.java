/*
 * Shows the guide screen for the incoming-call lock in the same R.layout.bu layout as the
 * fingerprint guide, with its image loaded through Glide. The action button routes on the
 * "pref.call_lock" preference. When it is on, the button opens IncomingCallSettingsActivity;
 * otherwise it opens IncomingCallActivity in guide mode. Both branches finish the host activity
 * after starting the next one, so the guide leaves the back stack.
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

import com.bumptech.glide.Glide;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.IncomingCallActivity;
import com.ali.babasecurity.privacyknight.app.activity.IncomingCallSettingsActivity;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

public final class IncomingCallGuideFragment extends BaseFragment {

    /**
     * These are assigned in onViewCreated and are null before it runs.
     */
    private ImageView imageView;
    private TextView titleView;
    private TextView actionView;

    @Override
    protected final Menu inflateMenu(MenuInflater menuInflater, Menu menu) {
        // Returning null gives BaseFragment no menu for this guide.
        return null;
    }

    @Override
    protected final Drawable getIcon() {
        return getResources().getDrawable(R.drawable.j2);
    }

    @Override
    protected final String getTitle() {
        return getString(R.string.as);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /**
         * onCreateView：
         * 有了它，你可以返回一个View对象，该对象是这个fragment的用户界面中的根view。
         * 如果这个fragment没有用户界面，也可以返回NULL。
         */
        return inflater.inflate(R.layout.bu, container, false);
    }

    @Override
     public final void onViewCreated(View view, Bundle savedInstanceState) {
        /**
         * onViewCreated：
         * 在onCreateView完成后立即调用，布局view已经存在
         * 你可以去做其他初始化工作，Bundle对象也会传递过来。
         */

        imageView = (ImageView) view.findViewById(R.id.g4);
        titleView = (TextView) view.findViewById(R.id.ix);
        actionView = (TextView) view.findViewById(R.id.iz);
        // Glide loads the drawable off the calling thread and binds it to imageView.
        // with(getActivity()) ties the load to the host activity's lifecycle.
        Glide.with(getActivity())
                .load(R.drawable.jp)
                .into(imageView);
        titleView.setText(R.string.fs);
        actionView.setText(R.string.n3);

         actionView.setOnClickListener(new View.OnClickListener() { // Set the listener of the confirmation button
             @Override
             public void onClick(View view) {
                 // The default false sends a user who has never enabled the call lock to
                 // IncomingCallActivity rather than to its settings.
                 if (PrefsUtils.getBoolean("pref.call_lock", false)) {
                     Intent incomingCallSettingsYntent = new Intent(getActivity(), IncomingCallSettingsActivity.class);
                     // FLAG_ACTIVITY_CLEAR_TOP means that if IncomingCallSettingsActivity is
                     // already in the task, the activities above it are closed and it is reused
                     // instead of a second copy being stacked.
                     incomingCallSettingsYntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                     getActivity().startActivity(incomingCallSettingsYntent);
                     getActivity().finish();
                 } else {
                     Intent incomingCallYntent = new Intent(getActivity(), IncomingCallActivity.class);
                     // Only this branch passes the boolean extra "INITIAL_VALUE_GUIDE_MODE"; the
                     // settings branch starts its activity without extras.
                     incomingCallYntent.putExtra("INITIAL_VALUE_GUIDE_MODE", true);
                     getActivity().startActivity(incomingCallYntent);
                     getActivity().finish();
                 }
             }
         });
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

}
