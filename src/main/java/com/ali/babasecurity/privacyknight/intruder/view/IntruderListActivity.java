/*
 * Shows the logged intrusion records in a RecyclerView with sticky headers and dividers, but only
 * when the launching intent passes IntentChecker. onCreate builds the toolbar and list, then asks
 * the shared IntruderDataContainer to load every record asynchronously, with this activity as the
 * callback. onResult later hides one view, shows the list on the UI thread and replaces the
 * adapter's contents. The adapter field is the state both steps share, and onCreate assigns it
 * before the load is started.
 */
package com.ali.babasecurity.privacyknight.intruder.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.intruder.IntruderDataContainer;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.activity.BaseActivity;
import com.ali.babasecurity.privacyknight.app.decoration.DividerDecoration;
import com.ali.babasecurity.privacyknight.intruder.model.IntruderLogItem;
import com.ali.babasecurity.privacyknight.stickyheader.StickyHeaderDecoration;
import com.ali.babasecurity.util.IntentChecker;

import java.util.List;

public class IntruderListActivity extends BaseActivity implements IntruderDataContainer.ResultCallback {

    IntruderListAdapter adapter;

    /**
     * Tells the base activity's lock-check hook true for every intent; declared final so
     * subclasses cannot change that answer.
     */
    @Override
    protected final boolean shouldCheckLock(Intent intent) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!IntentChecker.isValid(getIntent())) {
            // super.onCreate must still run before finishing, because Android throws if an
            // activity skips it; nothing is inflated and no load is started on this path.
            super.onCreate(savedInstanceState);
            finish();
        } else {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.a7);

            // The action bar's default title is blanked, so the heading comes only from the
            // toolbar's own text view set below.
            setTitle("");
            Toolbar toolbar = (Toolbar) findViewById(R.id.dg);
            setSupportActionBar(toolbar);
            ((ImageView)toolbar.findViewById(R.id.d0)).setVisibility(View.GONE);
            ((TextView)toolbar.findViewById(R.id.d1)).setText(R.string.jh);
            toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.j2));
            // Toolbar navigation behaves exactly like the system back button.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IntruderListActivity.this.onBackPressed();
                }
            });

            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.di);
            adapter = new IntruderListAdapter(IntruderListActivity.this);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(IntruderListActivity.this));
            // The adapter is handed over in its StickyHeaderAdapter role, through which header
            // views come from its createViewHolder and bindTitle.
            recyclerView.addItemDecoration(new StickyHeaderDecoration(adapter));
            recyclerView.addItemDecoration(new DividerDecoration(getResources()));

            // Results arrive through onResult, which does not assume it is called on the UI thread
            // and posts its view changes there.
            IntruderDataContainer.getInstance().loadAllAsync(this, true);
        }
    }

    @Override
    public final void onResult(final Object items) {
        final List<IntruderLogItem> itemList = (List<IntruderLogItem>)items;
        // An empty list changes nothing here, so whichever views were visible before stay as they
        // are.
        if (itemList.size() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.dh).setVisibility(View.GONE);
                    findViewById(R.id.di).setVisibility(View.VISIBLE);
                    IntruderListAdapter listAdapter = adapter;
                    if (itemList != null && itemList.size() > 0) {
                        // Contents are replaced wholesale, never merged, and notifyDataSetChanged
                        // then rebinds every row and header.
                        listAdapter.items.clear();
                        listAdapter.items.addAll(itemList);
                        listAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }
}
