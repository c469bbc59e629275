package com.ali.babasecurity.privacyknight.privacycleaner.provider;

import android.content.Context;

import com.ali.babasecurity.dispatch.RequestTask;
import com.ali.babasecurity.dispatch.TaskResult;
import com.ali.babasecurity.dispatch.TaskResult.ErrorInfo;
import com.ali.babasecurity.dispatch.model.DetailedResponse;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.util.PreferenceUtils;
import com.ali.babasecurity.util.SecurityUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes the downloaded body to the temp database only when its MD5 matches the config value. The
 * provider promotes that file the next time it opens the full database.
 */
final class PrivacyClearProvider$2 implements RequestTask.ResultCallback {
	PrivacyClearProvider$2(String md5, Context context, int version) {
		super();
		this.expectedMd5 = md5;
		this.context = context;
		this.version = version;
	}
	final String expectedMd5;
	final Context context;
	final int version;
	
	@Override
	public void onSuccess(TaskResult taskResult) {
		DetailedResponse detailedResp = (DetailedResponse) taskResult
				.getResponse();
		try {
			byte[] data = detailedResp.detail.bytes();
			if (data != null) {
				String md5Data = SecurityUtils.getMd5(data);
				// The comparison ignores case, so either upper- or lower-case hex digests match.
				if (expectedMd5.equalsIgnoreCase(md5Data)) {
					File file = context.getDatabasePath("website_full_temp.db");
					if (file.exists()) {
						// Clean up the old temporary download file
						file.delete();
						file.createNewFile();
					}
					FileOutputStream output = new FileOutputStream(file);
					boolean written = false;
					try {
						output.write(data);
						output.flush();
						output.close();
						written = true;
					} finally {
						if (!written) {
							try {
								output.close();
							} finally {
								file.delete();
							}
						}
					}
					// The version is stored only after the write succeeds. If the write throws,
					// the earlier version is kept.
					PreferenceUtils.putPrefInt(context,
							"websitefull_pref_version",
							version);
				}
			}
		} catch (Throwable e) {
			LogUtil.error(PrivacyClearProvider.TAG, e.getMessage());
		}
	}

	@Override
	public void onFailure(ErrorInfo errorInfo) {
	}
}
