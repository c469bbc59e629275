/*
 * Sends a GET for a request's url through the shared OkHttp client and delivers the raw response
 * body rather than parsed JSON. It reuses HttpTask's header setup, delivery object and
 * notifyCallback, so results reach the same ResultCallback with the same ErrorInfo codes. A 200
 * reply yields a DetailedResponse whose detail is the open body. Any other status, a transport
 * failure or a missing network yields an error.
 */
package com.ali.babasecurity.dispatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.os.Handler;

import com.ali.babasecurity.dispatch.TaskResult.ErrorInfo;
import com.ali.babasecurity.dispatch.model.DetailedResponse;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.util.NetworkUtils;

import java.io.IOException;

public final class DownloadTask extends HttpTask {

	public DownloadTask(HttpRequest request, Handler handler) {
		super(request, handler);
	}

	@Override
	protected final Call execute() {
		Call call = null;
		// With no network the error is delivered at once, on the thread running execute, and null
		// is returned.
		if (!NetworkUtils.isNetworkAvailable(context)) {
			ErrorInfo error = new ErrorInfo(1100, 1101, "Network connection failed");
			delivery.setError(error);
			notifyCallback();
		} else {
			// request.call carries these headers once buildRequest has run after them.
			this.addHeaders();
			request.buildRequest();
			OkHttpClient client = null;
			try {
				client = HttpClientHolder.getInstance().client;
			} catch (final Throwable ex) {
				LogUtil.error("DownloadTaskWithOkHttp", ex.toString());
				this.delivery.setError(new ErrorInfo(1000, 1000, "initialize http client failed."));
				if (handler == null) {
					notifyCallback();
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							DownloadTask.this.notifyCallback();
						}
					});
				}
				return call;
			}

			// No method is set on the builder, so OkHttp sends a GET; the tag is the request's
			// simple class name.
			Request.Builder builder = new Request.Builder().url(request.url).headers(request.call);
			builder.tag(request.getClass().getSimpleName());
			call = client.newCall(builder.build());
			call.enqueue(new Callback() {
				@Override
				public void onResponse(Call c, final Response response) throws IOException {
					try {
						switch (response.code()) {
						case 200:
							DetailedResponse defaultResponse = new DetailedResponse();
							// The body is not read or closed here, so the callback's onSuccess
							// takes over reading and closing it.
							defaultResponse.detail = response.body();
							delivery.setResponse(defaultResponse);
							break;
						default:
							delivery.setError(new ErrorInfo(1100, response.code(), response.message()));
							response.body().close();
							break;
						}
					} catch (NumberFormatException ex) {
						// 解析结果ec失败
						LogUtil.error("DownloadTaskWithOkHttp", ex.toString());
						delivery.error = new ErrorInfo(1000, 1004, "ec is not int");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if (handler == null) {
						notifyCallback();
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								DownloadTask.this.notifyCallback();
							}
						});
					}
				}

				@Override
				public void onFailure(Call c, final IOException ex) {
					try {
						delivery.setError(new ErrorInfo(1100, 1101, "IOException"));
						if (handler == null) {
							notifyCallback();
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									DownloadTask.this.notifyCallback();
								}
							});
						}
					} catch (Exception ex1) {
						ex1.printStackTrace();
					}
				}
			});
		}
		return call;
	}
}
