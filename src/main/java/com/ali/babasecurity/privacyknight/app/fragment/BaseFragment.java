/*
 * Serves as the abstract base for screens hosted by ActionBarActivity. Each subclass supplies a
 * title, a navigation icon and menu items. Every time the options menu is prepared,
 * onPrepareOptionsMenu clears it and pushes these into the host's action bar. hostActivity holds
 * the activity from onAttach to onDetach and is used when getActivity() returns null.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.app.activity.ActionBarActivity;

public abstract class BaseFragment extends Fragment {

    protected Activity hostActivity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment would never get onPrepareOptionsMenu and the action bar would
        // not be updated.
        setHasOptionsMenu(true);
    }

    public final void setCurrentFragment(BaseFragment fragment) {
        ActionBarActivity actionBarActivity = getActionBarActivity();
        if (actionBarActivity != null) {
            // Records the given fragment as the host's backHandler. When there is no
            // ActionBarActivity host, the call does nothing.
            actionBarActivity.backHandler = fragment;
        }
    }

    public final ActionBarActivity getActionBarActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            // Falls back to the activity saved in onAttach, which is cleared again in onDetach.
            activity = hostActivity;
        }

        ActionBarActivity actionBarActivity = null;
        if (activity instanceof ActionBarActivity) {
            actionBarActivity = (ActionBarActivity) activity;
        } else {
            // Any other host type makes this return null, and callers then skip all action-bar
            // work.
            LogUtil.debug("BaseFragment", "root activity must be ActionBarActivity");
        }
        return actionBarActivity;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first removes items left by a previous fragment. Subclasses that add nothing
        // leave the menu empty.
        menu.clear();

        ActionBarActivity actionBarActivity = getActionBarActivity();
        if (actionBarActivity != null) {
            // Title, icon and menu come from the subclass's abstract methods, in that order.
            actionBarActivity.setTitleText(getTitle());
            actionBarActivity.navigationIcon.setVisibility(View.VISIBLE);
            actionBarActivity.setNavigationIcon(getIcon());

            MenuInflater inflater = actionBarActivity.getMenuInflater();
            inflateMenu(inflater, menu);
        }

        super.onPrepareOptionsMenu(menu);
    }

    public final Drawable getDrawable2(int drawableId) {
        // Needs the fragment to be attached, because getActivity() is dereferenced without the
        // hostActivity fallback.
        return getActivity().getResources().getDrawable(drawableId);
    }

    public boolean isTitleHidden() {
        return false;
    }

    protected abstract Menu inflateMenu(MenuInflater inflater, Menu menu);

    protected abstract Drawable getIcon();

    protected abstract String getTitle();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
        LogUtil.debug("BaseFragment", "onAttach:" + activity.getClass().getSimpleName() + ", "
                + this.getClass().getSimpleName());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostActivity = null;
        LogUtil.debug("BaseFragment", "onDetach, " + this.getClass().getSimpleName());
    }
}
