/*
 * Hosts a WebView that loads an http or https URL from the activity intent extra "WEBVIEW_URL",
 * with the screen title taken from "WEBVIEW_TITLE". While the fragment is resumed, a connectivity
 * receiver brings the page back and reloads it if an error had hidden it. The WebViewClient
 * toggles the progress bar and keeps every link inside the view. It swaps in an error placeholder
 * on main-frame errors. For the app-list page it logs "show_app_store" with the time elapsed since
 * onViewCreated. Downloads are handed to another app through an ACTION_VIEW intent.
 */
package com.ali.babasecurity.privacyknight.app.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.util.NetworkUtils;

import java.util.HashMap;

public final class AppWallFragment extends BaseFragment {

	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * Stays null unless a valid URL arrives in the intent, in which case getTitle returns null.
	 */
	private String pageTitle;

	/**
	 * Set once in onViewCreated and never reset, so time_gap after a reload still counts from the
	 * first view creation.
	 */
	private long loadStartTime;


	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only while the WebView is hidden, which happens only after a main-frame error.
			// Connectivity changes while the page is showing do nothing.
			if (NetworkUtils.isNetworkAvailable(context) && webView.getVisibility() != View.VISIBLE) {
				webView.setVisibility(View.VISIBLE);
				webView.getRootView().findViewById(R.id.nd).setVisibility(View.GONE);
				webView.reload();
			}
		}
	};

	@Override
	public final void onResume() {
		super.onResume();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered here and unregistered in onPause, so the receiver only runs while the screen
		// is resumed. By then onViewCreated has already set webView.
		getActivity().registerReceiver(networkReceiver, intentFilter);
	}

	@Override
	public final void onPause() {
		super.onPause();

		getActivity().unregisterReceiver(networkReceiver);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.c8, container, false);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public final void onViewCreated(View v, final Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		loadStartTime = System.currentTimeMillis();

		webView = (WebView) v.findViewById(R.id.nc);
		progressBar = (ProgressBar) v.findViewById(R.id.ne);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false);
		settings.setAllowFileAccess(false);
		// These two file-URL settings exist from API 16 (Jelly Bean) on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}

		// Drop the built-in script interfaces that older WebViews expose
		if (Build.VERSION.SDK_INT > 10) {
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
			webView.removeJavascriptInterface("accessibilityTraversal");
			webView.removeJavascriptInterface("accessibility");
		}

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// If no app can handle the URL, startActivity throws. The exception is caught and
				// printed, and the download is dropped.
				try {
					Uri uri = Uri.parse(url);
					Intent downloadIntent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(downloadIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, final String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);

				// Only the app-list page is reported. Here network_available is always "true", and
				// the error path reports "false".
				if (url != null && url.contains("http://admaster.union.ucweb.com/appwall/applist.html?pub=PUBLISHER_ID")) {
					HashMap<String, String> event = new HashMap<>(1);
					boolean isNetworkAvailable = true;
					event.put("network_available", String.valueOf(isNetworkAvailable));
					// Elapsed milliseconds since onViewCreated. For example, a start at 1000 and a
					// finish at 3500 give "2500".
					event.put("time_gap", String.valueOf(System.currentTimeMillis() - loadStartTime));
					StatisticsFacade.trackEvent("show_app_store", event);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				// Loading the URL here and returning true keeps every navigation inside this
				// WebView instead of opening another app.
				return true;
			}

			// This overload is called by the WebView only on API 23 and later. On older devices,
			// errors do not reach this placeholder logic.
			@Override
			@TargetApi(Build.VERSION_CODES.M)
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				// Errors for images, scripts and other subresources are ignored. Only a failed
				// main page swaps the WebView for the placeholder.
				if (!request.isForMainFrame()) {
					return;
				}

				view.setVisibility(View.GONE);
				view.getRootView().findViewById(R.id.nd).setVisibility(View.VISIBLE);

                // Show the error placeholder with its icon and message
                View emptyView = view.getRootView().findViewById(R.id.nd);
                TextView tv = (TextView) emptyView.findViewById(R.id.h7);
                Drawable topDrawable = emptyView.getResources().getDrawable(R.drawable.kh);
                // setCompoundDrawables draws using the drawable's own bounds. Without setBounds
                // the icon would have zero size and not show.
                topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
                tv.setCompoundDrawables(null, topDrawable, null, null);
                tv.setText(R.string.ht);

				// Checks the WebView's current URL rather than the failed request's URL when
				// deciding whether to log the app-list event.
				if (view.getUrl() != null && view.getUrl().contains("http://admaster.union.ucweb.com/appwall/applist.html?pub=PUBLISHER_ID")) {
					HashMap<String, String> event = new HashMap<String, String>(1);
					boolean isNetworkAvailable = false;
					event.put("network_available", String.valueOf(isNetworkAvailable));
					event.put("time_gap", String.valueOf(System.currentTimeMillis() - loadStartTime));
					StatisticsFacade.trackEvent("show_app_store", event);
				}
			}
		});

		Intent intent = getActivity().getIntent();
		if (intent != null) {
			String url = intent.getStringExtra("WEBVIEW_URL");
			// A missing or empty extra, or any scheme other than http/https, leaves the WebView
			// blank and the title null.
			if (!TextUtils.isEmpty(url) && isWebUrl(url)) {
				pageTitle = intent.getStringExtra("WEBVIEW_TITLE");
				webView.loadUrl(url);
			}
		}
	}

	private static boolean isWebUrl(String url) {
		// A string without a scheme gives null here, and equalsIgnoreCase(null) returns false, so
		// such input is rejected.
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	@Override
	public final Menu inflateMenu(MenuInflater inflater, Menu menu) {
		return null;
	}

	@Override
	public final Drawable getIcon() {
		return getActivity().getResources().getDrawable(R.drawable.j2);
	}

	@Override
	public final String getTitle() {
		return pageTitle;
	}
}
