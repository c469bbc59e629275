/*
 * A tappable row showing text and an arrow, which in selection mode opens a focusable drop-down
 * list of strings under itself. onFinishInflate inflates the row into this layout, builds the list
 * and its PopupWindow, and binds the adapter to the shared items list. The view therefore works
 * only when inflated from XML, and its setters must be called after inflation. Choosing an entry
 * reports its position to the listener, shows that entry's text and closes the popup.
 */
package com.ali.babasecurity.privacyknight.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpinnerView extends LinearLayout {
    PopupWindow popupWindow;
    private ListView listView;
    private LayoutInflater inflater;
    private ArrayAdapter adapter;
    Resources resources;
    private TextView textView;
    private View arrowView;
    /**
     * Backing list shared with the adapter; setSpinnerData appends to it, and clicked positions
     * index into it.
     */
    ArrayList<String> items;
    OnItemSelectedListener itemSelectedListener;
    /**
     * True by default, so the popup opens on tap until setSelectionMode(false) is called.
     */
    boolean selectionMode = true;

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    private static final class ItemAdapter extends ArrayAdapter<String> {
        public ItemAdapter(Context context, List<String> list) {
            // Rows use layout e1, and each string goes into that layout's TextView uw.
            super(context, R.layout.e1, R.id.uw, list);
        }
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }
    }

    public SpinnerView(Context context) {
        super(context);
    }
    public SpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @TargetApi(11)
    public SpinnerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @TargetApi(21)
    public SpinnerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inflater = LayoutInflater.from(getContext());
        // attachToRoot is true, so the inflated row becomes this LinearLayout's child and the
        // returned view is this layout itself.
        View view = inflater.inflate(R.layout.e2, this, true);
        resources = getResources();
        items = new ArrayList<>();
        adapter = new ItemAdapter(getContext(), items);
        textView = (TextView) view.findViewById(R.id.ux);
        arrowView = view.findViewById(R.id.uy);
        
        setOnClickListener(new View.OnClickListener() {
            public final void onClick(final View view) {
                if (selectionMode) {
                    // Opens the popup below this view, shifted up 15 px so it overlaps the view's
                    // bottom edge.
                    popupWindow.showAsDropDown(SpinnerView.this, 0, -15);
                }
            }
        });
        // The parent is passed only to resolve layout params; the list is not added to this view
        // and becomes the popup's content instead.
        listView = (ListView) inflater.inflate(R.layout.df, this, false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // With no listener set, tapping an entry does nothing and the popup stays open.
                if (itemSelectedListener != null) {
                    itemSelectedListener.onItemSelected(position);
                    SpinnerView.this.setTextWithColor(items.get(position), resources.getColor(R.color.aq));
                    popupWindow.dismiss();
                }
            }
        });
        listView.setAdapter(adapter);

        float margin = resources.getDimension(R.dimen.j0);
        // The popup spans the screen minus margin j0 on each side. For example, a 1080 px screen
        // with a 40 px margin gives 1000 px. The height wraps the content, and the popup is
        // focusable.
        int popupWidth = (int) (getResources().getDisplayMetrics().widthPixels - margin * 2.0f);
        popupWindow = new PopupWindow(listView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(resources.getDrawable(R.drawable.ef));
        popupWindow.setAnimationStyle(R.style.cu);
        popupWindow.setOutsideTouchable(true);
    }
    public void setSpinnerText(String text) { setTextWithColor(text, -1); }
    public final void setTextWithColor(String text, int color) {
        textView.setText(text);
        // -1 means keep the current color; as an ARGB int, -1 is opaque white, so white cannot be
        // applied through this method.
        if (color != -1) {
            textView.setTextColor(color);
        }
    }
    public void setSelectionMode(boolean enabled) {
        selectionMode = enabled;
        // With selection off, the arrow is removed and clicks no longer open the popup.
        arrowView.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
    }
    public void setSpinnerData(String[] data) {
        // Appends rather than replaces, so calling twice lists the entries twice; a null array
        // throws.
        List list = Arrays.asList(data);
        items.addAll(list);
        adapter.notifyDataSetChanged();
    }
    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        itemSelectedListener = onItemSelectedListener;
    }

}
