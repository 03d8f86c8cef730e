/*
 * Tests PushLink against a new local UpdateServer for each test, setting and reading the library's
 * static fields directly. These cover the host, port and heartbeat interval, and also the context,
 * key and device id that start() checks. Each test replaces the default uncaught-exception handler
 * with one that records the throwable, and tearDown puts the old one back. A crash on a test
 * thread is thus passed through PushLink's handler into platformReceived rather than ending the
 * run. The tests cover argument checks, a resumed download announced in the status bar, the
 * friendly pop-up reminder, and crash reports that are stored and then sent.
 */
package com.torveria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.torveria.android.DAO.ExceptionMsg;
import com.torveria.android.stub.UpdateServer;
import com.zalvivik.dubai.KoiTestRunner;
import com.zalvivik.dubai.R;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(KoiTestRunner.class)
public class PushLinkTest {
	
	@Rule
	public TestName test = new TestName();
	
	/**
	 * The version bytes the server offers. They include the test's name, so each test serves
	 * different content.
	 */
	private byte[] apk;
	private UpdateServer server;
	private Context app;
	/**
	 * The handler in place before the test; tearDown restores it.
	 */
	private Thread.UncaughtExceptionHandler platformHandler;
	/**
	 * The last throwable handed to the replacement default handler, that is, what would have
	 * reached the platform.
	 */
	private Throwable platformReceived;
	
	/** A new server and version for every test: Robolectric installs its TLS provider before each test. */
	@Before
	public void setUp() throws Exception {
		apk = ("PK version of " + test.getMethodName()).getBytes();
		server = new UpdateServer(0, apk);
		app = RuntimeEnvironment.getApplication();
		PushLink.hostHttp = PushLink.hostTcp = "localhost";
		PushLink.port = server.getPort();
		PushLink.heartbeatIntervalInSeconds = 1;
		platformHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> platformReceived = throwable);
	}
	
	@After
	public void tearDown() {
		server.stop();
		Thread.setDefaultUncaughtExceptionHandler(platformHandler);
	}
	
	@Test
	public void startRejectsMissingArgumentsAndASecondCall() throws Exception {
		// Cleared first, so an earlier start cannot hide whether the four rejected calls below
		// leave context unset.
		forgetStart();
		// Each call lacks exactly one argument: a null context, a zero icon id, a blank key, or a
		// null device id.
		PushLink.start(null, R.mipmap.ic_launcher, "key", "device");
		PushLink.start(app, 0, "key", "device");
		PushLink.start(app, R.mipmap.ic_launcher, " ", "device");
		PushLink.start(app, R.mipmap.ic_launcher, "key", null);
		assertNull(PushLink.context);
		
		// Metadata added before start must still show up in the first heartbeat, which is checked
		// at the end.
		PushLink.addMetadata("car", "KOI 18");
		PushLink.start(app, R.mipmap.ic_launcher, "key", "device");
		// A second call with different values must leave the first key, and the handler set by the
		// first call, in place.
		PushLink.start(app, R.mipmap.ic_launcher, "other key", "other device");
		assertEquals("key", PushLink.apiKey);
		assertSame(PushLink.exceptionHandler, Thread.getDefaultUncaughtExceptionHandler());
		
		waitFor(() -> !server.getHeartbeats().isEmpty());
		Map<String, List<String>> heartbeat = server.getHeartbeats().get(0);
		// Heartbeat parameters map each name to a list of values. The hash sent must equal
		// HashHandler.installedHash.
		assertEquals(Arrays.asList(HashHandler.installedHash), heartbeat.get("hash"));
		// The metadata pair arrives as one value list under a key the test does not fix, so it
		// searches the values.
		assertTrue(heartbeat.containsValue(Arrays.asList("car", "KOI 18")));
	}
	
	@Test
	public void announcedVersionIsDownloadedAndNotifiedInTheStatusBar() throws Exception {
		// half of it came in before the connection broke: the rest is asked for with Range
		try (FileOutputStream half = new FileOutputStream(app.getFileStreamPath(server.getApkHash() + ".apk"))) {
			// Writes the first half, for example 20 bytes of 40, under the file name formed from
			// the server's hash plus .apk.
			half.write(apk, 0, apk.length / 2);
		}
		// The strategy is set before start so that the pending update is announced in the status
		// bar.
		PushLink.setCurrentStrategy(StrategyEnum.STATUS_BAR);
		forgetStart();
		PushLink.start(app, R.mipmap.ic_launcher, "key", "device");
		
		waitFor(PushLink::hasPendingUpdate);
		// Checks that the finished download is recorded under the server's hash, not some other
		// one.
		assertEquals(server.getApkHash(), HashHandler.getLastDownloadHash());
		// Posting the notification runs on the main looper, so the looper is idled before the
		// notification list is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, notifications.size());
		// The title uses the application label read through the package manager.
		assertEquals("New version of " + app.getApplicationInfo().loadLabel(app.getPackageManager()), shadowOf(notifications.get(0)).getContentTitle());
		Intent install = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
		// The notification's intent must point at the same file that was half written before
		// start.
		assertEquals(app.getFileStreamPath(server.getApkHash() + ".apk").getPath(), install.getData().getPath());
	}
	
	@Test
	public void friendlyPopUpNotNowWaitsItsReminderTime() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// FRIENDLY_POPUP must create a FriendlyPopUpStrategy; the cast fails the test otherwise.
		FriendlyPopUpStrategy strategy = (FriendlyPopUpStrategy) Strategy.createStrategy(StrategyEnum.FRIENDLY_POPUP, activity);
		// A one-second reminder time lets remind() turn true well inside waitFor's limit.
		strategy.setReminderTimeInSeconds(1);
		strategy.notifyUser(new Intent(Intent.ACTION_VIEW), activity, R.mipmap.ic_launcher, "hash");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The positive button carries the "Not now" label, so clicking it is the choice to
		// postpone.
		assertEquals("Not now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		
		// Right after the dismissal the reminder time has not yet passed, so remind() is false.
		// waitFor then polls until it turns true.
		assertFalse(strategy.remind());
		waitFor(strategy::remind);
	}
	
	@Test
	public void uncaughtExceptionIsStoredThenSentWithMetadata() throws Exception {
		// A socket opened on port 0 gets a free port. Once the try block closes the socket,
		// nothing listens there.
		try (ServerSocket closed = new ServerSocket(0)) {
			PushLink.port = closed.getLocalPort(); // no server yet: the report has to wait in the database
		}
		forgetStart();
		PushLink.start(app, R.mipmap.ic_launcher, "key", "device");
		PushLink.addMetadata("driver", "7");
		// Exception metadata is set apart from general metadata, and both must appear in the
		// report.
		PushLink.addExceptionMetadata("screen", "trip");
		// a report stored earlier that no longer reads, as after an app update: it gives way
		SQLiteDatabase db = ReflectionHelpers.getStaticField(DAO.class, "db");
		// Only id and throwable are set, so guid stays null. The count below, which includes only
		// rows with a guid, therefore counts only the crash.
		ContentValues unreadable = new ContentValues();
		unreadable.put("id", 0);
		unreadable.put("throwable", "not a report".getBytes());
		db.insert("exceptions_screen3", null, unreadable);
		// The crash happens on a separate thread so that the default uncaught handler runs. join
		// waits until that handler has finished.
		Thread crashing = new Thread(() -> { throw new IllegalStateException("unhandled crash"); });
		crashing.start();
		crashing.join();
		
		// stored before the platform handler, which ends the process, is called
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "exceptions_screen3", "guid IS NOT NULL"));
		// Proves that PushLink's handler passed the throwable on to the handler it replaced.
		assertEquals("unhandled crash", platformReceived.getMessage());
		
		// Pointing the port at the live server lets the stored report go out on a later send
		// attempt.
		PushLink.port = server.getPort();
		// Waits until the server has the report and it is gone from the reports still to be sent.
		waitFor(() -> findReceived("java.lang.IllegalStateException: unhandled crash") != null && !findStored("unhandled crash"));
		Map<String, List<String>> report = findReceived("java.lang.IllegalStateException: unhandled crash");
		assertEquals("device", report.get("deviceId").get(0));
		assertTrue(report.containsValue(Arrays.asList("driver", "7")));
		assertTrue(report.containsValue(Arrays.asList("screen", "trip")));
		// A report from the uncaught handler carries handled set to false.
		assertEquals("false", report.get("handled").get(0));
	}
	
	/** PushLink keeps its state in static fields: clears what start() checks, so the test's call starts it afresh. */
	private static void forgetStart() {
		PushLink.context = null;
		PushLink.apiKey = null;
		PushLink.deviceId = null;
	}
	
	/**
	 * Reads the reports DAO would send next and matches their deserialized throwable's message
	 * exactly.
	 */
	private boolean findStored(String message) throws Exception {
		for (ExceptionMsg msg : DAO.findOlderExceptionToSend()) {
			if (message.equals(msg.getThrowable().getMessage())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Holds the server's list lock while iterating, so the loop does not overlap changes made
	 * under the same lock. A report matches when its st[] stack-trace lines include the given
	 * line.
	 */
	private Map<String, List<String>> findReceived(String stackTraceLine) {
		synchronized (server.getExceptions()) {
			for (Map<String, List<String>> report : server.getExceptions()) {
				if (report.get("st[]").contains(stackTraceLine)) {
					return report;
				}
			}
		}
		return null;
	}
	
	/**
	 * Checks the condition before each sleep and fails with "timed out" after 400 waits of 50 ms,
	 * about 20 seconds.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			assertTrue("timed out", i < 400);
			Thread.sleep(50);
		}
	}
}
