/*
 * Captures uncaught and caught exceptions as stored reports and uploads them later.
 * sendAsyncException gathers the throwable, metadata, the last logcat lines and, for uncaught
 * ones, a screenshot, then passes them to DAO.insert on a background thread. sendLazyException
 * takes the oldest stored report and posts it as a form to the /exception endpoint through an
 * HTTPS client built on first use. It deletes the report only after the post returns. Host, port,
 * key and timeouts come from static PushLink fields.
 */
package com.torveria.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.torveria.android.DAO.ExceptionMsg;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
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

class ExceptionHandler implements UncaughtExceptionHandler {
	
	/**
	 * Created on the first upload and reused for every later one.
	 */
	private static HttpClient httpclient;
	/**
	 * Holds the ids of reports whose failure has already been logged, so a report that keeps
	 * failing is logged once.
	 */
	private static Set<String> logOnce = new HashSet<String>();
	private UncaughtExceptionHandler systemUncaughtExceptionHandler;
	
	/**
	 * Extra crash metadata. In uncaughtException it is merged after the global metadata, so on a
	 * key clash its value wins.
	 */
	protected static HashMap<String, String> exceptionMetadata = new HashMap<String, String>();

	protected ExceptionHandler(UncaughtExceptionHandler systemUncaughtExceptionHandler) {
		this.systemUncaughtExceptionHandler = systemUncaughtExceptionHandler;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// The report is stored only when notification is on. The platform handler is called
		// afterwards either way, so the app still ends as it normally would.
		if (PushLink.exceptionNotification) {
			HashMap<String, String> joinMap = new HashMap<String, String>();
			joinMap.putAll(PushLink.metadata);
			joinMap.putAll(exceptionMetadata);
			sendAsyncException(throwable, joinMap, false);
		}
		systemUncaughtExceptionHandler.uncaughtException(thread, throwable);
	}
	
	/**
	 * A failed upload leaves the row in place, so the next call picks the same oldest report
	 * again. A report is deleted only after sendSyncException returns without throwing.
	 */
	protected void sendLazyException() throws IOException, ClassNotFoundException {
		List<ExceptionMsg> msgs = DAO.findOlderExceptionToSend();
		for (ExceptionMsg exceptionMsg : msgs) {
			
			String retorno;
			try {
				retorno = sendSyncException(exceptionMsg);
				DAO.delete(exceptionMsg);
				// Removing the id lets a later failure under that id be logged again.
				logOnce.remove(exceptionMsg.getId().toString());
				Log.e("PUSHLINK", retorno);
			} catch (Throwable t) {	
				if (!logOnce.contains(exceptionMsg.getId().toString())) {
					logOnce.add(exceptionMsg.getId().toString());
					String msg = "Exception not sent but queued due to: " + toShortString(t);
					Log.e("PUSHLINK", msg);
				}
			}
		}
	}
	
	/**
	 * Collection runs on a new thread. For a caught exception (handled true) the caller returns at
	 * once and no screenshot is taken. Storage failures are only logged.
	 */
	protected void sendAsyncException(final Throwable throwable, final HashMap<String, String> metadata, final boolean handled) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					ArrayList<String> logcat = new ArrayList<String>();
				    fillLogcat(logcat);
				    byte[] screen = null;
				    if (!handled) {
				    	screen = screenShot();
				    }
				    HashMap<String, String> nameValuePairs = new HashMap<String, String>();
				    nameValuePairs.put("package", PushLink.context.getPackageName());
				    nameValuePairs.put("api_key", PushLink.apiKey);
				    nameValuePairs.put("hash", HashHandler.installedHash);
				    nameValuePairs.put("deviceId", PushLink.deviceId);
				    DAO.insert(throwable, metadata, logcat, screen, handled, nameValuePairs);
				} catch (Exception e) {
					Log.e("PUSHLINK", "", e);
				}				
			}
			
		});
		thread.start();
		if (!handled) {
			// An uncaught exception: the platform handler ends the process next, so the report is stored first
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Joins the stack frames into one bracketed string, keeps at most 140 characters and always
	 * appends "...". A 300-character trace gives 143 characters and a 50-character one gives 53. A
	 * null throwable or null stack gives the fixed placeholder.
	 */
	protected static String toShortString(Throwable throwable) {
		String msg = "Stacktrace is null or empty...";
		if (throwable != null && throwable.getStackTrace() != null) {
			msg = Arrays.toString(throwable.getStackTrace());
			int size = msg.length();
			if (size < 140) {
				msg =  msg.substring(0, size);
			} else  {
				msg =  msg.substring(0, 140);
			}
			msg = msg + "...";
		}
		return msg;
	}
	
	/**
	 * Draws the current root view onto a bitmap the size of the default display and encodes it as
	 * JPEG at quality 70. Returns null when no root view is set or drawing fails.
	 */
	private byte[] screenShot() throws IOException {
		byte[] byt = null;
		if (PushLink.rootView == null) {
			Log.e("PUSHLINK", "Screen shot not captured. Use PushLink.setCurrentActivity inside onResume");
		} else {
			try {
				WindowManager wm = (WindowManager) PushLink.context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				int width = display.getWidth();
				int height = display.getHeight();
				
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				
				PushLink.rootView.draw(canvas);
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
				byt = baos.toByteArray();
				baos.close();
				
			} catch (Exception e) {
				Log.e("PUSHLINK", "Screen shot not captured.", e);
			}
		}
		
		return byt;
	}
	
	/**
	 * Builds the form from the stored pairs plus metadata, stack trace lines, logcat lines, the
	 * Base64 screenshot if present and the handled flag, appending to the message's own list. A
	 * blank response body is replaced by "Exception sent.". Any exception propagates to
	 * sendLazyException.
	 */
	private String sendSyncException(ExceptionMsg exceptionMsg) throws Throwable {
		if (httpclient == null) {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, PushLink.connectionTimeoutInSeconds * 1000);
            HttpConnectionParams.setSoTimeout(httpParams, PushLink.socketTimoutInSeconds * 1000);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("https", sslSocketFactory, PushLink.port));
            httpclient = new DefaultHttpClient(new SingleClientConnManager(httpParams, schemeRegistry), httpParams);
		}
		
		List<NameValuePair> nameValuePairs = exceptionMsg.getNameValuePairs();
		appendMetadata(exceptionMsg.getMetadata(), nameValuePairs);
		appendStackTrace(exceptionMsg.getThrowable(), nameValuePairs);
		appendLogCat(exceptionMsg.getLogcat(), nameValuePairs);
		if (exceptionMsg.getScreen() != null) {
			nameValuePairs.add(new BasicNameValuePair("screen", Base64.encodeToString(exceptionMsg.getScreen(), 0)));
		}
		nameValuePairs.add(new BasicNameValuePair("handled", String.valueOf(exceptionMsg.isHandled())));
		
		String url = "https://" + PushLink.hostHttp + ":" + PushLink.port + "/exception";
		HttpPost httppost = new HttpPost(url);
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		
		HttpResponse response = httpclient.execute(httppost);
		String rs = EntityUtils.toString(response.getEntity());
			
		String retorno = "Exception sent.";
		if (rs.trim().length() > 0) {
			retorno = rs;
		}
		return retorno;
	}
	
	private void fillLogcat(ArrayList<String> logcat) {
		try {
			// The -d flag makes logcat dump the existing buffer and exit, which lets the read loop
			// end.
			Process process = Runtime.getRuntime().exec("logcat -v time -d");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String latestLine = bufferedReader.readLine();
		    LinkedList<String> ll = new LinkedList<String>();
			while(latestLine != null) {
				ll.addLast(latestLine);
				if (ll.size() > 200) {
					ll.removeFirst();
				}
		    	latestLine = bufferedReader.readLine();
		    }
			bufferedReader.close();
			for (String str : ll) {
	    		logcat.add(str);
		    }
		} catch (Throwable e) {
			Log.e("PUSHLINK", "Can not read LogCat. ", e);
		}
	}
	
	/**
	 * Each entry gives two pairs under one indexed name, key first and value second: {"user":"x"}
	 * becomes userInfo0[]=user and userInfo0[]=x. Indexes follow the map's iteration order.
	 */
	private void appendMetadata(Map<String, String> map, List<NameValuePair> nameValuePairs) {
		int i = 0;
		for (Map.Entry<String, String> entry : map.entrySet()) {
			nameValuePairs.add(new BasicNameValuePair("userInfo" + i + "[]", entry.getKey()));
			nameValuePairs.add(new BasicNameValuePair("userInfo" + i + "[]", entry.getValue()));
			i++;
		}
	}
	
	/**
	 * Prints the full trace, including any causes, and sends each printed line as its own st[]
	 * value.
	 */
	private void appendStackTrace(Throwable throwable, List<NameValuePair> nameValuePairs) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		String[] sts = sw.toString().split("\n");
		pw.close();
		try  {
		  sw.close();
		} catch (IOException ioe){
		}
		for(String st : sts) {
			nameValuePairs.add(new BasicNameValuePair("st[]", st));
		}
	}
	
	/**
	 * Sends one lc[] value per captured logcat line, in the order captured.
	 */
	private void appendLogCat(ArrayList<String> logcat, List<NameValuePair> nameValuePairs) {
		for(String line : logcat) {
			nameValuePairs.add(new BasicNameValuePair("lc[]", line));
		}
	}
}
