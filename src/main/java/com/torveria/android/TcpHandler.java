/*
 * Asks the push server for updates over HTTPS and reports heartbeats with user metadata.
 * getNewHash sends a GET to /push with the app's identification as its query string.
 * sendHeartbeatAndMetadata posts the same identification plus the metadata to /heartbeat. Each
 * method builds its own client on first use and reuses it after that. Failures never reach the
 * caller: they are logged, each distinct short message only once per process, and getNewHash then
 * returns null.
 */
package com.torveria.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Talks to the push server at PushLink.hostTcp: asks for pushes and sends heartbeats.
 * The push listener and the heartbeat run on their own threads, so each has its own client.
 */
class TcpHandler {
	
	/**
	 * Created on first use and reused afterwards; each one wraps a single-connection manager.
	 */
	private static HttpClient pushClient;
	private static HttpClient heartbeatClient;
	/**
	 * Short messages that have already been logged; the set only grows, so a repeated failure is
	 * logged once.
	 */
	private static Set<String> logOnce = new HashSet<String>();
	
	/**
	 * @return The push as JSON {"mt": message type, "msg": message}, or null when there is none.
	 */
	protected static String getNewHash() {
		try {
			if (pushClient == null) {
				pushClient = createHttpClient();
			}
			
			// The query lists package, api_key, hash and deviceId in that order, with each value
			// URL-encoded as UTF-8.
			HttpGet httpGet = new HttpGet(getUrl("/push?") + URLEncodedUtils.format(getIdentification(), "UTF-8"));
			String rs = EntityUtils.toString(pushClient.execute(httpGet).getEntity()).trim();
			// A blank or whitespace-only body means there is no push and gives null, the same
			// result as a failure.
			return rs.length() > 0 ? rs : null;
			
		} catch (Throwable t) {
			log(t);
		}
		return null;
	}
	
	protected static void sendHeartbeatAndMetadata() {
		try {
			if (heartbeatClient == null) {
				heartbeatClient = createHttpClient();
			}
			
			List<NameValuePair> nameValuePairs = getIdentification();
			// Each metadata entry becomes two values under one indexed name, key first and then
			// value: {a=1, b=2} sends userInfo0[]=a, userInfo0[]=1, userInfo1[]=b, userInfo1[]=2,
			// in the map's iteration order.
			int i = 0;
			for (Map.Entry<String, String> entry : PushLink.metadata.entrySet()) {
				nameValuePairs.add(new BasicNameValuePair("userInfo" + i + "[]", entry.getKey()));
				nameValuePairs.add(new BasicNameValuePair("userInfo" + i + "[]", entry.getValue()));
				i++;
			}
			
			HttpPost httppost = new HttpPost(getUrl("/heartbeat"));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			// Consuming the entity releases the single connection, so the next heartbeat can reuse
			// the client.
			EntityUtils.consume(heartbeatClient.execute(httppost).getEntity());
			
		} catch (Throwable t) {
			log(t);
		}
	}
	
	private static String getUrl(String path) {
		return "https://" + PushLink.hostTcp + ":" + PushLink.port + path;
	}
	
	/**
	 * Returns a new mutable list on each call, so the heartbeat can append metadata to it without
	 * affecting the push request.
	 */
	private static List<NameValuePair> getIdentification() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("package", PushLink.context.getPackageName()));
		nameValuePairs.add(new BasicNameValuePair("api_key", PushLink.apiKey));
		nameValuePairs.add(new BasicNameValuePair("hash", HashHandler.installedHash));
		nameValuePairs.add(new BasicNameValuePair("deviceId", PushLink.deviceId));
		return nameValuePairs;
	}
	
	private static HttpClient createHttpClient() {
		HttpParams httpParams = new BasicHttpParams();
		// Both timeouts are set in seconds and converted to milliseconds; in this HTTP client a
		// value of 0 means no timeout.
		HttpConnectionParams.setConnectionTimeout(httpParams, PushLink.connectionTimeoutInSeconds * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, PushLink.socketTimoutInSeconds * 1000);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		// Binds the https scheme to PushLink.port, the same port that getUrl puts in every URL.
		schemeRegistry.register(new Scheme("https", sslSocketFactory, PushLink.port));
		return new DefaultHttpClient(new SingleClientConnManager(httpParams, schemeRegistry), httpParams);
	}
	
	/**
	 * Synchronized because the push and heartbeat threads both write to the shared HashSet, and
	 * HashSet is not thread-safe.
	 */
	private static synchronized void log(Throwable t) {
		String msg = ExceptionHandler.toShortString(t);
		if (logOnce.add(msg)) {
			Log.e("PUSHLINK", msg);
		}
	}
}
