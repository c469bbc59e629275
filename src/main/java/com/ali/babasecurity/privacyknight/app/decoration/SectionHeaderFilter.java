/*
 * Decides which rows DividerDecoration leaves without a line, judged by the section of the row
 * after each child. When a passcode is set, a row is skipped if the next row has no section or,
 * under the conditions below, starts one. Otherwise only adapter position 0 is skipped. With no
 * indexer set, nothing is skipped.
 */
package com.ali.babasecurity.privacyknight.app.decoration;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SectionIndexer;

import com.ali.babasecurity.privacyknight.util.PasscodeState;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

public final class SectionHeaderFilter implements DividerDecoration.ItemFilter {
    public SectionIndexer sectionIndexer;
    @Override public final boolean shouldSkip(RecyclerView parent, View child) {
        boolean skip = false;
        final SectionIndexer indexer = sectionIndexer;
        if (indexer != null) {
            if (PasscodeState.isPasscodeSet()) {
                int position = parent.getChildAdapterPosition(child);
                final int sectionIndex = indexer.getSectionForPosition(position + 1);
                if (sectionIndex == -1) {
                    // When the indexer maps the next row to no section, this row gets no line.
                    skip = true;
                } else if ((sectionIndex == 0 || !PrefsUtils.getBoolean("pref.need_recommend", true))
                        && indexer.getPositionForSection(sectionIndex) == position + 1) {
                    // The next item starts a new section, so no divider below this one
                    skip = true;
                }
            } else if (parent.getChildAdapterPosition(child) == 0) {
                skip = true;
            }
        }

        return skip;
    }
}
