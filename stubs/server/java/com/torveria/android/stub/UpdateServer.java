// Stand-in for the update / crash-report server of com.torveria.android: HTTPS on 127.0.0.1 (push, /download, /exception, /heartbeat).
package com.torveria.android.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Holds one APK and announces it to every client whose installed hash differs. Requests are kept as
 * parameter maps (repeated names such as "st[]" keep all their values).
 */
public class UpdateServer {

	/** Made at build time (pom.xml, generate-test-resources); its certificate is for localhost and 127.0.0.1. */
	private static final String KEYSTORE = "/update-server-localhost.p12";
	private static final char[] PASSWORD = "koi-update".toCharArray();
	private static final String APK_TYPE = "application/vnd.android.package-archive";

	private final HttpsServer server;
	private final byte[] apk;
	private final String apkHash;
	private final List<Map<String, List<String>>> heartbeats = Collections.synchronizedList(new ArrayList<>());
	private final List<Map<String, List<String>>> exceptions = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Starts on 127.0.0.1:port (0 = any free port) with the JVM's first TLS provider (under Robolectric: Conscrypt,
	 * installed per test, so make the server inside the test). Clients in this JVM are made to trust its certificate.
	 */
	public UpdateServer(int port, byte[] apk) throws Exception {
		this.apk = apk;
		apkHash = md5(apk);
		String keystore = new File(UpdateServer.class.getResource(KEYSTORE).toURI()).getPath();
		System.setProperty("javax.net.ssl.trustStore", keystore);
		System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/push", this::push);
		server.createContext("/download", this::download);
		server.createContext("/exception", ex -> store(ex, exceptions));
		server.createContext("/heartbeat", ex -> store(ex, heartbeats));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getApkHash() {
		return apkHash;
	}

	public List<Map<String, List<String>>> getHeartbeats() {
		return heartbeats;
	}

	public List<Map<String, List<String>>> getExceptions() {
		return exceptions;
	}

	public void stop() {
		server.stop(0);
	}

	private void push(HttpExchange ex) throws IOException {
		boolean outdated = !Collections.singletonList(apkHash).equals(parse(ex.getRequestURI().getRawQuery()).get("hash"));
		send(ex, 200, "application/json", outdated ? ("{\"mt\":\"0\",\"msg\":\"" + apkHash + "\"}").getBytes("UTF-8") : new byte[0]);
	}

	/** Serves the APK from the offset of a "Range: bytes=N-" header, so a broken download resumes. */
	private void download(HttpExchange ex) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""));
		if (from >= apk.length && from > 0) {
			send(ex, 416, "text/plain", ("Nothing after byte " + apk.length).getBytes("UTF-8"));
			return;
		}
		if (from > 0) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
		}
		send(ex, from > 0 ? 206 : 200, APK_TYPE, Arrays.copyOfRange(apk, from, apk.length));
	}

	private void store(HttpExchange ex, List<Map<String, List<String>>> into) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try (InputStream in = ex.getRequestBody()) {
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
		}
		into.add(parse(body.toString("UTF-8")));
		send(ex, 200, "text/plain", new byte[0]);
	}

	private static Map<String, List<String>> parse(String form) throws IOException {
		Map<String, List<String>> params = new HashMap<>();
		for (String pair : form == null ? new String[0] : form.split("&")) {
			String[] kv = pair.split("=", 2);
			params.computeIfAbsent(URLDecoder.decode(kv[0], "UTF-8"), k -> new ArrayList<>())
					.add(kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return params;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Hex MD5, as the client hashes its APKs. */
	private static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
