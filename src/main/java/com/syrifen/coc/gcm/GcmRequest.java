/*
 * Sends one downstream message to the GCM HTTP endpoint as a background task. The constructor does
 * all the preparation: it builds the JSON body from the registration ids, collapse key and Data
 * payload, then sets the auth header, content type, URI and body on an HttpPost. doInBackground
 * executes that prepared request with a fresh Apache HTTP client. On status 200 it parses the body
 * into a GcmResponse; any other status or any exception yields null. Data and the Name keys are
 * shared with GcmService, which reads the same names on the receiving side.
 */
package com.syrifen.coc.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.util.Collection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmRequest extends AsyncTask<String, Integer, GcmResponse> {
	private static final String TAG = GcmRequest.class.getSimpleName();
	
	private static final String SCHEME = "https";
	private static final String HOST = "android.googleapis.com";
	private static final int PORT = 443;
	private static final String URL = "/gcm/send";
	private static final String BASE_URL = "https://android.googleapis.com/gcm/send";
	
	protected static final String CONTENT_TYPE_JSON = "application/json";
	protected static final String ENCODING = "UTF-8";
	/**
	 * Both timeouts are in milliseconds: 30 * 1000 = 30 seconds.
	 */
	protected static final int HTTP_CONNECTION_TIMEOUT = 30 * 1000;
	protected static final int HTTP_SOCKET_TIMEOUT = 30 * 1000;

	private Context context;
	/**
	 * Built in the constructor; if JSON building fails before it is created it stays null, and
	 * execute then fails inside doInBackground's catch, giving a null result.
	 */
	private HttpPost request;

	
	public static enum CollapseKey {
		/**
		 * name() is sent as collapse_key and GcmService maps the received string back with
		 * valueOf, so both ends must share these constant names.
		 */
		UPDATE_STATE
	}
	
	/**
	 * Payload of an UPDATE_STATE message: a state plus a millisecond timestamp taken when the send
	 * was requested.
	 */
	public static class Data {
		public static enum State {
			HOLD, UNHOLD;
		}
		
		public class Name {
			public static final String STATE = "state";
			public static final String DATE = "date";
		}
		
		private State state;
		private long date;

		public Data(State state, long date) {
			this.state = state;
			this.date = date;
		}

		public State getState() {
			return state;
		}

		public long getDate() {
			return date;
		}
		
		/**
		 * Overwrites only the fields present in the JSON, and absent keys keep their values. A
		 * malformed string is logged and leaves the object unchanged or partly updated. An unknown
		 * state name makes valueOf throw IllegalArgumentException, which this catch does not
		 * cover.
		 */
		public void parse(String response) {			
			try {
				JSONObject jsonObject = new JSONObject(response);
				if(jsonObject.has(Name.STATE))
					state = State.valueOf(jsonObject.getString(Name.STATE));
				if(jsonObject.has(Name.DATE))
					date = jsonObject.getLong(Name.DATE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		public JSONObject toJson() throws JSONException {
			JSONObject jsonObject = new JSONObject();
			// The state goes out by its enum name, e.g. "HOLD", which is what GcmService's
			// State.valueOf expects.
			jsonObject.put(Name.STATE, state.toString());
			jsonObject.put(Name.DATE, date);
			
			return jsonObject;
		}
	}
	
	/**
	 * Field names of the GCM send request; GcmService also looks up COLLAPSE_KEY in received
	 * bundles.
	 */
	public class Name {
		public static final String REGISTRATION_IDS = "registration_ids";
		public static final String COLLAPSE_KEY = "collapse_key";
		public static final String DATA = "data";
		public static final String DELAY_WHILE_IDLE = "delay_while_idle";
		public static final String TIME_TO_LIVE = "time_to_live";
		public static final String RESTRICTED_PACKAGE_NAME = "restricted_package_name";
		public static final String DRY_RUN = "dry_run";
	}

	public GcmRequest(Context context, Collection<String> ids, CollapseKey collapseKey, Data data) {
		this.context = context;
		try {
			JSONObject jsonObj = new JSONObject();
			// E.g. ids {"a", "b"} become "registration_ids":["a","b"].
			jsonObj.put(Name.REGISTRATION_IDS, new JSONArray(ids));
			jsonObj.put(Name.COLLAPSE_KEY, collapseKey.name());
			jsonObj.put(Name.DATA, data.toJson());
			// false means GCM does not hold the message until the device becomes active.
			jsonObj.put(Name.DELAY_WHILE_IDLE, false);
			// Limits delivery to registration ids that belong to this app's package.
			jsonObj.put(Name.RESTRICTED_PACKAGE_NAME, context.getPackageName());
			
			
			request = new HttpPost();		
			// GCM authenticates the sending server through this header, in the form key=<API key>.
			request.setHeader("Authorization", "key=" + GcmManager.API_KEY);
			request.setHeader("Content-Type", CONTENT_TYPE_JSON);
			request.setURI(URIUtils.createURI(SCHEME, HOST, PORT, URL, null, null));
			// getBytes() uses the platform default charset, UTF-8 on Android, matching ENCODING
			// used when the body is read back.
			request.setEntity(new ByteArrayEntity(jsonObj.toString().getBytes()));
			
			// Reads the entity only to log it; a ByteArrayEntity is repeatable, so the body is
			// still intact when execute sends it.
			Log.d(TAG, "[POST] request : " + EntityUtils.toString(request.getEntity(), ENCODING));
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected GcmResponse doInBackground(String... params) {
		try {				
			// REST Call
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			
			HttpParams httpParams = new BasicHttpParams();
			// Turns off Expect: 100-continue so headers and body go out without waiting for an
			// interim reply. HttpConnectionParams below writes the same timeout keys again with
			// the same values.
			httpParams.setParameter("http.protocol.expect-continue", false);
			httpParams.setParameter("http.connection.timeout", HTTP_CONNECTION_TIMEOUT);
			httpParams.setParameter("http.socket.timeout", HTTP_SOCKET_TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, HTTP_SOCKET_TIMEOUT);
			
			ThreadSafeClientConnManager conman = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
	        DefaultHttpClient httpClient = new DefaultHttpClient(conman, httpParams);	        
	        HttpResponse response = httpClient.execute(request);
	                        
	        Log.d(TAG, "doInBackground >>> status code : " + response.getStatusLine().getStatusCode());
	        // Only a 200 is parsed; other statuses fall through to return null. GcmResponse.parse
	        // can itself return null on a malformed body.
	        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	    		String responseToString = EntityUtils.toString(response.getEntity(), ENCODING);
	    		Log.d(TAG, "doInBackground >>> responseToString : " + responseToString);
	    		
	    		return new GcmResponse().parse(responseToString);
	        }
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
