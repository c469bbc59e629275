/*
 * Shows intruder photos full screen in a horizontal paging list, one page per record, with a title
 * counter of the form position/total and a delete menu item. The records list and initialPosition
 * are public fields that this class never fills itself; onResume hands records to the adapter, and
 * inflateMenu scrolls the pager to initialPosition. A page-change listener keeps currentPosition
 * in step with the visible page. The delete flow uses currentPosition to pick the record to remove
 * through IntruderDataContainer. It then either leaves the screen when the last photo is gone, or
 * updates the list and, 700 ms later, the title.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.adapter.IntruderPhotoAdapter;
import com.ali.babasecurity.privacyknight.app.view.MessageDialog;
import com.ali.babasecurity.privacyknight.app.view.RecyclerViewPager;
import com.ali.babasecurity.privacyknight.intruder.IntruderDataContainer;

import java.util.ArrayList;
import java.util.List;

public final class IntruderDetectionFullScreenFragment extends BaseFragment {
    /**
     * Created in onCreate and cleared in onDestroy; it runs the delayed title refresh after a
     * deletion.
     */
    Handler handler;
    IntruderPhotoAdapter adapter;
    RecyclerViewPager pager;

    /**
     * first time to show full screen content
     */
    public int initialPosition;
    /**
     * current item position, used for deletion
     */
    int currentPosition;

    /**
     * Shared with the adapter through setItems and with the delete flow, which removes entries by
     * currentPosition; if it is null or empty, onResume gives the adapter nothing.
     */
    public List<IntruderPhotoAdapter.IntruderPhoto> records;
    /**
     * Kept so that a second tap on delete while the dialog is open does nothing, and so that
     * onDestroyView can dismiss it.
     */
    private MessageDialog deleteDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.ca, container, false);
        pager = (RecyclerViewPager) layout.findViewById(R.id.nq);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Centres the host activity's title text, which shows the position/total counter; the view
        // is only cast when it really is a TextView.
        final View title = getActionBarActivity().findViewById(R.id.d1);
        if (title instanceof TextView) {
            final TextView titleText = (TextView) title;
            titleText.setGravity(Gravity.CENTER);
        }

        adapter = new IntruderPhotoAdapter(getActionBarActivity(), view, true);
        pager.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        pager.setAdapter(adapter);

        // Tracks the visible page: currentPosition is updated on every callback, but the title is
        // only rebuilt when the page actually changed.
        RecyclerViewPager.OnPageChangedListener pageChangedListener = new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void onPageChanged(int oldPosition, int newPosition) {
                LogUtil.debug("IntruderDetectionFullScreenFragment", "oldPosition:" + oldPosition + " newPosition:" + newPosition);
                currentPosition = newPosition;
                if (newPosition != oldPosition) {
                    getActionBarActivity().setTitleText(getTitle());
                }
            }
        };
        // The pager exposes its listener list as a field that may not exist yet, so the list is
        // created here before adding.
        if (pager.onPageChangedListeners == null) {
            pager.onPageChangedListeners = new ArrayList<>();
        }
        pager.onPageChangedListeners.add(pageChangedListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips setItems when there is nothing to show, so an empty or missing records list leaves
        // the adapter as it was.
        if (records != null && records.size() > 0) {
            adapter.setItems(records);
        }
    }

    @Override
    protected Menu inflateMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.c, menu);

        final MenuItem delete = menu.findItem(R.id.vn);
        // Menu inflation is where the pager jumps to the requested photo, initialPosition.
        pager.scrollToPosition(initialPosition);
        delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning true while the dialog is already up stops duplicate dialogs from
                // stacking.
                if (deleteDialog != null && deleteDialog.isShowing()) {
                    return true;
                }
                try {
                    MessageDialog.AlertDialogBuilder builder = new MessageDialog.AlertDialogBuilder(getActionBarActivity());
                    builder.setMessage(R.string.bx);
                    builder.cancelable = true;
                    builder.setPositiveButton(R.string.bk,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Guards the index against records before deleting; when it is
                                    // out of range, the dialog just closes.
                                    if (currentPosition >= 0 && currentPosition < records.size()) {
                                        // The delete runs asynchronously; the callback result is
                                        // read as the count of deleted entries, and nothing
                                        // changes on screen unless it is above zero.
                                        IntruderDataContainer.getInstance().deleteEntryAsync(getActivity(),
                                                records.get(currentPosition), new IntruderDataContainer.ResultCallback() {
                                                    @Override
                                                    public void onResult(Object result) {
                                                        Integer count = (Integer) result;
                                                        if (count != null && count > 0) {
                                                            // With one item left, deleting it would empty the
                                                            // pager, so the fragment is popped from the back
                                                            // stack instead, and only while it is still attached
                                                            // to a fragment manager.
                                                            if (adapter.getItemCount() == 1) {
                                                                if (isAdded() && getFragmentManager() != null) {
                                                                    getFragmentManager().popBackStack();
                                                                }
                                                                records.remove(currentPosition);
                                                            } else {
                                                                final FragmentActivity activity = getActivity();
                                                                if (activity != null && !activity.isFinishing()) {
                                                                    // Adapter and list changes are posted to the UI
                                                                    // thread because the callback may arrive on another
                                                                    // thread; the adapter is told about the removal at
                                                                    // the same index that is then dropped from records.
                                                                    activity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            adapter.notifyItemRemoved(currentPosition);
                                                                            records.remove(currentPosition);
                                                                        }
                                                                    });
                                                                }

                                                                // After 700 ms it rereads the page the pager now
                                                                // shows and rebuilds the title from it, so the
                                                                // counter reflects the list after the removal.
                                                                handler.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (getActionBarActivity() != null && !getActionBarActivity().isFinishing()) {
                                                                            currentPosition = pager.getCurrentPosition();
                                                                            getActionBarActivity().setTitleText(getTitle());
                                                                        }
                                                                    }
                                                                },700);
                                                            }
                                                        }
                                                    }
                                                });
                                        // The dialog closes right away; it does not wait for the
                                        // asynchronous delete to finish.
                                        dialog.cancel();
                                    } else {
                                        dialog.cancel();
                                    }
                                }
                            });
                    builder.setNegativeButton(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.setDefaultTitle();
                    builder.setDefaultIcon();
                    deleteDialog = builder.create();
                    deleteDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Passing null drops every pending callback, including a title refresh still waiting
            // after a deletion.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissing here keeps the confirmation dialog from outliving the fragment's view.
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
    }

    @Override
    protected Drawable getIcon() {
        return getActivity().getResources().getDrawable(R.drawable.fl);
    }

    @Override
    protected String getTitle() {
        // Builds the counter from the 0-based currentPosition and the adapter's item count, each
        // run through the R.string.ex format and joined with a slash; with currentPosition 0 and 4
        // items, the two numbers are 1 and 4.
        return String.format(getString(R.string.ex),
                currentPosition + 1) + "/" + String.format(getString(R.string.ex), adapter.getItemCount());
    }

    @Override public boolean isTitleHidden() {
        return super.isTitleHidden();
    }
}
