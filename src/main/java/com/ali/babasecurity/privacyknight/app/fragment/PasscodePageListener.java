/*
 * Updates two page-indicator images as the hidden-door intro pager changes page. Only positions 0
 * and 1 are handled, matching the two pages the fragment adds; any other position leaves the
 * images as they are.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.ali.babasecurity.privacyknight.R;

final class PasscodePageListener implements ViewPager.OnPageChangeListener {
    final HiddenDoorFragment fragment;
    final ImageView rightDot;
    final ImageView leftDot;

    /**
     * The fragment passes the gr view as oneWrong, stored as rightDot, and the gq view as
     * oneRight, stored as leftDot.
     */
    PasscodePageListener(HiddenDoorFragment hiddenDoorFragment, ImageView oneWrong, ImageView oneRight) {
        this.fragment = hiddenDoorFragment;
        this.rightDot = oneWrong;
        this.leftDot = oneRight;
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Page 0 gives rightDot the drawable mk and leftDot ml; page 1 swaps them, so each image is
     * always on exactly one indicator.
     */
    public final void onPageSelected(int position) {
        switch (position) {
            case 0:
                rightDot.setImageResource(R.drawable.mk);
                leftDot.setImageResource(R.drawable.ml);
                break;
            case 1:
                rightDot.setImageResource(R.drawable.ml);
                leftDot.setImageResource(R.drawable.mk);
                break;
        }
    }

    public final void onPageScrollStateChanged(int state) {

    }
}
