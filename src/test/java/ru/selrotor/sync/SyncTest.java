/*
 * Runs the signed-in app's sync, file transfer, ticket and editor-update paths over HTTP against a
 * NotesServer started on localhost for each test, with its files in a temporary folder. start()
 * points SPInfoUtils at that server and makes AsyncTasks run inline. stop() winds sync down if a
 * user is signed in, then stops the server and restores the old address. Tests sign up through the
 * server's HTTP endpoint, hand the result to the auth manager, and save notes. They then poll with
 * waitFor, which idles the main looper between checks, until the local database, the cache or the
 * server's folder shows the expected effect.
 */
package ru.selrotor.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import ru.bossnote.R;
import ru.selrotor.application.SPApplication;
import ru.selrotor.application.visibility.AppVisibilityState;
import ru.selrotor.auth.SPAuthManager;
import ru.selrotor.auth.SPAuthMode;
import ru.selrotor.cache.Cache;
import ru.selrotor.cache.CacheManager;
import ru.selrotor.data.SPDM;
import ru.selrotor.entity.SPActionSource;
import ru.selrotor.entity.SPEntity;
import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.entry.SPLaunch;
import ru.selrotor.files.SPFileManager;
import ru.selrotor.info.SPAppInfo;
import ru.selrotor.info.SPInfoUtils;
import ru.selrotor.info.SPRunInfo;
import ru.selrotor.maps.GeoDecodingService;
import ru.selrotor.note.view.EditorWebView;
import ru.selrotor.provider.Contract;
import ru.selrotor.provider.SPProvider;
import ru.selrotor.settings.SettingSharedPreferences;
import ru.selrotor.sync.allow.SPSyncMode;
import ru.selrotor.ticket.SPTicketManager;
import ru.selrotor.ticket.SPTicketPrefs;
import ru.selrotor.ticket.SPTicketService;
import ruslan.research.access.SPAccessInfo;
import ruslan.research.sync.SPHeadersAttacher;
import ruslan.research.sycnadapter.SyncService;
import stubs.server.NotesServer;

/** Sync, files and tickets of a signed-in app against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * Holds the server's files and the test inputs; JUnit deletes it after each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	NotesServer server;
	File serverDir;
	/**
	 * Captured when the test object is built, before start() changes it, and restored in stop().
	 */
	String before = SPInfoUtils.getAuthAddr();
	SPApplication app;

	@Before public void start() throws Exception {
		serverDir = tmp.newFolder();
		server = new NotesServer(serverDir);
		// The port that start returns goes into the app's server address.
		SPInfoUtils.setServerAddr("http://localhost:" + server.start(0));
		app = (SPApplication) RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After public void stop() throws Exception {
		// Sync is wound down only for a signed-in app, and before the server stops, so its threads
		// are done before the server goes away.
		if (app.authMgr.isAuth())
			stopSync(app.syncMgr);
		server.stop();
		SPInfoUtils.setServerAddr(before);
	}

	/**
	 * Row count of a provider URI; the cursor is closed even if getCount throws.
	 */
	static int rows(Uri uri) {
		Cursor cr = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
		try {
			return cr.getCount();
		} finally {
			cr.close();
		}
	}

	/** The loop, if running, sleeps after a pass that got the queue. */
	static boolean asleep(SPQueueLoop loop) {
		Thread t = loop.qThread;
		// && binds before ||: a null thread alone counts as asleep; otherwise the thread must be
		// in a timed wait, with status 1 and a positive delay.
		return t == null || t.getState() == Thread.State.TIMED_WAITING && loop.status.get() == 1 && loop.delay.get() > 0;
	}

	static boolean synced(String id, String type) {
		SPEntity e = SPDM.load(RuntimeEnvironment.getApplication(), id, type);
		// True only if the entity exists locally and its sync flag is set.
		return e != null && e.sync;
	}

	/** Sync held once all is sent and the loop is asleep: the loop has ended and the task pools have run out. */
	static void stopSync(SPSyncManager mgr) throws Exception {
		// Waits until the loop sleeps and both the entity and file task tables are empty.
		waitFor(() -> asleep(mgr.queueLoop) && rows(Contract.EntityTasks.CONTENT_URI) + rows(Contract.FileTasks.CONTENT_URI) == 0);
		// Both executors are read before sync is switched off; each one that existed must
		// terminate within 20 s.
		ThreadPoolExecutor[] pools = { ReflectionHelpers.getField(mgr.taskManager, "entityTaskExecutor"),
				ReflectionHelpers.getField(mgr.taskManager, "fileTaskExecutor") };
		mgr.syncAllowChanged(RuntimeEnvironment.getApplication(), false);
		for (ThreadPoolExecutor p : pools)
			if (p != null) assertTrue(p.awaitTermination(20, TimeUnit.SECONDS));
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		boolean ok = false;
		// Up to 3000 checks 10 ms apart, about 30 s plus idling; ok keeps the last result, so the
		// condition is not called again after the loop.
		for (int i = 0; i < 3000 && !(ok = done.call()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(ok);
	}

	/** What the sign-up page hands the app. */
	JsonObject signUp(String email) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(SPInfoUtils.getAuthAddr() + "/auth/v2/signUp/").openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			// The email goes into the body unescaped, so it must not contain quotes or
			// backslashes.
			os.write(("{\"email\":\"" + email + "\",\"password\":\"pw\",\"save\":1}").getBytes(StandardCharsets.UTF_8));
		}
		return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("result");
	}

	/** Signed in from the sign-up result, in the foreground, online, sync setting "always". */
	JsonObject signedIn(JsonObject access) {
		app.syncAllowNotifier.appStateChanged(AppVisibilityState.FOREGROUND);
		// The app is marked foreground first; auth from registration must return 1.
		assertEquals(1, app.authMgr.auth(app, access, SPAuthMode.FROM_REG));
		return access;
	}

	SPNote saveNote(String text, File file) throws Exception {
		SPNote note = new SPNote(app);
		note.message = text;
		if (file != null)
			note.attachments.add(SPAttach.createNewAttachment(app, note.id, file.getPath(), null));
		// Set before update so the note is stored as final, not as a draft.
		note.isDraft = false; // saved as the editor's updateFromUI does, on this thread
		note.update(app);
		return note;
	}

	/** The same user's sync on another device: its own device ID and run. */
	SPSyncManager otherDevice(String devID) {
		// ANDROID_ID is set to devID before the SPAppInfo that the new manager and its headers
		// take is built.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, devID);
		SPAppInfo info = new SPAppInfo(app);
		SPRunInfo run = new SPRunInfo(app, "run-" + devID);
		SPSyncManager mgr = new SPSyncManager(app, app.dataMgr, devID, info, run, null, new SPHeadersAttacher(app, info, run, null));
		mgr.setAuthManager(app.authMgr);
		// The data manager now hands its work to this manager instead of app.syncMgr.
		app.dataMgr.setSyncManager(mgr);
		SPAuthManager a = app.authMgr;
		// The access is copied from app.authMgr, so both managers act for the same account.
		mgr.accessChanged(new SPAccessInfo(a.mUserID, a.mSecretKey, a.alg, a.mApiIP, a.mFileIP, a.mEmail, a.mPassHash));
		return mgr;
	}

	static boolean cached(String noteID) {
		// True when the note has at least one NoteCell row in the cache.
		Cursor cr = RuntimeEnvironment.getApplication().getContentResolver().query(Cache.NoteCell.CONTENT_URI, null, "noteID = ?", new String[] { noteID }, null);
		try {
			return cr.getCount() > 0;
		} finally {
			cr.close();
		}
	}

	@Test public void noteSavedOnOneDeviceArrivesOnAnother() throws Exception {
		signedIn(signUp("ann@example.org"));
		SPNote note = saveNote("Buy milk", null);
		// The first device's copy must be marked synced before its sync is stopped, so that only
		// device B talks to the server afterwards.
		waitFor(() -> synced(note.id, "note"));
		stopSync(app.syncMgr);

		// device B has no copy yet
		app.getContentResolver().delete(Contract.Notes.CONTENT_URI, "ID = ?", new String[] { note.id });
		// With the note row and its cache gone, the database looks like device B's before it
		// synced.
		CacheManager.deleteNote(app, note.id);
		SPSyncManager b = otherDevice("dev-b");
		b.syncAllowChanged(app, true);
		try {
			// B must bring back both the note and its cache cells; the finally stops B even if the
			// wait fails.
			waitFor(() -> SPDM.loadNote(app, note.id) != null && cached(note.id));
		} finally {
			stopSync(b);
		}
		SPNote got = SPDM.loadNote(app, note.id);
		assertEquals("Buy milk", got.message);
		assertTrue(got.sync);
	}

	@Test public void attachmentFileAndPreviewGoUpAndComeDownOnAnotherDevice() throws Exception {
		String uid = signedIn(signUp("bob@example.org")).get("ID").getAsString();
		File png = tmp.newFile("shot.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A 40×30 PNG serves as the attachment.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		SPAttach a = saveNote("Photo", png).attachments.get(0);
		// Server names are files/<uid>/<noteID>,<attachID>,1, followed by 1 for the file and 2 for
		// the preview.
		File up = new File(serverDir, "files/" + uid + "/" + a.noteID + "," + a.id + ",1,"), file = new File(up + "1"), preview = new File(up + "2");
		waitFor(() -> file.exists() && preview.exists() && synced(a.noteID, "note"));
		assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(file.toPath()));
		// The uploaded preview must match the local file at view 2 byte for byte.
		assertArrayEquals(Files.readAllBytes(preview.toPath()), Files.readAllBytes(new File(a.getFilePath(app, 2)).toPath()));

		// on a device without the files: the list shows a preview, opening the attachment fetches the file
		SPFileManager.removeAttachFiles(app, a.id);
		// With the local files removed, showing the 250×250 view and requesting VIEW_FILE must
		// fetch both back, each equal to what was uploaded.
		app.getImageLoader().displayImage(a, SPAttach.VIEW_250x250, new ImageView(app), null, 250, 250);
		a.requestFile(app, SPAttach.VIEW_FILE);
		waitFor(() -> new File(a.getFilePath(app, SPAttach.VIEW_FILE)).exists() && new File(a.getFilePath(app, SPAttach.VIEW_250x250)).exists());
		assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(new File(a.getFilePath(app, 1)).toPath()));
		assertArrayEquals(Files.readAllBytes(preview.toPath()), Files.readAllBytes(new File(a.getFilePath(app, 2)).toPath()));
	}

	@Test public void refusedSignatureMakesTheAppSignInAgain() throws Exception {
		signedIn(signUp("cid@example.org"));
		// Stopped so that only the loop is restarted below, carrying the altered key.
		stopSync(app.syncMgr);
		String key = app.authMgr.mSecretKey;
		app.authMgr.mSecretKey = "0123456789abcdef0123456789abcdef"; // a key the server no longer takes
		app.syncMgr.queueLoop.startQueueLoop();
		// the queue is refused, the loop signs in again and gets the queue with the server's key
		waitFor(() -> key.equals(app.authMgr.mSecretKey) && asleep(app.syncMgr.queueLoop));
		// The last queue reply carries srvMessageCode 200.
		assertEquals(200, app.syncMgr.queueLoop.getQueue().get("srvMessageCode").getAsInt());
	}

	@Test public void ticketLeftInTheOutboxIsSentWhenTheConnectionChanges() throws Throwable {
		// this run's ticket manager (an earlier test's app made the one held now)
		ReflectionHelpers.setStaticField(SPTicketManager.class, "instance", null);
		// A new ticket manager is created for this run's app.
		SPTicketManager.create(app);
		// The ticket ID and the working address are read before the address is switched.
		String id = SPTicketPrefs.getTicketID(app), up = SPInfoUtils.getAuthAddr();
		NotesServer away = new NotesServer(tmp.newFolder());
		SPInfoUtils.setServerAddr("http://localhost:" + away.start(0));
		// Started and stopped at once, this server leaves an address with nothing listening, so
		// the post there fails.
		away.stop();
		File report = tmp.newFile();
		Files.write(report.toPath(), "Calendar does not scroll".getBytes(StandardCharsets.UTF_8));
		try {
			SPTicketManager.getInstance().postReport(null, "Calendar does not scroll", report, tmp.newFolder(), false);
			// postReport must throw IOException; reaching fail() means it did not.
			fail();
		} catch (IOException e) {
			SPTicketManager.getInstance().moveFailPostedTicketToOutbox();
		}
		File outbox = new File(SPInfoUtils.getRootFolder(app), "outbox/" + id);
		// The failed ticket is moved to outbox/<id>, which must hold bugReport.
		assertTrue(new File(outbox, "bugReport").exists());

		SPInfoUtils.setServerAddr(up);
		// With the working address back, a connectivity broadcast must start SPTicketService.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(SPTicketService.class.getName(), start.getComponent().getClassName());
		// Robolectric only records the service start, so the service is built and started here.
		Robolectric.buildService(SPTicketService.class, start).create().startCommand(0, 1);
		File got = new File(serverDir, "tickets/" + id);
		// The outbox folder disappears once the ticket is sent; the server then holds bugReport,
		// ticketInfo and deviceLogs under tickets/<id>.
		waitFor(() -> !outbox.exists());
		assertEquals("Calendar does not scroll", new String(Files.readAllBytes(new File(got, "bugReport").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(got, "ticketInfo").length() > 0 && new File(got, "deviceLogs").length() > 0);
	}

	@Test public void newerEditorOnTheServerIsFetchedAtOneLaunchAndLoadedFromTheNext() throws Exception {
		File ed = new File(serverDir, "editor"), rtf = new File(app.getRunInfoAware().getRunInfo().getRootDir(), "cacheres/rtf");
		ed.mkdirs();
		// The server offers editor build 5 with a one-line index page.
		Files.write(new File(ed, "build.json").toPath(), "{\"BUILD\":5}".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(ed, "index.html").toPath(), "<p>editor 5</p>".getBytes(StandardCharsets.UTF_8));
		Robolectric.buildActivity(SPLaunch.class).setup(); // seeds build 1 from the assets, fetches build 5
		Robolectric.buildActivity(SPLaunch.class).setup(); // puts build 5 in place; asked again, the server has nothing newer
		assertEquals("{\"BUILD\":5}", new String(Files.readAllBytes(new File(rtf, "current/build.json").toPath()), StandardCharsets.UTF_8));
		// After the second launch, current/build.json is build 5 and neither a new nor a zip
		// folder is left.
		assertTrue(!new File(rtf, "new").exists() && !new File(rtf, "zip").exists());
		// A new EditorWebView loads build 5's index as data.
		assertEquals("<p>editor 5</p>", shadowOf(new EditorWebView(app)).getLastLoadDataWithBaseURL().data);
	}

	String stored() throws IOException {
		// The server's state.json as text, searched for note ids and message text.
		return new String(Files.readAllBytes(new File(serverDir, "state.json").toPath()), StandardCharsets.UTF_8);
	}

	@Test public void noteSavedWhileTheSettingHoldsSyncToWifiIsPostedOnceOnWifi() throws Exception {
		JsonObject access = signUp("dan@example.org");
		String uid = access.get("ID").getAsString();
		// The provider is opened for the user before sign-in, so the WIFI sync_type goes into that
		// user's settings.
		SPProvider.open(app, uid); // the user's settings: sync on Wi-Fi only; the device is on mobile data
		ContentValues cv = new ContentValues();
		cv.put("sync_type", SPSyncMode.WIFI);
		app.getContentResolver().insert(SettingSharedPreferences.CONTENT_URI, cv);
		signedIn(access);
		SPNote note = saveNote("Held", null);
		// No entity executor exists yet, and the note's task waits in EntityTasks.
		assertTrue(ReflectionHelpers.getField(app.syncMgr.taskManager, "entityTaskExecutor") == null && rows(Contract.EntityTasks.CONTENT_URI) > 0);
		assertTrue(!synced(note.id, "note") && !stored().contains(note.id));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected Wi-Fi network; the broadcast makes the app recheck it.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The held task must now be sent, after which state.json names the note.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> synced(note.id, "note"));
		assertTrue(stored().contains(note.id));
	}

	@Test public void placeOfASyncedNoteGetsItsAddressFromTheGeocoder() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		// The location, its provider enabled and the last known location are all set before
		// sign-up.
		fix.setLatitude(55.75);
		fix.setLongitude(37.62);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		signedIn(signUp("eve@example.org"));
		SPNote note = saveNote("Here", null);
		waitFor(() -> synced(note.id, "note"));
		// Skips recorded service starts until the first GeoDecodingService one.
		Intent start;
		while (!GeoDecodingService.class.getName().equals((start = shadowOf(app).getNextStartedService()).getComponent().getClassName()));
		// Runs the geocoding service here, as recorded starts are not run.
		Robolectric.buildService(GeoDecodingService.class, start).create().startCommand(0, 1);
		// Waits until the note's create geo info is filled in, then checks the address stored
		// there.
		waitFor(() -> !SPDM.loadNote(app, note.id).create.geo.inf.isEmpty());
		assertEquals("62 Parallel 55.750, Square 55:37, Zone 14, Northeast", SPDM.loadNote(app, note.id).create.geo.inf.address);
	}

	int notesInCloud() {
		// notes_cloud from the first settings row.
		try (Cursor cr = app.getContentResolver().query(SettingSharedPreferences.CONTENT_URI, null, null, null, null)) {
			cr.moveToFirst();
			return cr.getInt(cr.getColumnIndex("notes_cloud"));
		}
	}

	@Test public void syncTheSystemAsksForOnTheAppsAccountRunsTheAppsSync() throws Exception {
		signedIn(signUp("fay@example.org"));
		stopSync(app.syncMgr);
		ContentValues cv = new ContentValues();
		// -1 so that a later 0 can only come from the sync.
		cv.put("notes_cloud", -1);
		app.getContentResolver().insert(SettingSharedPreferences.CONTENT_URI, cv);

		ReflectionHelpers.setStaticField(SyncService.class, "sSyncAdapter", null); // this run's adapter
		// Binds SyncService and wraps its binder as the platform sync-adapter interface.
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class).create().get().onBind(null));
		ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the sync manager's call
		// A no-op sync context; the test watches notes_cloud instead.
		adapter.startSync(new ISyncContext.Stub() {
			public void sendHeartbeat() {}
			public void onFinished(SyncResult result) {}
		}, app.getString(R.string.sync_authority), new Account("fay@example.org", app.getString(R.string.sync_account_type)), new Bundle());
		waitFor(() -> notesInCloud() == 0); // the count the queue brings
	}

	@Test public void noteEditedOfflineWhileItsEarlierVersionIsBeingSentIsSentLater() throws Exception {
		signedIn(signUp("gil@example.org"));
		// Waits for the first pass after sign-in to finish.
		waitFor(() -> asleep(app.syncMgr.queueLoop));
		ThreadPoolExecutor pool = ReflectionHelpers.getField(app.syncMgr.taskManager, "entityTaskExecutor");
		Semaphore busy = new Semaphore(0);
		// A task that holds the executor until it is released is queued before the first save.
		pool.execute(busy::acquireUninterruptibly); // the sender is busy when the first version is saved
		SPNote note = saveNote("Buy milk", null);
		// Sync is turned off while the save's task is still waiting.
		app.syncMgr.syncAllowChanged(app, false);
		Thread.sleep(1000); // edited offline a second later
		note.message = "Buy milk and bread";
		note.modify = new SPActionSource(app);
		// The second version carries a new modify source.
		note.update(app);
		busy.release();
		// Once released, the pool must shut down, leaving one entity task row for the note.
		assertTrue(pool.awaitTermination(20, TimeUnit.SECONDS));
		assertEquals(1, rows(Contract.EntityTasks.CONTENT_URI));

		// Turned back on, the task is sent and the server stores the newer text.
		app.syncMgr.syncAllowChanged(app, true);
		waitFor(() -> synced(note.id, "note"));
		assertTrue(stored().contains("Buy milk and bread"));
	}

	@Test public void systemSyncWhileThePeriodicLoopSleepsLeavesTheLoopRunning() throws Exception {
		signedIn(signUp("hal@example.org"));
		SPQueueLoop loop = app.syncMgr.queueLoop;
		waitFor(() -> asleep(loop));
		// Forced while the loop sleeps; the wait lasts until the force flag clears.
		app.syncMgr.forceSync();
		waitFor(() -> !loop.forceSync.get());
		assertFalse("the sleeping loop is not told to stop", loop.isStoped.get());
		// The loop thread is still alive after the forced pass.
		assertTrue(loop.qThread.isAlive());
	}
}
