/*
 * Sends tracking hits to fixed HTTP endpoints when a push arrives, when a push is opened and when
 * a local scheduled event fires, with the app ID, legacy device ID and, for local events,
 * advertising ID taken from ContextUtils. Push receipt goes through sendGetRequest, a blocking GET
 * on the calling thread with 10-second connect and read timeouts. Push open and local events go
 * through sendAsyncGetRequest on the shared AsyncHttpClient. Responses are never read, and
 * failures are logged through Extension.warn and not rethrown.
 */
package com.lantatra.mobile;

import android.content.Context;

import com.jesusla.ane.Extension;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ServerNotification {

	private static final String TRACKPUSH_URL = "http://push.android.tracking.example/trackpush.php";
	private static final String TRACKOPENPUSH_URL = "http://push.android.tracking.example/trackopenpush.php";
	private static final String TRACK_SCHEDULE_LOCAL_URL = "http://edms.tracking.example/events/local/send";

	/**
	 * Created eagerly when the class loads; get() hands back this instance and builds a new one
	 * only if the field is null.
	 */
	private static ServerNotification instance = new ServerNotification();

	/**
	 * Shared by every async request; only sendAsyncGetRequest uses it, while the blocking methods
	 * build a fresh DefaultHttpClient per call.
	 */
	private final AsyncHttpClient client;

	private ServerNotification() {
		client = new AsyncHttpClient();
	}

	public static ServerNotification get() {
		if (instance == null) {
			instance = new ServerNotification();
		}
		return instance;
	}

	public void sendNewRegistration(Context activity, String gcmID) {
		Extension.warn("sendNewRegistration has been deprecated.");
	}

	public void sendGetRequest(String url, Object... params) {
		
		// The varargs are alternating key and value pairs, so ("appid", "a1", "pushid", "p9")
		// yields the URL with appid=a1 and pushid=p9 appended as a query string.
		String urlWithQueryString = AsyncHttpClient.getUrlWithQueryString(url, new RequestParams(params));

		try {
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is
			// established.
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(urlWithQueryString);

			Extension.debug("GET URL: %s", urlWithQueryString);
			
			// Blocks until the server answers or a 10-second timeout fires; the response is
			// discarded.
			httpclient.execute(httpget);
		} catch (ClientProtocolException e) {
			Extension.warn(e, "sendPostRequest");
		} catch (IOException e) {
			Extension.warn(e, "sendPostRequest");
		}
	}
	
	public void sendAsyncGetRequest(String url, Object... params) {
		
		RequestParams requestParams = null;
		// With no varargs the request params stay null and the URL is requested as given.
		if (params.length > 0) {
			requestParams = new RequestParams(params);
		}
		// A null response handler means the call returns at once and the result is never examined.
		client.get(url, requestParams, null);
		Extension.debug("Async GET URL: %s (params: %s)", url, requestParams);
	}

	/**
	 * Static, so it can be called without the singleton; each row of pair supplies the form field
	 * name at index 0 and its value at index 1, and any further entries in a row are ignored.
	 */
	public static void sendPostRequest(String url, String[][] pair) {
		
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(url);

		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			for (int i = 0; i < pair.length; i++) {
				nameValuePairs.add(new BasicNameValuePair(pair[i][0],
						pair[i][1]));
			}
			// Building the form entity can throw UnsupportedEncodingException, an IOException,
			// which lands in the IOException catch below.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			Extension.debug("Post URL: %s", url);
			// Execute HTTP Post Request
			httpclient.execute(httppost);

		} catch (ClientProtocolException e) {
			Extension.warn(e, "sendPostRequest");
		} catch (IOException e) {
			Extension.warn(e, "sendPostRequest");
		}
	}

	public void sendPushTracking(Context context, String pushID) {
		ContextUtils utils = ContextUtils.get(context);

		// Runs synchronously, so the caller's thread waits for the tracking server.
		sendGetRequest(TRACKPUSH_URL, "appid", utils.getAppID(), "uid", utils.getLegacyDeviceId(), "pushid", pushID);
	}

	public void sendPushOpenTracking(Context context, String pushID) {
		ContextUtils utils = ContextUtils.get(context);

		sendAsyncGetRequest(TRACKOPENPUSH_URL, "appid", utils.getAppID(), "uid", utils.getLegacyDeviceId(), "pushid", pushID);
	}
	
	//track e-dms local event
	public void trackEDMSLocalNotification(Context context, Map<String, Object> itemMap) {
		// Stays null when the map has no eventTypeId key, and is then passed on as the value of
		// that parameter.
		String eventTypeId = null;
		if (itemMap.containsKey("eventTypeId")) {
			eventTypeId = itemMap.get("eventTypeId").toString();
		}
		ContextUtils utils = ContextUtils.get(context);
		sendAsyncGetRequest(TRACK_SCHEDULE_LOCAL_URL, "appid", utils.getAppID(), "uid", utils.getLegacyDeviceId(),
				"idfa", utils.getAdvertisingId(), "eventTypeId", eventTypeId);
	}
	
}
