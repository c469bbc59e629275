/*
 * Deletes the given URLs from browser history providers, one batch per target, and then reports
 * completion. PrivacyUris turns each target's package authority into a history URI and a provider
 * authority, and each URL becomes a delete operation matching url=?. URLs from successful batches
 * are collected in the CleanResult.
 */
package com.ali.babasecurity.privacyknight.privacycleaner.task.runner;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.privacycleaner.task.model.CleanResult;
import com.ali.babasecurity.privacyknight.privacycleaner.task.model.CleanTarget;
import com.ali.babasecurity.privacyknight.privacycleaner.provider.PrivacyUris;

import java.util.ArrayList;
import java.util.List;

public class UrlCleanTask extends CleanTask {
	
	private static final String TAG = UrlCleanTask.class.getSimpleName();
	
	/**
	 * Set this before run; a null list makes buildResult return at once with status.count set to
	 * 1000.
	 */
	public List<CleanTarget> targets = null;

	public UrlCleanTask(Context context) {
		super(context);
	}
	
	@Override
	public void run() {
		notifyResult(buildResult());
	}
	
	private CleanResult buildResult() {
		CleanResult retval = new CleanResult();
		if (targets == null) {
			retval.status.count = 1000;
			return retval;
		}
		for (CleanTarget target : targets) {
			if (target.urls == null
					|| target.urls.size() <= 0) {
				continue;
			}
			Uri uri = null;
			try {
				uri = PrivacyUris.BrowserHosts.HistoryUris
						.historyUri(target.authority);
			} catch (Throwable e) {
				LogUtil.error(TAG, e.getMessage());
			}
			if (uri != null) {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(
						target.urls.size());
				for (final String url : target.urls) {
					ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri);
					builder.withSelection("url=?", new String[] {url});
					ops.add(builder.build());
				}
				try {
					// Uses the same BrowserHosts mapping as historyUri, so com.android.chrome
					// becomes com.android.chrome.browser.
					String authority = PrivacyUris.BrowserHosts.resolveHost(target.authority);
					context.getContentResolver().applyBatch(authority, ops);
					List<String> deletedItems = target.urls;
					if (deletedItems != null && deletedItems.size() > 0) {
						retval.deletedUrls.addAll(
								retval.deletedUrls.size(), deletedItems);
					}
				} catch (Throwable e) {
					// A failed batch adds none of its URLs and processing continues with the next
					// target, so after several failures the code still reads 1002.
					retval.status.count = 1002;
					LogUtil.error(TAG, e.getMessage());
				}
			}
		}
		return retval;
	}
}
