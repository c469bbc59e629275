/*
 * Supplies a fixed list of fragments and their titles to a view pager, but shows only the first
 * page until a passcode is set.
 */
package com.ali.babasecurity.privacyknight.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ali.babasecurity.privacyknight.util.PasscodeState;

import java.util.ArrayList;

public final class FragmentTabAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragments;
    private final String[] titles;

    public FragmentTabAdapter(FragmentManager fm, ArrayList<Fragment> fragments, String[] titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public final Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public final int getCount() {
        // With three fragments and no passcode set, the count is 1, so only page 0 can be reached;
        // an empty list gives 0 in either case.
        return this.fragments.size() > 0 && !PasscodeState.isPasscodeSet() ? 1 : this.fragments.size();
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        return this.titles[position];
    }
}
