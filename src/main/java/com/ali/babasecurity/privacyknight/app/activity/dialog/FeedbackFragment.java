/*
 * A feedback form made of a list of reason rows, shown in shuffled order with at most one checked
 * by clicking, plus a free-text field. onViewCreated wires the adapter, the divider, the text
 * watcher and the row-select listener, and stores the views in fields that both listeners and
 * onClick read. The submit button's background switches between two drawables whenever the text or
 * the checked row changes, by the same rule in both places. Submitting packs the checked reasons'
 * array indices and the trimmed text into one analytics event and finishes the activity. onDestroy
 * detaches the text watcher.
 */
package com.ali.babasecurity.privacyknight.app.activity.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.util.ShuffleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles clicks for the clear, close and submit views through one onClick that switches on the
 * view id.
 */
public final class FeedbackFragment extends Fragment implements View.OnClickListener {

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final int layoutRes = R.layout.c7;
        return inflater.inflate(layoutRes, container, false);
    }

    @Override public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.di);
        adapter = new ReasonAdapter(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        final DividerDecoration decoration = new DividerDecoration();
        decoration.dividerHeight = getResources().getDimensionPixelSize(R.dimen.eo);
        decoration.dividerColor = getResources().getColor(R.color.c8);
        // The divider draws with its Paint, so the color must be copied into it here; setting
        // dividerColor alone changes nothing on screen.
        decoration.paint.setColor(decoration.dividerColor);
        recyclerView.addItemDecoration(decoration);
        // The adapter passes itself as the target, so the shuffled rows land in this same adapter,
        // which is already attached to the list.
        adapter.setDataSet(adapter, getResources());

        submitButton = view.findViewById(R.id.nb);
        submitButton.setOnClickListener(this);

        view.findViewById(R.id.ig).setOnClickListener(this);
        input = (EditText) view.findViewById(R.id.n_);
        // clearButton is assigned further down; the watcher reads that field only on later edits,
        // so it is set by the time it is used.
        inputWatcher = new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public final void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
                // Whitespace-only text counts as empty after trim, e.g. "   " with no checked row
                // gives the eo background. Only the look changes: onClick still sends for the
                // submit id with nothing entered.
                if (adapter.getCheckedItems().size() > 0 || input.getText().toString().trim().length() > 0) {
                    submitButton.setBackgroundResource(R.drawable.c9);
                } else {
                    submitButton.setBackgroundResource(R.drawable.eo);
                }
            }
        };
        input.addTextChangedListener(inputWatcher);

        clearButton = view.findViewById(R.id.n9);
        clearButton.setOnClickListener(this);

        adapter.setSelectListener(new ReasonAdapter.OnItemSelectedListener() {
            @Override
            public final void onItemSelected() {
                // Taking focus from the text field when a row is picked.
                input.clearFocus();
                if (adapter.getCheckedItems().size() > 0 || input.getText().toString().trim().length() > 0) {
                    submitButton.setBackgroundResource(R.drawable.c9);
                } else {
                    submitButton.setBackgroundResource(R.drawable.eo);
                }
            }
        });
    }

    @Override public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.n9:
                // Setting empty text fires the watcher, which hides the clear button and
                // re-evaluates the submit background.
                input.setText("");
                break;
            case R.id.ig:
                getActivity().finish();
                break;
            case R.id.nb:
                // Each checked row contributes its array index and a "|" separator.
                StringBuilder builder = new StringBuilder();
                for (ReasonAdapter.ReasonItem item : adapter.getCheckedItems()) {
                    builder.append(item.value).append("|");
                }
                // Example: checked row with value 3 and text " slow " gives "3|reason:slow";
                // nothing checked and empty text gives "reason:".
                String content = builder.append("reason:").append(input.getText().toString().trim()).toString();
                HashMap<String, String> params = new HashMap<>(1);
                params.put("facelock_feedback_content", content);
                StatisticsFacade.trackEvent("facelock_feedback_send", params);
                // The activity closes right after tracking; the form is not reset.
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    @Override public final void onAttach(final Context context) {
        super.onAttach(context);
    }

    @Override public final void onDetach() {
        super.onDetach();
    }

    @Override public final void onDestroy() {
        super.onDestroy();
        // Pairs with the addTextChangedListener call in onViewCreated.
        input.removeTextChangedListener(inputWatcher);
    }

    /**
     * Set in onViewCreated and shared by the watcher, the select listener and onClick.
     */
    private ReasonAdapter adapter;
    private EditText input;
    private TextWatcher inputWatcher;
    private View submitButton;
    private View clearButton;

    /**
     * Keeps the reason rows and a single-selection index; a row click updates the model, notifies
     * the listener, then rebinds every row so the checkboxes follow the model.
     */
    final static class ReasonAdapter extends RecyclerView.Adapter {

        interface OnItemSelectedListener {
            void onItemSelected();
        }

        private final Context context;
        private final LayoutInflater inflater;
        /**
         * Optional; row clicks call it only when it is non-null.
         */
        OnItemSelectedListener selectListener;

        ReasonAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
        }

        public void setSelectListener(OnItemSelectedListener selectListener) {
            this.selectListener = selectListener;
        }

        /**
         * text is the label shown; value is the row's index in the resource string array, not its
         * display position, and is what submit sends.
         */
        static final class ReasonItem {
            final String text;
            int value;
            boolean checked;

            ReasonItem(String text, int value) {
                this.text = text;
                this.checked = false;
                this.value = value;
            }
        }

        List<ReasonItem> items = new ArrayList<>();
        /**
         * -1 means no row has been selected yet.
         */
        int selectedPosition = -1;

        /**
         * Row i shows reasons[shuffledIndices[i]] and keeps that index as its value; e.g. indices
         * {2, 0, 1} give rows for reasons 2, 0, 1 with values 2, 0 and 1.
         */
        public void setDataSet(ReasonAdapter adapter, Resources resources) {
            List<ReasonItem> adapterItems = new ArrayList<>();
            final String[] reasons = resources.getStringArray(R.array.b);
            int[] shuffledIndices = ShuffleUtils.shuffledIndices(reasons.length);
            for (int i = 0; i < shuffledIndices.length; i++) {
                adapterItems.add(new ReasonItem(reasons[shuffledIndices[i]], shuffledIndices[i]));
            }
            adapter.setItems(adapterItems);
        }

        /**
         * Copies into the existing list rather than keeping the caller's list, then refreshes
         * every row.
         */
        public void setItems(List<ReasonItem> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * Builds a new list on each call, in row order. Through clicks only one row is checked at
         * a time, so the result holds zero or one item.
         */
        public final List<ReasonItem> getCheckedItems() {
            List<ReasonItem> checkedItems = new ArrayList<ReasonItem>();
            for (ReasonItem item : items) {
                if (item.checked) {
                    checkedItems.add(item);
                }
            }

            return checkedItems;
        }

        @Override public final int getItemCount() {
            return items.size();
        }

        @Override public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final int layoutRes = R.layout.bg;
            final View view = inflater.inflate(layoutRes, parent, false);
            return new ReasonViewHolder(view);
        }

        /**
         * The click listener captures the position at bind time. Clicking the already selected row
         * does nothing, so a choice can be moved but not cleared. Example: row 1 selected, row 3
         * clicked: row 3 becomes checked, row 1 unchecked, selectedPosition becomes 3, then every
         * row rebinds.
         */
        @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ReasonViewHolder viewHolder = (ReasonViewHolder) holder;
            final ReasonItem item = items.get(position);
            viewHolder.titleView.setText(item.text);
            viewHolder.itemRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (selectedPosition != position) {
                        item.checked = true;
                        if (selectedPosition != -1) {
                            items.get(selectedPosition).checked = false;
                        }

                        selectedPosition = position;

                        if (selectListener != null) {
                            selectListener.onItemSelected();
                        }

                        notifyDataSetChanged();
                    }

                }
            });
            // The checkbox only mirrors the model; selection is driven by clicks on the whole row.
            viewHolder.checkBox.setChecked(item.checked);
        }

        /**
         * Caches the label and checkbox; the row root is the click target.
         */
        final static class ReasonViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
            private final TextView titleView;
            private final CheckBox checkBox;
            private final View itemRoot;

            public ReasonViewHolder(View itemView) {
                super(itemView);
                this.itemRoot = itemView;
                this.titleView = (TextView) itemView.findViewById(R.id.gp);
                this.checkBox = (CheckBox) itemView.findViewById(R.id.go);
            }
        }
    }

    /**
     * Draws a horizontal line under each visible child, spanning the list's width inside its left
     * and right padding, on top of the children.
     */
    private static final class DividerDecoration extends RecyclerView.ItemDecoration {

        Paint paint;
        // Height of the divider line.
        int dividerHeight;
        int dividerColor;

        public DividerDecoration() {
            this.paint = new Paint();
        }

        @Override public final void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(c, parent, state);
            final int dividerStart = parent.getPaddingLeft();
            final int dividerEnd = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Example: child bottom 100, bottom margin 0, height 2 gives a rect from y 100 to
                // 102.
                final int startY = child.getBottom() + params.bottomMargin;
                final int endY = startY + dividerHeight;

                c.drawRect(dividerStart, startY, dividerEnd, endY, paint);
            }
        }
    }
}
