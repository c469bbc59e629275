/*
 * Shows the face model download screen and connects its progress button to the shared
 * FaceModelDownloader singleton. onResume hands the button to the downloader, cancels its
 * notification and pushes the current progress into the button; onPause, onDetach and onDestroy
 * hand progress back to a notification, and onPause also releases the button. Clicks are forwarded
 * to the downloader, with a retry event logged when the button shows the cx text. attachedContext
 * exposes the host activity statically between onAttach and onDetach.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.download.FaceModelDownloader;
import com.ali.babasecurity.privacyknight.widget.ProgressButton;
import com.ali.babasecurity.util.NetworkUtils;
import com.yunos.faceunlock.download.Downloader;

import java.util.HashMap;

/**
 * 人脸解锁模型下载界面
 */
public class FaceModelDownloadFragment extends BaseFragment {
    private static final String TAG = FaceModelDownloadFragment.class.getSimpleName();

    private ImageView faceImageView;
    private TextView titleView;
    private TextView subtitleView;
    private ProgressButton downloadButton;

    /**
     * The text check runs before delegating so the retry event carries the network type at the
     * moment of the click; the download call itself happens on every click, whatever the text.
     */
    private ProgressButton.OnProgressButtonClickListener downloadClickListener = new ProgressButton.OnProgressButtonClickListener() {
        @Override
        public final void onClick() {
            String downloadButtonText = downloadButton.getText();
            // isEmpty also guards the equals call against a null button text.
            if (!TextUtils.isEmpty(downloadButtonText)
                    && downloadButtonText.equals(getContext().getString(R.string.cx))) {

                HashMap<String, String> eventParams = new HashMap<>(1);
                eventParams.put("network_type", NetworkUtils.getNetworkType(getContext()));
                StatisticsFacade.trackEvent("click_face_model_download_network_abnormal_notification_retry", eventParams);
            }

            FaceModelDownloader downloaderInstance = FaceModelDownloader.getInstance(getContext());
            downloaderInstance.onDownloadClicked();
        }
    };

    /************************************ Fragment生命周期 start ***********************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        faceImageView = (ImageView) view.findViewById(R.id.g4);

        titleView = (TextView) view.findViewById(R.id.ix);

        downloadButton = (ProgressButton) view.findViewById(R.id.j0);

        subtitleView = (TextView) view.findViewById(R.id.iz);
        // The subtitle starts hidden and the button visible; nothing else in this class changes
        // either.
        subtitleView.setVisibility(View.GONE);

        titleView.setText(R.string.d5);
        downloadButton.setVisibility(View.VISIBLE);
        faceImageView.setImageResource(R.drawable.jq);

        downloadButton.setOnProgressButtonClickListener(downloadClickListener);
    }

    @Override
    protected final Menu inflateMenu(MenuInflater menuInflater, Menu menu) {
        return null;
    }

    @Override
    protected final Drawable getIcon() {
        return getResources().getDrawable(R.drawable.j2);
    }

    @Override
    protected final String getTitle() {
        return getString(R.string.d1);
    }

    @Override
    public void onResume() {
        super.onResume();

        FaceModelDownloader downloaderInstance = FaceModelDownloader.getInstance(getContext());
        // The singleton holds one button at a time, so the fragment instance that resumes last
        // takes it over.
        downloaderInstance.progressButton = downloadButton;
        if (downloaderInstance.notificationManager != null) {
            // Notification 100011 is cancelled while this screen shows the progress itself;
            // onPause calls showProgressNotification again.
            downloaderInstance.notificationManager.cancel(100011);
        }
        final Downloader downloader = downloaderInstance.downloadTask;
        final Downloader.Callback downloadListener = downloaderInstance.downloadListener;
        // The button gets the current progress at once only when state is positive. The posted
        // runnable below always reports progress again from the downloader's handler.
        if (downloader.state > 0) {
            downloadListener.onPrepared(downloader.getProgress());
        }
        // 在下载线程上回调当前进度
        downloader.getHandler().post(new Runnable() {
            @Override
            public void run() {
                downloadListener.onPrepared(downloader.getProgress());
            }
        });
    }

    @Override
    public final boolean isTitleHidden() {
        return super.isTitleHidden();
    }

    /**
     * Static reference to the host activity, set in onAttach and cleared in onDetach; readers must
     * expect null whenever no instance is attached.
     */
    public static Context attachedContext = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachedContext = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attachedContext = null;

        FaceModelDownloader downloader = FaceModelDownloader.getInstance(getActivity());
        // Once the screen is detached, progress is again reported through the downloader's
        // notification.
        downloader.showProgressNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FaceModelDownloader downloader = FaceModelDownloader.getInstance(getActivity());
        downloader.showProgressNotification();
    }

    @Override
    public void onPause() {
        super.onPause();
        FaceModelDownloader downloader = FaceModelDownloader.getInstance(getActivity());
        downloader.showProgressNotification();
        // Released only if it is still this fragment's button, so a newer instance that resumed
        // first keeps its binding.
        if (downloader.progressButton == downloadButton) {
            downloader.progressButton = null;
        }
    }
    /************************************ Fragment生命周期 end ***********************************************/
}
