/*
 * Runs one HTTP request described by a NetworkTaskParam and packs the outcome into an Object
 * array. A success returns {code, headers, body}, where the body is a JSONObject, a JSONArray or
 * the raw string, whichever parses first. Any other HTTP status returns {code, message}. The local
 * codes 888 and 999 mark a malformed URL and an I/O failure. An optional SSLSocketFactory replaces
 * the default one on HTTPS connections.
 */
package org.pelvomex.ticketscanner.networking;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseNetworkingTask extends AsyncTask<NetworkTaskParam, Void, Object[]> {

	/**
	 * May be null, which leaves the platform's default socket factory in place.
	 */
	private final SSLSocketFactory factory;
	
	public BaseNetworkingTask(SSLSocketFactory factory) {
		this.factory = factory;
	}

	@Override
	protected Object[] doInBackground(NetworkTaskParam... params) {
		// Only the first parameter is used; any further ones are ignored.
		NetworkTaskParam param = params[0];

		try {
			URL url = new URL(param.getUrl());
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(15000);
			urlConnection.setReadTimeout(30000);
			
			if (param.getMethod() != null) {
				urlConnection.setRequestMethod(param.getMethod());
			}
			
			// Includes the Content-Type that NetworkTaskParam records when a body or entity is
			// set.
			for (String prop : param.getProperties().keySet()) {
				urlConnection.setRequestProperty(prop, param.getProperties().get(prop));
			}
			
			// must be set before the connection is opened by writing the body
			if (factory != null && urlConnection instanceof HttpsURLConnection) {
				HttpsURLConnection sconn = (HttpsURLConnection) urlConnection;
				sconn.setSSLSocketFactory(factory);
			}
			
			// The entity is checked first. NetworkTaskParam clears the other body kind when either
			// is set, so normally only one is present.
			if (param.getEntity() != null) {
				urlConnection.setDoOutput(true);
				OutputStream out = urlConnection.getOutputStream();
				param.getEntity().writeTo(out);
			}
			else if (param.getBody() != null) {
				urlConnection.setDoOutput(true);
				OutputStream out = urlConnection.getOutputStream();
				// getBytes uses the platform default charset.
				out.write(param.getBody().getBytes());
			}
			else {
				urlConnection.setDoOutput(false);
			}
			
			// Sends the request and reads the status line, so the body above must already be fully
			// written.
			int responseCode = urlConnection.getResponseCode();
			Map<String, List<String>> rheaders = urlConnection.getHeaderFields();
			// A 301 is treated as a success, and its body is parsed like a 200 or 201 body.
			if (responseCode == HttpURLConnection.HTTP_OK 
					|| responseCode == HttpURLConnection.HTTP_CREATED 
					|| responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
				
				// RESPONSE BODY
				BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
				String str = convertStreamToString(bis);
				// Parse order is object, then array, then plain string. For example, "[1,2]" fails
				// as a JSONObject and succeeds as a JSONArray.
				try {
					JSONObject json = new JSONObject(str);
					return new Object[] {responseCode, rheaders, json};
				} catch (JSONException e) {
					try {
						JSONArray json = new JSONArray(str);
						return new Object[] {responseCode, rheaders, json};
					} catch (JSONException e1) {
						return new Object[] {responseCode, rheaders, str};
					}
				}
			}
			else {
				// This array has two elements, not three, so callers must check the code before
				// reading a body at index 2.
				return new Object[] {responseCode, urlConnection.getResponseMessage()};
			}
			
		} catch (MalformedURLException e) {
			// MalformedURLException is a subclass of IOException, so it must be caught first to
			// get 888 instead of 999.
			return new Object[] {888, e.getMessage()};
		} catch (IOException e) {
			return new Object[] {999, e.getMessage()};
		}
		
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it, even on failure. A null stream yields an
	 * empty string.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
	    if (is != null) {
	        Writer writer = new StringWriter();

	        char[] buffer = new char[1024];
	        try {
	            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	            int n;
	            while ((n = reader.read(buffer)) != -1) 
	                writer.write(buffer, 0, n);
	        } finally {
	            is.close();
	        }
	        return writer.toString();
	    } 
	    return "";
	}
	
}
