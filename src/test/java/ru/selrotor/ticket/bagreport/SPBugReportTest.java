/*
 * Tests the bug-report flow end to end under Robolectric. The first test starts a NotesServer on a
 * temporary folder and points SPInfoUtils at it. It then fills SPBugReport with text and a picked
 * PNG, sends the report and reads back the ticket folder the server wrote. The second test runs
 * SPCrashCatcher under a replaced default handler and keeps the crash ticket ID stored by the time
 * that handler is reached. It then checks that the next SPLaunch start opens SPBugReport with that
 * ID.
 */
package ru.selrotor.ticket.bagreport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.bossnote.R;
import ru.selrotor.entry.SPLaunch;
import ru.selrotor.info.SPInfoUtils;
import ru.selrotor.ticket.SPCrashCatcher;
import ru.selrotor.ticket.SPTicketManager;
import ru.selrotor.ticket.SPTicketPrefs;
import stubs.server.NotesServer;

@RunWith(RobolectricTestRunner.class)
public class SPBugReportTest {
	/**
	 * Each test gets its own folders, for the server's storage and for the picture, removed after
	 * the test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Robolectric keeps the ticket manager of an earlier test's app; a new process makes one for this app. */
	static void newProcess(Context app) throws Exception {
		Field f = SPTicketManager.class.getDeclaredField("instance");
		// The field is private, so it must be made accessible before it can be set to null.
		f.setAccessible(true);
		f.set(null, null);
		SPTicketManager.create(app);
	}

	/**
	 * Polls up to 400 times, each round running the main looper's queued tasks and sleeping 10 ms,
	 * so background work gets about four seconds; the final assert fails the test if the condition
	 * still does not hold.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 400 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	@Test
	public void reportWithPictureArrivesAtServerAsTicket() throws Exception {
		File serverDir = tmp.newFolder();
		NotesServer server = new NotesServer(serverDir);
		// start(0) returns the port it listens on, so the address is built from the returned
		// number.
		SPInfoUtils.setServerAddr("http://localhost:" + server.start(0));
		try {
			Context app = RuntimeEnvironment.getApplication();
			newProcess(app);
			File picture = tmp.newFile("shot.png");
			try (FileOutputStream out = new FileOutputStream(picture)) {
				// An 8x8 PNG gives the file real image bytes, which the last assertion compares
				// with the uploaded attachment byte for byte.
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			final SPBugReport report = Robolectric.buildActivity(SPBugReport.class, new Intent(app, SPBugReport.class)).setup().get();
			((EditText) report.findViewById(R.id.edtReport)).setText("Calendar does not scroll");
			report.findViewById(R.id.imgBtnBugAtt).performClick();
			// Answers the activity the attach button started with RESULT_OK and the picture's file
			// URI, as a picker would.
			shadowOf(report).receiveResult(shadowOf(report).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().setData(Uri.fromFile(picture)));
			// The attachment list turning visible is the sign that the picture was taken in.
			waitFor(() -> report.findViewById(R.id.horizontallistView1).getVisibility() == View.VISIBLE);

			report.findViewById(R.id.tvBtnConfirm).performClick();
			// Waiting for the success dialog tagged dialog2 means the send has finished, so the
			// server's ticket files can be read.
			waitFor(() -> report.getSupportFragmentManager().findFragmentByTag("dialog2") instanceof SPSuccessSendDialog);

			File[] tickets = new File(serverDir, "tickets").listFiles();
			assertEquals(1, tickets.length);
			assertEquals("Calendar does not scroll", new String(Files.readAllBytes(new File(tickets[0], "bugReport").toPath()), "UTF-8"));
			assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(tickets[0], "attachment_1").toPath()));
		} finally {
			server.stop();
		}
	}

	/**
	 * Thrown by the test's handler in place of ending the process, so control comes back to the
	 * test through the catch below.
	 */
	static class ProcessEnd extends RuntimeException {
	}

	@Test
	public void nextStartAfterCrashOffersCrashReport() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		newProcess(app);
		// Kept so the finally block can put the platform handler back for later tests.
		Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
		// The platform's handler ends the process: what is stored by then is all the next start has.
		AtomicReference<String> stored = new AtomicReference<>();
		// The test expects SPCrashCatcher to pass the crash on to this default handler; fail()
		// runs only if uncaughtException returns instead.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			stored.set(SPTicketPrefs.getCrashTicketID(app));
			throw new ProcessEnd();
		});
		// Holding the ticket manager keeps its log thread from writing anything meanwhile.
		try {
			synchronized (SPTicketManager.getInstance()) {
				new SPCrashCatcher(app).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
			}
			fail();
		} catch (ProcessEnd end) {
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(system);
		}
		String crashID = stored.get();
		assertNotNull(crashID);

		// A second reset stands for the next start of the app, with only the stored preferences
		// carried over.
		newProcess(app);
		SPLaunch launch = Robolectric.buildActivity(SPLaunch.class).setup().get();
		Intent next;
		// Drains the started activities until one targets SPBugReport; next ends as null if none
		// does.
		while ((next = shadowOf(launch).getNextStartedActivity()) != null
				&& !SPBugReport.class.getName().equals(next.getComponent().getClassName())) {
		}
		assertNotNull(next);
		assertTrue(next.getBooleanExtra(SPBugReport.IS_CRASH, false));
		assertEquals(crashID, next.getStringExtra(SPBugReport.TICKET_ID));
	}
}
