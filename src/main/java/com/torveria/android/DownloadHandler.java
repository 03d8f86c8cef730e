/*
 * Fetches an APK over HTTPS into the app's files directory, naming the file after the expected
 * hash, and resumes a partial file with an HTTP Range request. The HTTP client is built on first
 * use and kept in a static field. Messages pass through a set so each distinct one is logged once,
 * until a successful download clears the set. Failures are logged and swallowed, and isStarted is
 * reset to false on every way out.
 */
package com.torveria.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class DownloadHandler {
	
	protected static boolean isStarted;
	private static HttpClient httpclient;
	private static Set<String> logOnce = new HashSet<String>();
	
	protected static void download(String newHash) {
		try {
			// Timeouts are configured in seconds and converted to milliseconds. Only the https
			// scheme is registered, on the configured port.
			if (httpclient == null) {
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, PushLink.connectionTimeoutInSeconds * 1000);
				HttpConnectionParams.setSoTimeout(httpParams, PushLink.socketTimoutInSeconds * 1000);
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
				schemeRegistry.register(new Scheme("https", sslSocketFactory, PushLink.port));
				httpclient = new DefaultHttpClient(new SingleClientConnManager(httpParams, schemeRegistry), httpParams);
			}
			
			// The query names the app, its key, the currently installed hash, this process id and
			// the device. Only the package, key and hash are URL-encoded.
			String url = "https://" + PushLink.hostHttp + ":" + PushLink.port + "/download?";
			
			String pack = "package=" + URLEncoder.encode(PushLink.context.getPackageName(), "UTF-8");
			String key = "&api_key=" + URLEncoder.encode(PushLink.apiKey, "UTF-8");
			String hash = "&hash=" + URLEncoder.encode(HashHandler.installedHash, "UTF-8");
			String pid = "&pid=" + String.valueOf(android.os.Process.myPid());
			String deviceId = "&deviceId=" + PushLink.deviceId;
			
			HttpGet httpGet = new HttpGet(url + pack + key + hash + pid + deviceId);
			
			String msg = "Trying to download the APK...";
			if (!logOnce.contains(msg)) {
				logOnce.add(msg);
				Log.e("PUSHLINK", msg);
			}
			
			// The bytes already on disk set the resume point. With 4096 bytes present the header
			// becomes "bytes=4096-"; with no file or an empty one, no Range header is sent.
			String fileName = newHash + ".apk";
			File f = new File(PushLink.context.getFilesDir(), fileName);
			int offset = 0;
			if (f.exists()) {
				offset = (int) f.length();
			}
			
			if (offset > 0) {
				httpGet.addHeader("Range", "bytes=" + offset + "-");
			}
			
			HttpResponse response = httpclient.execute(httpGet);
		    HttpEntity httpEntity = response.getEntity();
		    
		    long length = httpEntity != null ? httpEntity.getContentLength() : 0;
		    // Append is added to the mode only when resuming and the server reports a positive
		    // body length. Otherwise the file is rewritten from the start.
		    int mode = Context.MODE_WORLD_READABLE;
		    if (offset > 0 && length > 0) {
		    	Log.e("PUSHLINK", "Resuming download. Remaining " + length + " bytes.");
		    	mode += Context.MODE_APPEND;
		    }
		    
		    if (httpEntity != null && httpEntity.getContentType() != null) {
		    	String contentType = httpEntity.getContentType().toString();
		    	// Only a body of the APK content type is saved. Any other body is read as text and
		    	// logged, and the file is left untouched.
		    	if (contentType.contains("application/vnd.android.package-archive")) {
		    		InputStream is = httpEntity.getContent();
					OutputStream os = PushLink.context.openFileOutput(fileName, mode);
					writeFile(is, os);
					// The MD5 is taken over the whole file after writing, so a resumed download is
					// hashed as one piece.
					HashHandler.setLastDownloadHash(HashHandler.md5(PushLink.context.openFileInput(fileName)));
					msg = "Download successfully performed!";
					if (!logOnce.contains(msg)) {
						logOnce.add(msg);
						Log.e("PUSHLINK", msg);
					}
					// Clearing the set after success lets the same messages be logged again during
					// a later download.
					logOnce.clear();
				} else {
					msg = EntityUtils.toString(httpEntity);
					if (!logOnce.contains(msg)) {
						logOnce.add(msg);
						Log.e("PUSHLINK", msg);
					}
				}
		    }
		    
		} catch (SocketTimeoutException e) {
		} catch (Throwable t) {
			// Socket timeouts are dropped above without logging. Any other failure logs a
			// shortened stack trace, at most once per distinct text.
			String msg = ExceptionHandler.toShortString(t);
			if (!logOnce.contains(msg)) {
				logOnce.add(msg);
				Log.e("PUSHLINK", msg);
			}
		} finally {
			isStarted = false;
		}
	}
	
	/**
	 * Copies in 1024-byte chunks and flushes each chunk, so if reading fails midway the bytes
	 * already written stay in the file and a later call resumes from there. Both streams are
	 * closed even on failure.
	 */
	private static void writeFile(InputStream is, OutputStream os) throws Throwable {		
		final byte[] buffer = new byte[1024];
		
		try {
			while (true) {
				final int read = is.read(buffer);
				if (read == -1) {
					break;
				}
				os.write(buffer, 0, read);
				os.flush();
			}
		} finally {
			is.close();
			os.close();
		}
	}
}
