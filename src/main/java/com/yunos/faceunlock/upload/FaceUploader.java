/*
 * Uploads a face image file to a remote server as a multipart HTTP POST and returns the file id
 * the server sends back. upload works out the file's MIME type from its extension and refuses
 * files with no known type. It sends channel, title, uuid and the file itself, then reads fileId
 * from the JSON body of a 200 response. Each thread keeps and reuses its own HttpClient in a
 * ThreadLocal. The class is used through the getInstance singleton.
 */
package com.yunos.faceunlock.upload;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ali.babasecurity.config.AppConfig;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class FaceUploader {

	private static final String TAG = FaceUploader.class.getSimpleName();

	/**
	 * Read once when the singleton is built. upload appends the path to it with no separator
	 * added.
	 */
	private String baseUrl = AppConfig.faceUploadBase();
	private static volatile FaceUploader instance;

	/**
	 * Milliseconds for connecting and for socket reads. They only take effect when a thread
	 * creates its client in upload.
	 */
	private int connectTimeout = 3000;
	private int socketTimeout = 20000;
	// one HTTP client per thread
	private static ThreadLocal<HttpClient> clientHolder = new ThreadLocal<HttpClient>();
	private static ThreadLocal<Object> sessionHolder = new ThreadLocal<Object>();

	/**
	 * Returns the server's fileId, or null when the file type is unknown, the status is not 200,
	 * the JSON lacks fileId, or any exception occurs.
	 */
	public final String upload(final String channel, final String uuid, final String file) {
		String url = baseUrl + "faceLogin/upload.htm";
		Log.d(TAG, "upload url = " + url);
		Log.d(TAG, "upload file = " + file);
		org.apache.http.HttpResponse response = null;
		String md5 = null;
		try {
			java.io.File uploadFile = new java.io.File(file);

            org.apache.http.client.methods.HttpPost httpPost = new org.apache.http.client.methods.HttpPost(url);

            String title = uploadFile.getName();
            // file extension, used to look up the MIME type
            Pattern p = Pattern.compile("\\.(\\w+)$");
            Matcher m = p.matcher(title);
            // Takes the word characters after the last dot at the end of the name. For example,
            // "face.JPG" gives "JPG", which is lowercased to "jpg" for the lookup. A name with no
            // extension gives "".
            String extendName = m.find() ? m.group(1) : "";
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extendName.toLowerCase(Locale.getDefault()));
            // An unknown or empty extension yields no MIME type, so the method returns null before
            // any network work.
            if (TextUtils.isEmpty(mimetype)){
            	return null;
            }

            MultipartEntity multipartEntity = new MultipartEntity();
            multipartEntity.addPart("channel", new StringBody(channel, Charset.forName("UTF-8")));
            multipartEntity.addPart("title", new StringBody(title, Charset.forName("UTF-8")));
            multipartEntity.addPart("uuid", new StringBody(uuid, Charset.forName("UTF-8")));
            multipartEntity.addPart("file", new FileBody(uploadFile, mimetype));
            httpPost.setEntity(multipartEntity);

			Log.d(TAG, "uploadFile start:");
			// http client
			HttpClient client = clientHolder.get() == null ? new DefaultHttpClient(getParams()) : clientHolder.get();
			// Stored so later uploads on the same thread reuse this client. Its timeouts stay
			// those in effect when it was first created.
			clientHolder.set(client);
			response = client.execute(httpPost);
			// The whole body is read before the status check, so the entity is consumed for both
			// success and error responses.
			String body = org.apache.http.util.EntityUtils.toString(response.getEntity());
			Log.d(TAG, "Response status = " + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200) {
				JSONObject json = new JSONObject(body);
				Log.d(TAG, "Response json = " + json.toString());
				// The fallback of null makes a 200 response without a fileId field return null.
				md5 = json.optString("fileId", null);
			} else {
				md5 = null;
			}
			Log.d(TAG, "Response md5 = " + md5);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return md5;
	}

	private HttpParams getParams() {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
		return params;
	}

	private FaceUploader() {
	}

	/**
	 * Synchronized so that threads calling at the same time still create only one instance.
	 */
	public static synchronized FaceUploader getInstance() {
		if (instance == null) {
			instance = new FaceUploader();
		}
		return instance;
	}
}
