/*
 * Runs one HttpRequest: checks the network, adds the standard headers, sends a GET or an encrypted
 * POST through the shared OkHttp client, and parses the JSON reply. It then delivers an ErrorInfo
 * or a ResponseBase through CallbackDelivery. OkHttp calls back on its own thread; when a handler
 * is set, notifyCallback is posted to it, otherwise it runs on the OkHttp thread.
 * request.isEnabled() picks the reply format: true expects a "ret" array whose entries start with
 * a status before "::", false expects an "ec" field equal to "0". Subclasses such as DownloadTask
 * reuse the constructor state, addHeaders and notifyCallback.
 */
package com.ali.babasecurity.dispatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.content.Context;
import android.os.Handler;

import com.ali.babasecurity.dispatch.TaskResult.ErrorInfo;
import com.ali.babasecurity.dispatch.model.ResponseBase;
import com.ali.babasecurity.dispatch.parse.ResponseParser;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.util.NetworkUtils;
import com.ali.babasecurity.util.SecurityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpTask extends HandlerTask {

	public static final MediaType mediaType = MediaType.parse("text/x-markdown; charset=utf-8");
	private static final String TAG = HttpTask.class.getSimpleName();

	/**
	 * Source of url, method, params, headers and parser, and of the callback that notifyCallback
	 * reaches through delivery.task.
	 */
	protected final HttpRequest request;
	protected final Context context;
	/**
	 * One delivery per task; every path below writes its error or response here before
	 * notifyCallback reads it.
	 */
	protected final CallbackDelivery delivery;

	/**
	 * The handler comes from the caller, not from the request, although HttpRequest.execute passes
	 * the request's own handler.
	 */
	public HttpTask(HttpRequest request, Handler handler) {
		this.request = request;
		this.handler = handler;
		this.context = request.context;

		delivery = new CallbackDelivery(request);
	}

	@Override
	protected Call execute() {
		Call call = null;
		// Offline: the 1100/1101 error is delivered synchronously on the calling thread, without
		// the handler, and null is returned.
		if (!NetworkUtils.isNetworkAvailable(context)) {
			ErrorInfo error = new ErrorInfo(1100, 1101, "Network connection failed");
			delivery.setError(error);
			notifyCallback();
		} else {
			// Must run before buildRequest, which snapshots the headers into request.call; both
			// branches below call buildRequest after it.
			this.addHeaders();
			// method is compared below with equals, so it must be non-null; a value other than GET
			// or POST sends nothing, fires no callback and returns null.
			String method = request.method;
			OkHttpClient client = null;
			// Any Throwable from building the client becomes error 1000/1000, delivered through
			// the handler if there is one, and execute returns null without sending.
			try {
				client = HttpClientHolder.getInstance().client;
			} catch (final Throwable ex) {
				LogUtil.error(TAG, ex.toString());
				this.delivery.setError(new ErrorInfo(1000, 1000, "initialize http client failed."));
				if (handler == null) {
					notifyCallback();
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							HttpTask.this.notifyCallback();
						}
					});
				}
				return call;
			}

			if (method.equals("GET")) {
				// Snapshots the headers now that addHeaders has run.
				request.buildRequest();
				// params were already folded into url by HttpRequest.execute, so the GET carries
				// no body; the tag is the request's simple class name.
				Request.Builder builder = new Request.Builder().url(request.url).headers(request.call);
				builder.tag(request.getClass().getSimpleName());
				call = client.newCall(builder.build());
				// enqueue returns at once; one of the two callbacks below runs later on an OkHttp
				// thread.
				call.enqueue(new Callback() {
					@Override
					public void onResponse(Call c, final Response response) throws IOException {
						// RequestTask.isEnabled returns false, so this ret-based branch runs only
						// for subclasses that override it.
						if (request.isEnabled()) {
							try {
								switch (response.code()) {
								case 200:
									// string() reads the whole body and closes it; an IOException
									// here is caught below as 1100/1101.
									String abspsResponse = response.body().string();
									JSONObject data = new JSONObject(abspsResponse);
									LogUtil.info(TAG, "abspsResponse: data=" + data.toString());

									// getJSONArray throws JSONException when "ret" is missing or
									// not an array, which ends as error 1000/1001.
									JSONArray ret = data.getJSONArray("ret");
									boolean isSuccess = false;
									// Success if any entry's text before the first "::" is
									// SUCCESS: for ["FAIL::x", "SUCCESS::ok"] the second entry
									// splits into ["SUCCESS", "ok"] and the loop stops there; an
									// empty array stays false.
									if (null != ret && ret.length() > 0) {
										for (int i = 0; i < ret.length(); i++) {
											String retStr = ret.getString(i);
											String[] arr = retStr.split("::");
											if (null != arr && arr.length > 0 && "SUCCESS".equals(arr[0])) {
												isSuccess = true;
												break;
											}
										}
									}

									// optJSONObject yields null when "data" is missing or not an
									// object, so the parser or json may receive null.
									JSONObject result = data.optJSONObject("data");
									if (isSuccess) {
										// With no parser, the raw data object is delivered in a
										// plain ResponseBase.
										ResponseParser parser = request.responseParser;
										if (parser != null) {
											ResponseBase parsed = parser.parseResponse(result);
											delivery.setResponse(parsed);
										} else {
											ResponseBase defaultResponse = new ResponseBase();
											defaultResponse.json = result;
											delivery.setResponse(defaultResponse);
										}
									} else {
										// The message embeds the ret array's JSON text, for
										// example server error code is ["FAIL::x"].
										delivery.error = new ErrorInfo(2200, 2201, "server error code is " + ret);
									}
									break;
								default:
									// Non-200: code 1100, subCode is the HTTP status, message is
									// response.message().
									response.body().close();
									delivery.setError(new ErrorInfo(1100, response.code(), response.message()));
									break;
								}
							} catch (UnsupportedEncodingException ex) {
								// Each catch logs and maps the exception to a fixed code; an
								// exception of another kind from the parser escapes these catches
								// and skips the notification below.
								LogUtil.error(TAG, ex.toString());
								delivery.error = new ErrorInfo(1000, 1002, "please check result encoding");
							} catch (JSONException ex) {
								LogUtil.error(TAG, ex.toString());
								delivery.error = new ErrorInfo(1000, 1001, "json format error");
							} catch (NumberFormatException ex) {
								// 解析结果ec失败
								LogUtil.error(TAG, ex.toString());
								delivery.error = new ErrorInfo(1000, 1004, "ec is not int");
							} catch (IOException ex) {
								LogUtil.debug(TAG, ex.toString());
								delivery.setError(new ErrorInfo(1100, 1101, "IOException"));
							}
						} else {
							// Default branch: success is the top-level "ec" string being exactly
							// "0"; a missing ec also fails that test.
							try {
								switch (response.code()) {
								case 200:
									String rootResponse = response.body().string();
									JSONObject JSONDate = new JSONObject(rootResponse);
									LogUtil.info(TAG, "abspsResponse: data=" + JSONDate.toString());
									String ec = JSONDate.optString("ec");
									JSONObject result = JSONDate.optJSONObject("data");
									if (ec.equals("0")) {
										ResponseParser parser = request.responseParser;
										if (parser != null) {
											ResponseBase parsed = parser.parseResponse(result);
											delivery.setResponse(parsed);
										} else {
											ResponseBase defaultResponse = new ResponseBase();
											defaultResponse.json = result;
											delivery.setResponse(defaultResponse);
										}
									} else {
										// ec is echoed in the message, so an ec of "5" gives
										// "server error code is 5" with code 2200/2201.
										delivery.error = new ErrorInfo(2200, 2201, "server error code is " + ec);
									}
									break;
								default:
									// The body is closed before the error is built, since only the
									// status and reason phrase are used.
									response.body().close();
									delivery.setError(new ErrorInfo(1100, response.code(), response.message()));
									break;
								}
							} catch (UnsupportedEncodingException ex) {
								LogUtil.error(TAG, ex.toString());
								delivery.error = new ErrorInfo(1000, 1002, "please check result encoding");
							} catch (JSONException ex) {
								LogUtil.error(TAG, ex.toString());
								delivery.error = new ErrorInfo(1000, 1001, "json format error");
							} catch (NumberFormatException ex) {
								// 解析结果ec失败
								LogUtil.error(TAG, ex.toString());
								delivery.error = new ErrorInfo(1000, 1004, "ec is not int");
							} catch (IOException ex) {
								LogUtil.debug(TAG, ex.toString());
								delivery.setError(new ErrorInfo(1100, 1101, "IOException"));
							}
						}
						// Runs once per response, whichever branch ran above; with a handler the
						// callback moves to that handler's thread.
						if (handler == null) {
							notifyCallback();
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									HttpTask.this.notifyCallback();
								}
							});
						}
					}

					// Transport failures such as timeouts, resets and cancels share 1100/1101 with
					// the offline case, so subCode alone cannot tell them apart.
					@Override
					public void onFailure(Call c, final IOException ex) {
						LogUtil.debug(TAG, ex.toString());
						delivery.setError(new ErrorInfo(1100, 1101, "IOException"));
						if (handler == null) {
							notifyCallback();
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									HttpTask.this.notifyCallback();
								}
							});
						}
					}
				});
			} else if (method.equals("POST")) {
				// Only JSONException is caught here, from toJson or put; request.params must be
				// non-null for toJson.
				try {
					JSONObject paramsJson = request.toJson(request.params);
					// The request parameters go under "data" beside the token, timestamp, stoken,
					// sign and appKey fields, and the object is stored on the request.
					request.body = new JSONObject();
					request.body.put("data", paramsJson);
					request.body.put("token", "");
					request.body.put("timestamp", "");
					request.body.put("stoken", "");
					request.body.put("sign", "");
					request.body.put("appKey", "");
					// Headers are frozen here, after addHeaders and before the builder below reads
					// request.call.
					request.buildRequest();
					// 先转换为json
					String strData = request.body.toString();

					// 对数据进行加密
					String encryptedData = SecurityUtils.encrypt(context, strData);
					// The log line shows the plaintext JSON, not the encrypted text that is sent.
					LogUtil.info(TAG, "abspsRequest: method=POST url=" + request.url + " data=" + strData);

					// text/x-markdown with its utf-8 charset
					RequestBody requestBody = RequestBody.create(mediaType, encryptedData);
					// method("POST", requestBody) sets both verb and payload; the payload is the
					// encrypted string, not the JSON.
					Request.Builder builder = new Request.Builder().url(request.url).headers(request.call).method("POST", requestBody);
					call = client.newCall(builder.build());

					// Response handling below matches the GET path: the same ret or ec test, the
					// same parser fallback and the same ErrorInfo codes.
					call.enqueue(new Callback() {
						@Override
						public void onResponse(Call c, final Response response) throws IOException {
							if (request.isEnabled()) {
								try {
									switch (response.code()) {
									case 200:
										String abspsResponse = response.body().string();
										JSONObject data = new JSONObject(abspsResponse);
										LogUtil.info(TAG, "abspsResponse: data=" + data.toString());

										JSONArray ret = data.getJSONArray("ret");
										boolean isSuccess = false;
										if (null != ret && ret.length() > 0) {
											for (int i = 0; i < ret.length(); i++) {
												String retStr = ret.getString(i);
												String[] arr = retStr.split("::");
												if (null != arr && arr.length > 0 && "SUCCESS".equals(arr[0])) {
													isSuccess = true;
													break;
												}
											}
										}

										JSONObject result = data.optJSONObject("data");
										if (isSuccess) {
											ResponseParser parser = request.responseParser;
											if (parser != null) {
												ResponseBase parsed = parser.parseResponse(result);
												delivery.setResponse(parsed);
											} else {
												ResponseBase defaultResponse = new ResponseBase();
												defaultResponse.json = result;
												delivery.setResponse(defaultResponse);
											}
										} else {
											delivery.error = new ErrorInfo(2200, 2201,
													"server error code is " + ret);
										}
										break;
									default:
										response.body().close();
										delivery.setError(new ErrorInfo(1100, response.code(), response.message()));
										break;
									}
								} catch (UnsupportedEncodingException ex) {
									LogUtil.error(TAG, ex.toString());
									delivery.error = new ErrorInfo(1000, 1002, "please check result encoding");
								} catch (JSONException ex) {
									LogUtil.error(TAG, ex.toString());
									delivery.error = new ErrorInfo(1000, 1001, "json format error");
								} catch (NumberFormatException ex) {
									// 解析结果ec失败
									LogUtil.error(TAG, ex.toString());
									delivery.error = new ErrorInfo(1000, 1004, "ec is not int");
								} catch (IOException ex) {
									LogUtil.debug(TAG, ex.toString());
									delivery.setError(new ErrorInfo(1100, 1101, "IOException"));
								}
							} else {
								try {
									switch (response.code()) {
									case 200:
										// The full body text, here held in none, is parsed as one
										// JSON object; a non-JSON reply ends as 1000/1001.
										String none = response.body().string();
										JSONObject data = new JSONObject(none);
										LogUtil.info(TAG, "abspsResponse: data=" + data.toString());
										String ec = data.optString("ec");
										JSONObject result = data.optJSONObject("data");
										if (ec.equals("0")) {
											ResponseParser parser = request.responseParser;
											if (parser != null) {
												ResponseBase parsed = parser.parseResponse(result);
												delivery.setResponse(parsed);
											} else {
												ResponseBase defaultResponse = new ResponseBase();
												defaultResponse.json = result;
												delivery.setResponse(defaultResponse);
											}
										} else {
											delivery.error = new ErrorInfo(2200, 2201,
													"server error code is " + ec);
										}
										break;
									default:
										response.body().close();
										delivery.setError(new ErrorInfo(1100, response.code(), response.message()));
										break;
									}
								} catch (UnsupportedEncodingException ex) {
									LogUtil.error(TAG, ex.toString());
									delivery.error = new ErrorInfo(1000, 1002, "please check result encoding");
								} catch (JSONException ex) {
									LogUtil.error(TAG, ex.toString());
									delivery.error = new ErrorInfo(1000, 1001, "json format error");
								} catch (NumberFormatException ex) {
									// 解析结果ec失败
									LogUtil.error(TAG, ex.toString());
									delivery.error = new ErrorInfo(1000, 1004, "ec is not int");
								} catch (IOException ex) {
									LogUtil.debug(TAG, ex.toString());
									delivery.setError(new ErrorInfo(1100, 1101, "IOException"));
								}
							}
							// As for GET, the callback is posted to the handler when there is one.
							if (handler == null) {
								notifyCallback();
							} else {
								handler.post(new Runnable() {
									@Override
									public void run() {
										HttpTask.this.notifyCallback();
									}
								});
							}
						}

						@Override
						public void onFailure(Call c, final IOException ex) {
							LogUtil.debug(TAG, ex.toString());
							delivery.setError(new ErrorInfo(1100, 1101, "IOException"));
							if (handler == null) {
								notifyCallback();
							} else {
								handler.post(new Runnable() {
									@Override
									public void run() {
										HttpTask.this.notifyCallback();
									}
								});
							}
						}
					});
				} catch (JSONException ex) {
					// Failure to build the body becomes 1000/1003 and nothing is sent; call stays
					// null.
					LogUtil.error(TAG, ex.toString());
					delivery.error = new ErrorInfo(1000, 1003, "please check your post data");
					if (handler == null) {
						notifyCallback();
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								HttpTask.this.notifyCallback();
							}
						});
					}
				}
			}
		}
		// null whenever no request was enqueued; otherwise the live Call, which the caller can
		// cancel.
		return call;
	}

	/**
	 * Headers.Builder.add appends, so running execute twice on one request repeats these headers;
	 * addHeader skips a null X-Qb-Index value.
	 */
	protected final void addHeaders() {
		request.addHeader("Content-Type", "application/json");
		request.addHeader("User-Agent", "adclient");
		request.addHeader("X-Qb-Index", ApiConstants.qbIndexValue);
	}

	/**
	 * Delivers the result to the request's callback.
	 */
	protected final void notifyCallback() {
		// The callback is read at delivery time, so one set after execute but before the reply
		// still gets the result.
		RequestTask.ResultCallback callback = delivery.task.callback;
		if (callback == null) {
			LogUtil.info(TAG, "request callback is null");
		} else {
			// An error wins: onFailure gets only the ErrorInfo, while onSuccess gets the whole
			// delivery so getResponse is available.
			if (delivery.hasError()) {
				callback.onFailure(delivery.error);
			} else {
				callback.onSuccess(delivery);
			}
		}
	}
}
