/*
 * Applies a loaded photo list on the UI thread. It refills the fragment's cached list, switches to
 * the content or empty page and sets noPhotos. It also reports the page category, gives the list
 * to the adapter, rebuilds the menu and hides the progress dialog.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;

import java.util.List;

final class LoadResultRunnable implements Runnable {
    LoadResultRunnable(LoadResultCallback callback, List photos) {
        this.callback = callback;
        this.photos = photos;
    }

    // 获取到入侵图片
    @Override
    public final void run() {
        // A fragment no longer added to its activity is skipped entirely, progress dialog
        // included.
        if(this.callback.fragment.isAdded()) {
            // 首先清空存储的本地列表
            this.callback.fragment.intruderPhotos.clear();
            this.callback.fragment.pageCategoryParams.clear();
            // photos不为空，且存在相册照片
            if(this.photos != null && this.photos.size() > 0) {
                this.callback.fragment.intruderPhotos.addAll(this.photos);
                this.callback.fragment.disabledView.setVisibility(View.GONE);
                this.callback.fragment.contentView.setVisibility(View.VISIBLE);
                this.callback.fragment.emptyView.setVisibility(View.GONE);
                this.callback.fragment.noPhotos = false;
                // 反馈进入后台信息
                this.callback.fragment.pageCategoryParams.put("page_category", "HaveIntruderPage");
                StatisticsFacade.trackEvent("enter_intruder_selfie_page", this.callback.fragment.pageCategoryParams);
            }   else {
                // 没有找到入侵相片
                this.callback.fragment.emptyView.setVisibility(View.VISIBLE);
                // Styles the empty page again in the same way styleEmptyView does in
                // onViewCreated.
                View emptyView = this.callback.fragment.emptyView;
                TextView textView = (TextView)emptyView.findViewById(R.id.h7);
                Drawable icon = emptyView.getResources().getDrawable(R.drawable.kj);
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                textView.setCompoundDrawables(null, icon, null, null);
                textView.setText(R.string.hs);

                this.callback.fragment.disabledView.setVisibility(View.GONE);
                this.callback.fragment.contentView.setVisibility(View.GONE);

                this.callback.fragment.noPhotos = true;
                // 反馈进入后台信息
                this.callback.fragment.pageCategoryParams.put("page_category", "NoIntruderPage");
                StatisticsFacade.trackEvent("enter_intruder_selfie_page", this.callback.fragment.pageCategoryParams);
            }


            // 列表更新
            this.callback.fragment.adapter.setItems(this.callback.fragment.intruderPhotos);
            // 触发重新设置按钮
            this.callback.fragment.refreshOptionsMenu();
            // The dialog is dismissed only after the views and menu have been updated.
            if(this.callback.fragment.progressDialog.isShowing()) {
                this.callback.fragment.progressDialog.dismiss();
            }

        }
    }

    final LoadResultCallback callback;
    final List photos;

}
