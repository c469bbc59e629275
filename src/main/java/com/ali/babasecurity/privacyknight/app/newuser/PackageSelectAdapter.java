/*
 * Lists installed packages as rows with label, icon and checkbox so the user can pick several of
 * them. `packages` and `selected` must be assigned before binding, since bind and getItemCount
 * read them directly. Tapping a row or its checkbox toggles the package in `selected`, syncs the
 * checkbox, animates the icon and then calls `listener`. A selected package's icon is shrunk to
 * 85% and an unselected one is shown at full size, with no animation on bind and a 200 ms
 * animation on toggle.
 */
package com.ali.babasecurity.privacyknight.app.newuser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.packages.PackageContainer;
import com.ali.babasecurity.privacyknight.packages.PackageEntry;

import java.util.List;

final class PackageSelectAdapter extends RecyclerView.Adapter {
    private final LayoutInflater inflater;
    List<PackageEntry> packages, selected;
    OnSelectionChangedListener listener;

    PackageSelectAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.ct, parent, false);
        return new PackageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final PackageViewHolder holder = (PackageViewHolder) viewHolder;
        // Label and icon are fetched from PackageContainer on every bind and are not stored in the
        // adapter.
        final PackageEntry pkg = packages.get(position);
        // A null label or icon clears whatever the recycled view showed before.
        Pair labelIcon = PackageContainer.getInstance().getLabelAndIcon(pkg.packageName);
        if (labelIcon.first != null)
            holder.label.setText((CharSequence) labelIcon.first);
        else
            holder.label.setText(null);
        if (labelIcon.second != null)
            holder.icon.setImageDrawable((Drawable) labelIcon.second);
        else
            holder.icon.setImageDrawable(null);
        holder.checkBox.setClickable(false);
        // Checked state comes from the shared selection each time, because row views are recycled.
        holder.checkBox.setChecked(selected.contains(pkg));
        // Sets the icon scale right away, without animation, so a recycled row starts at the size
        // that matches its selection.
        if (selected.contains(pkg)) {
            ViewCompat.setScaleY(holder.icon, 0.85f);
            ViewCompat.setScaleX(holder.icon, 0.85f);
        } else {
            ViewCompat.setScaleY(holder.icon, 1.0f);
            ViewCompat.setScaleX(holder.icon, 1.0f);
        }
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes checkbox clicks to the row so that one handler owns the toggle.
                holder.itemView.performClick();
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A package not in `selected` is added and one already there is removed; the
                // checkbox is then set from the list.
                final boolean select = !selected.contains(pkg);
                if (select) {
                    selected.add(pkg);
                } else {
                    selected.remove(pkg);
                }
                holder.checkBox.setChecked(selected.contains(pkg));

                if (selected.contains(pkg)) {
                    // Shrinks the icon to 0.85 over 200 ms at a linear rate; the compat animator
                    // starts without an explicit start call.
                    ViewCompat.animate(holder.icon).setDuration(200).scaleX(0.85f).scaleY(0.85f).setInterpolator(new LinearInterpolator());
                } else {
                    // Returns the icon to full size when the package has just been deselected.
                    ViewCompat.animate(holder.icon).setDuration(200).scaleX(1.0f).scaleY(1.0f).setInterpolator(new LinearInterpolator());
                }

                // Notified after the list and views are updated, so the receiver sees the new
                // selection.
                if (listener != null) {
                    listener.onSelectionChanged();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Row count is the size of `packages`, which must be non-null.
        return packages.size();
    }

    final class PackageViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView label;
        ImageView icon;
        CheckBox checkBox;

        PackageViewHolder(View view) {
            super(view);
            this.itemView = view;
            label = (TextView) view.findViewById(R.id.eu);
            icon = (ImageView) view.findViewById(R.id.c_);
            checkBox = (CheckBox) view.findViewById(R.id.bn);
        }
    }

    /**
     * Callback with no arguments; receivers read `selected` for the current choice.
     */
    interface OnSelectionChangedListener {
        void onSelectionChanged();
    }
}
