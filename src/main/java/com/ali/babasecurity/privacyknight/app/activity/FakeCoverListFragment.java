/*
 * Builds a fixed list of three fake-cover choices and shows them in a two-column grid, marking the
 * one that matches the saved preferences as checked. onCreate fills coverItems once and sorts it.
 * onViewCreated creates the RecyclerView and an empty GuideAdapter. Each onResume then recomputes
 * every item's checked flag and copies the items into adapter.items. onResume dereferences the
 * adapter, so it relies on onViewCreated having run first, which the fragment lifecycle does for a
 * fragment that has a view.
 */
package com.ali.babasecurity.privacyknight.app.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.adapter.GuideAdapter;
import com.ali.babasecurity.privacyknight.app.fragment.BaseFragment;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FakeCoverListFragment extends BaseFragment {
    private GuideAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The capacity of 3 matches the three items added in onCreate. The same item objects live for
     * the whole fragment, so onResume changes their checked flags in place instead of rebuilding
     * them.
     */
    private List<GuideAdapter.GuideItem> coverItems = new ArrayList<GuideAdapter.GuideItem>(3);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCurrentFragment(this);
        // Each index from 0 to 2 yields one cover with kind 0, 1 or 2, and onResume compares kind
        // against the stored pref.fakecover.switch_which. The third entry sets iconRes to -1
        // rather than a drawable resource.
        for(int i = 0; i < 3; i++) {
            GuideAdapter.GuideItem item = new GuideAdapter.GuideItem();
            switch (i) {
                case 0:
                    item.sortOrder = 1;
                    item.iconRes = R.drawable.i9;
                    item.targetActivity = FakeCoverCrashActivity.class;
                    item.kind = 0;
                    item.title = getString(R.string.bq);
                    break;
                case 1:
                    item.sortOrder = 2;
                    item.iconRes = R.drawable.i_;
                    item.targetActivity = FakeCoverGlassActivity.class;
                    item.kind = 1;
                    item.title = getString(R.string.ew);
                    break;
                default:
                    item.sortOrder = 3;
                    item.iconRes = -1;
                    item.targetActivity = FakeCoverBlowActivity.class;
                    item.kind = 2;
                    item.title = getString(R.string.ak);
                    break;
            }
            coverItems.add(item);
        }
        // The sort uses GuideItem's natural ordering, so the grid order is the sorted order and
        // not the order of the loop.
        Collections.sort(coverItems);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.recyclerView = (RecyclerView) view.findViewById(R.id.di);
        // The arguments are the context, a span count of 2, orientation 1 (RecyclerView's vertical
        // constant) and no reverse layout, which gives a vertical grid two cells wide.
        recyclerView.setLayoutManager(new GridLayoutManager(getActionBarActivity(), 2, 1, false));
        this.adapter = new GuideAdapter(getActionBarActivity());

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(this.adapter);
        // Opening this screen clears pref.show_update_dot, and commitPending is called right after
        // the put.
        PrefsUtils.putBoolean("pref.show_update_dot", false);
        PrefsUtils.commitPending();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // With the switch on and switch_which 1, only the kind-1 glass item ends up checked. With
        // the switch off, every item is unchecked whatever switch_which holds.
        if (PrefsUtils.getBoolean("pref.fakecover.switch", false)) {
            int which = PrefsUtils.getIntOrMinusOne("pref.fakecover.switch_which");
            for (GuideAdapter.GuideItem item : this.coverItems) {
                if (item.kind == which) {
                    item.checked = true;
                } else {
                    item.checked = false;
                }
            }
        } else {
            for (GuideAdapter.GuideItem item : this.coverItems) {
                item.checked = false;
            }
        }
        if (this.coverItems != null) {
            // The adapter's list is replaced wholesale with the same item references, and
            // notifyDataSetChanged redraws every cell so the new check states show.
            this.adapter.items.clear();
            this.adapter.items.addAll(this.coverItems);
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final boolean isTitleHidden() {
        return super.isTitleHidden();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.b2, container, false);
    }

    @Override
    protected final Drawable getIcon() {
        return getActivity().getResources().getDrawable(R.drawable.j2);
    }

    @Override
    protected final Menu inflateMenu(MenuInflater menuInflater, Menu menu) {
        // Returns null rather than a menu.
        return null;
    }

    @Override
    protected final String getTitle() {
        return getString(R.string.dz);
    }
}
