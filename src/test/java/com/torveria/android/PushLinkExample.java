/*
 * Runs PushLink end to end against a local UpdateServer in a single test. It points PushLink's
 * static host, port and heartbeat fields at the server, starts the library, adds metadata and
 * sends one handled exception. It then polls until an update is pending and the server holds a
 * report. Finally it prints the posted notifications, each report's device, first stack-trace line
 * and metadata, and the heartbeat count, without asserting anything.
 */
package com.torveria.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.torveria.android.stub.UpdateServer;
import com.zalvivik.dubai.KoiTestRunner;
import com.zalvivik.dubai.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: the app starts the update / crash library against the local stand-in server, which announces a new
 * version and receives a report. Run alone: mvn -q -o test -Dtest=PushLinkExample
 */
@RunWith(KoiTestRunner.class)
public class PushLinkExample {
	
	@Test
	public void run() throws Exception {
		UpdateServer server = new UpdateServer(0, "PK version 3 of the driver app".getBytes());
		PushLink.hostHttp = PushLink.hostTcp = "localhost";
		PushLink.port = server.getPort();
		// A one-second interval lets heartbeats reach the server well within the polling window.
		PushLink.heartbeatIntervalInSeconds = 1;
		
		Context app = RuntimeEnvironment.getApplication();
		PushLink.start(app, R.mipmap.ic_launcher, "example-api-key", "example-device");
		PushLink.addMetadata("driver", "7");
		PushLink.sendAsyncException(new IllegalStateException("example report"));
		
		// Polls at most 200 times, 100 ms apart, for about 20 seconds. Running out of time does
		// not fail the run; the output then shows whatever arrived.
		for (int i = 0; i < 200 && !(PushLink.hasPendingUpdate() && !server.getExceptions().isEmpty()); i++) {
			Thread.sleep(100);
		}
		// Runs the queued main-looper tasks so that notifications posted from the main thread
		// exist before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println("Notification: " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
		}
		for (Map<String, List<String>> report : server.getExceptions()) {
			System.out.println("Report from " + report.get("deviceId") + ": " + report.get("st[]").get(0) + " " + report.get("userInfo0[]"));
		}
		System.out.println("Heartbeats received: " + server.getHeartbeats().size());
		server.stop();
	}
}
