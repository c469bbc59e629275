/*
 * Holds one HTTP call's settings (url, method, params, headers, response parser, handler) and
 * starts it. Callers fill it through addParam, addHeader and setHandler, then call execute. For
 * GET, execute folds params into a query string, then it passes a task from createTask to the
 * Dispatcher. The task later calls buildRequest to freeze the headers into call and, for POST,
 * toJson to build the body.
 */
package com.ali.babasecurity.dispatch;

import okhttp3.Call;
import okhttp3.Headers;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.ali.babasecurity.dispatch.parse.ResponseParser;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends RequestTask {

	private Headers.Builder headersBuilder;
	/**
	 * Headers snapshot taken by buildRequest; null until the task runs it.
	 */
	Headers call;
	public ResponseParser responseParser;

	public Map<String, Object> params;
	public String url;
	public String method;
	public long timeout = 0;
	JSONObject body;

	public HttpRequest(Context context) {
		super(context);
	}

	/**
	 * Subclasses override this to pick the task type; DownloadRequest returns a DownloadTask.
	 */
	protected HandlerTask createTask(Handler handler) {
		return new HttpTask(this, handler);
	}

	public final HttpRequest addParam(String key, String val) {
		if (params == null) {
			params = new LinkedHashMap<String, Object>(5);
		}
		params.put(key, val);

		return this;
	}

	/**
	 * p must not be null. Strings go in as they are, Lists become a JSONArray and Maps recurse;
	 * any other value type is left out.
	 */
	final JSONObject toJson(Map<String, Object> p) throws JSONException {
		JSONObject object = new JSONObject();

		for (Map.Entry<String, Object> textPart : p.entrySet()) {
			Object value = textPart.getValue();
			String key = textPart.getKey();

			if (value instanceof String) {
				object.put(key, value);
			} else if (value instanceof List) {
				List<String> fileList = (List<String>) value;
				JSONArray array = new JSONArray();
				for (String item : fileList) {
					array.put(item);
				}
				object.put(key, array);
			} else if (value instanceof Map) {
				object.put(key, this.toJson((Map<String, Object>) value));
			}
		}

		return object;
	}

	public final Call execute() {
		// method must be set first: a null method throws NullPointerException here.
		if (this.method.equals("GET")) {
			// Keys and values are URL encoded (UTF-8).
			if (params != null && !params.isEmpty()) {
				StringBuilder urlWithQuery = new StringBuilder(url);
				Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
				urlWithQuery.append("?");

				while (it.hasNext()) {
					Map.Entry<String, Object> mapEntry = it.next();
					String key = mapEntry.getKey();
					Object value = mapEntry.getValue();
					// Only String and JSONObject values are appended; for example {a="1", b="x y"}
					// gives url?a=1&b=x%20y. If none qualify, the trailing delete removes the lone
					// "?" and url is unchanged.
					if (value instanceof String || value instanceof JSONObject) {
						urlWithQuery.append(Uri.encode(key)).append("=").append(Uri.encode(value.toString())).append("&");
					}
				}
				urlWithQuery.deleteCharAt(urlWithQuery.length() - 1);
				// url is rewritten in place, so a second execute on the same request appends the
				// query again.
				url = urlWithQuery.toString();
			}
		}

		Dispatcher dispatcher = Dispatcher.getInstance();
		return dispatcher.resolve(createTask(this.handler));
	}

	final void buildRequest() {
		if (headersBuilder == null) {
			headersBuilder = new Headers.Builder();
		}
		call = headersBuilder.build();
	}

	public final Headers.Builder addHeader(String name, String value) {
		if (headersBuilder == null) {
			headersBuilder = new Headers.Builder();
		}
		if (value != null) {
			headersBuilder.add(name, value);
		}
		return headersBuilder;
	}

	public final HttpRequest setHandler(Handler handler) {
		this.handler = handler;

		return this;
	}
}
