/*
 * Opens the Editor through its static starters from a bare activity, then acts as the page script
 * or the user would and checks what reaches the database through SPProvider and SPDM.
 * Robolectric's WebView runs no script, so bridge() calls the page's "andr" interface directly.
 * Page runs the real editor script in Rhino over a stub DOM and executes each javascript: URL the
 * host loaded. Saves and loaders run off the main thread, so until() and settle() poll the main
 * looper. Each test opens the provider for user "u1" first, and close() waits in settle() before
 * closing it.
 */
package ru.selrotor.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import ru.bossnote.R;
import ru.selrotor.application.SPApplication;
import ru.selrotor.auth.SPAuthManager;
import ru.selrotor.auth.SPAuthStatus;
import ru.selrotor.cache.Cache;
import ru.selrotor.data.SPDM;
import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.files.SPFileUtils;
import ru.selrotor.note.view.SPAttachManager;
import ru.selrotor.note.view.v2.Editor;
import ru.selrotor.note.view.v2.EventEditorFragment;
import ru.selrotor.provider.SPProvider;
import ru.selrotor.utils.DateTime;

/** The note and event editor as its starters open it, saving through the page's bridge and its event screen. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	private Context ct;

	@Before
	public void open() {
		ct = RuntimeEnvironment.getApplication();
		// The provider is opened for "u1", the same owner every note in these tests is saved
		// under.
		SPProvider.open(ct, "u1");
		signIn(ct);
	}

	/** Signed in as "u1" with the provider open, as after a login. */
	public static void signIn(Context ct) {
		SPAuthManager auth = SPAuthManager.getInstance(ct);
		// mAuthStatus is private, so it is set by reflection; no login request is made.
		ReflectionHelpers.setField(auth, "mAuthStatus", SPAuthStatus.SUCCESS);
		auth.mUserID = "u1";
		auth.userDir = SPFileUtils.getUserDir(ct, "u1");
	}

	@After
	public void close() throws InterruptedException {
		// Waits first, so a background save or loader never runs against a closed database.
		settle();
		SPProvider.close(ct);
	}

	/** Waits for note saves (SPNote.updateFromUI) and the loaders they wake: none may outlive the open database. */
	static void settle() throws InterruptedException {
		// Up to 250 rounds of 20 ms, about 5 s; after that it returns without failing, even if
		// work is still running.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = false;
			// Any thread counts as busy when the text of its stack contains either the save
			// runnable's frame or a loader's doInBackground frame.
			for (StackTraceElement[] s : Thread.getAllStackTraces().values()) {
				String t = java.util.Arrays.toString(s);
				busy |= t.contains("SPNote$1.run") || t.contains("LoadTask.doInBackground");
			}
			if (!busy) return;
			Thread.sleep(20);
		}
	}

	/** The activity a static starter opened from another screen. */
	static Activity started(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Assumes the next started intent is for the Editor, and builds it through resume.
		return Robolectric.buildActivity(Editor.class, next).setup().get();
	}

	static Activity launcher() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Runs the main looper until the check holds (saves run on their own thread). */
	public static <T> T until(Callable<T> check) throws Exception {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T v = check.call();
			// null and Boolean.FALSE mean "not yet"; any other value, TRUE included, ends the wait
			// and is returned. After 100 rounds of 20 ms, about 2 s, the wait fails.
			if (v != null && !Boolean.FALSE.equals(v)) return v;
			Thread.sleep(20);
		}
		throw new AssertionError("not reached");
	}

	/** Drags a wheel by dx, dy (dp) as a finger would. */
	static void drag(View wheel, float dx, float dy) {
		// Offsets are given in dp and scaled to pixels: at density 2, dx = -96 moves 192 pixels
		// left.
		float dp = wheel.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Twelve moves 10 ms apart, each a twelfth further on, so the wheel sees a steady swipe
		// rather than one jump.
		for (int i = 1; i <= 12; i++)
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * dp * i / 12, y + dy * dp * i / 12, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 130, MotionEvent.ACTION_UP, x + dx * dp, y + dy * dp, 0));
		// Runs the scroll and settle work the gesture posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SPNote storedEvent(long startMS) {
		SPNote note = new SPNote(RuntimeEnvironment.getApplication());
		note.ownerID = "u1";
		note.message = "Dentist";
		note.initEvent(startMS);
		// The end is one hour (3,600,000 ms) after the start.
		note.setEventEndMS(startMS + 3600000L);
		note.isDraft = false;
		// Saved as a finished note, not a draft, so the editor opens it as stored.
		note.saveToMainDB(RuntimeEnvironment.getApplication());
		return note;
	}

	/** 10:00 on the 10th of next month. */
	private static long nextMonth() {
		// Built in the app's own zone and locale, so it agrees with how DateTime reads times.
		Calendar c = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
		c.add(Calendar.MONTH, 1);
		// The month is moved before the day is set; every month has a 10th, so a start on the 31st
		// can't spill into the month after.
		c.set(Calendar.DAY_OF_MONTH, 10);
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private Cursor notepad() {
		// Selects the rows whose storeID equals their noteID; the tests count these as the
		// notepad's entries.
		return ct.getContentResolver().query(Cache.NoteCell.CONTENT_URI, null, "storeID = noteID", null, null);
	}

	@Test
	public void newNoteTypedAndSavedThroughThePageShowsInTheNotepad() throws Exception {
		Activity from = launcher();
		Editor.newNote(from);
		Activity editor = started(from);
		View page = editor.findViewById(R.id.editor_text_text_wv);

		editor.findViewById(R.id.editor_controls_i_save).performClick();
		// Saving only loads this javascript: URL, which nothing runs here, so the test then calls
		// the bridge's save itself with a result in the page's format.
		assertEquals("javascript:window.andr.save(window.sp.getResult());", shadowOf((android.webkit.WebView) page).getLastLoadedUrl());
		bridge(editor, "save", "{\"message\":\"Buy <b>milk</b>\",\"complete\":-1,\"smart\":{\"enable\":false}}");

		// Polls until a notepad row exists and returns its message.
		String message = until(() -> {
			Cursor c = notepad();
			String m = c.moveToFirst() ? c.getString(c.getColumnIndex("noteMessage")) : null;
			c.close();
			return m;
		});
		assertEquals("Buy <b>milk</b>", message);
		// Once saved, the note offers its delete button.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.editor_text_delete).getVisibility());
	}

	/** The bridge "andr" of the editor's page, called as the page's script calls it. */
	static void bridge(Activity editor, String method, String arg) throws Exception {
		// The shadow hands back the object the editor registered under the name "andr".
		Object andr = shadowOf((android.webkit.WebView) editor.findViewById(R.id.editor_text_text_wv)).getJavascriptInterface("andr");
		Method m = andr.getClass().getMethod(method, String.class);
		// Lets the reflective call go through even when the interface class is not public.
		m.setAccessible(true);
		m.invoke(andr, arg);
		// Runs the work the bridge method posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The editor's page (assets/editor/index.html) run in Rhino over a one-element DOM: Robolectric's
	 * WebView runs no script. Its andr calls go to the WebView's bridge; run() runs the javascript:
	 * URL the host loaded last.
	 */
	public static class Page {
		/**
		 * Rhino's Context.enter ties the context to the thread that builds the Page.
		 */
		private final org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
		private final Scriptable scope = js.initStandardObjects();
		private final Activity editor;

		Page(Activity editor) throws Exception {
			this.editor = editor;
			js.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
			// Exposes this Page to the script as "host", so the stub's andr functions reach andr()
			// below.
			ScriptableObject.putProperty(scope, "host", org.mozilla.javascript.Context.javaToJS(this, scope));
			// The stub DOM: window is the global scope, andr forwards four methods to host,
			// listeners keeps each handler by event type so tests can fire them, getElementById
			// always returns the one note element, and textContent is innerHTML with its tags
			// removed.
			eval("var window = this, listeners = {}, andr = window.andr = {};\n"
					+ "['say', 'save', 'getResult', 'goURL'].forEach(function (m) { andr[m] = function (a) { host.andr(m, String(a)); }; });\n"
					+ "var note = { innerHTML: '', querySelectorAll: function () { return []; }, setAttribute: function () {},\n"
					+ "  focus: function () {}, blur: function () {}, addEventListener: function (t, f) { listeners[t] = f; } };\n"
					+ "Object.defineProperty(note, 'textContent', { get: function () { return this.innerHTML.replace(/<[^>]*>/g, ''); } });\n"
					+ "var document = { getElementById: function () { return note; } };");
			// The path is relative to the working directory, so the tests must run from the module
			// root.
			String html = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/editor/index.html")), "UTF-8");
			// Only the first script block is run; the 8 skips the length of "<script>".
			eval(html.substring(html.indexOf("<script>") + 8, html.indexOf("</script>")));
		}

		public void andr(String method, String arg) throws Exception {
			// Goes through the same bridge the tests call directly, so both paths reach the editor
			// alike.
			bridge(editor, method, arg);
		}

		Object eval(String script) {
			return js.evaluateString(scope, script, "page", 1, null);
		}

		void run() {
			// Drops the "javascript:" prefix and runs the rest as script in the page's scope.
			eval(shadowOf((android.webkit.WebView) editor.findViewById(R.id.editor_text_text_wv)).getLastLoadedUrl().substring("javascript:".length()));
		}
	}

	@Test
	public void noteOpenedAndSavedUnchangedKeepsItsMessageAndIsNotSentAgain() throws Exception {
		Activity editor = openNote("Buy <b>milk</b>");
		String id = editor.getIntent().getStringExtra(Editor.KEY_NOTEID);
		Page page = new Page(editor);
		// "loaded" makes the host load its sp.setContent URL, which the next run() executes.
		bridge(editor, "say", "loaded");
		page.run(); // sp.setContent
		page.eval("listeners.click({ target: note })"); // a tap into the text
		page.run(); // sp.doEdit
		editor.findViewById(R.id.editor_controls_i_save).performClick();
		page.run(); // andr.save(sp.getResult())
		settle();

		SPNote saved = SPDM.loadNote(ct, id);
		assertEquals("Buy <b>milk</b>", saved.message);
		// The note stays marked as synced, since an unchanged save is not queued to be sent.
		assertTrue(saved.sync);
	}

	@Test
	public void noteWithALineBreakReachesThePage() throws Exception {
		Activity editor = openNote("Milk\r\nBread");
		Page page = new Page(editor);
		bridge(editor, "say", "loaded");
		page.run(); // sp.setContent

		// The page receives the CR LF pair as a CR followed by a space.
		assertEquals("Milk\r Bread", page.eval("note.innerHTML"));
	}

	/** A new note typed with a date and time becomes an event of that day in the week calendar; without one it stays a note. */
	@Test
	public void smartDateTypedInANewNoteBecomesItsEvent() throws Exception {
		Calendar at = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
		// The expected start: 14 December of the current year at 10:30:00, in the app's zone,
		// milliseconds cleared.
		at.set(at.get(Calendar.YEAR), Calendar.DECEMBER, 14, 10, 30, 0);
		at.set(Calendar.MILLISECOND, 0);
		SPNote saved = typeAndSave("Dentist 14.12 10:30");
		assertEquals(1, saved.eventEnabled);
		assertEquals(at.getTimeInMillis(), saved.getEventStartMS());
		// Looks for the week calendar's row for that day's key and this note; exactly one must
		// exist.
		Cursor week = ct.getContentResolver().query(Cache.CalendarCell.CONTENT_URI, null, "dayKey = ? AND noteID = ?",
				new String[] { String.valueOf(DateTime.getDayKey(at)), saved.id }, null);
		assertEquals(1, week.getCount());
		week.close();

		// Text with no date and time in a form the parser knows stays a plain note.
		assertEquals(0, typeAndSave("Dentist at ten").eventEnabled);
	}

	@Test
	public void historyLeftBeforeItFillsIsFilledOnItsNextResume() throws Exception {
		SPNote note = new SPNote(ct);
		note.ownerID = "u1";
		note.sync = true;
		// An empty synced note, so the history screen has a stored note to describe.
		note.saveToMainDB(ct);
		Activity from = launcher();
		Editor.openNote(from, note.id);
		ActivityController<Editor> screen = Robolectric.buildActivity(Editor.class, shadowOf(from).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		screen.get().findViewById(R.id.editor_text_stat_root).performClick();
		// Attaches the history fragment now instead of on a later looper pass.
		screen.get().getSupportFragmentManager().executePendingTransactions();

		// The screen is left before the 200 ms idle, so the history has not been filled when it
		// stops.
		screen.pause().stop().saveInstanceState(new android.os.Bundle()); // the user leaves at once
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		screen.start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// After the screen comes back, the creation date line is filled.
		assertTrue(((TextView) screen.get().findViewById(R.id.history_create_date_time)).getText().length() > 0);
	}

	@Test
	public void richTextAlignsLeftAtACursorWithNoSelection() {
		Activity demo = Robolectric.buildActivity(ruslan.research.rtf.RTFDemo.class).setup().get();
		android.widget.EditText text = (android.widget.EditText) demo.findViewById(R.id.etRTF);
		text.setText("Milk");
		// A cursor at offset 2 with nothing selected.
		text.setSelection(2);
		demo.findViewById(R.id.btnAlignLeft).performClick();

		// The left alignment must add exactly one AlignmentSpan over the four characters.
		assertEquals(1, text.getText().getSpans(0, 4, android.text.style.AlignmentSpan.class).length);
	}

	/** Types the text into a new note's page and saves it; returns the stored note. */
	private SPNote typeAndSave(String text) throws Exception {
		Activity from = launcher();
		Editor.newNote(from);
		Activity editor = started(from);
		Page page = new Page(editor);
		bridge(editor, "say", "loaded");
		page.run(); // sp.setContent
		page.run(); // sp.doEdit
		// The text is placed inside a single-quoted script string, so it must hold no single quote
		// or backslash; the input listener then fires as if typed.
		page.eval("note.innerHTML = '" + text + "'; listeners.input();");
		page.run(); // andr.getResult(sp.getResult())
		editor.findViewById(R.id.editor_controls_i_save).performClick();
		page.run(); // andr.save(sp.getResult())
		settle();
		return until(() -> {
			// Finds the saved note by its exact message.
			Cursor c = ct.getContentResolver().query(Cache.NoteCell.CONTENT_URI, null, "noteMessage = ?", new String[] { text }, null);
			SPNote n = c.moveToFirst() ? SPDM.loadNote(ct, c.getString(c.getColumnIndex("noteID"))) : null;
			c.close();
			return n;
		});
	}

	private Activity openNote(String message) {
		SPNote note = new SPNote(ct);
		note.ownerID = "u1";
		note.message = message;
		note.complete = -1; // no checkboxes, as the page saves it
		note.isDraft = false;
		note.sync = true; // as after a sync
		note.saveToMainDB(ct);
		Activity from = launcher();
		Editor.openNote(from, note.id);
		Activity editor = started(from);
		shadowOf(Looper.getMainLooper()).idle();
		return editor;
	}

	@Test
	public void checkboxTickedOnThePageIsSaved() throws Exception {
		Activity editor = openNote("<input type=\"checkbox\">Milk");
		String id = editor.getIntent().getStringExtra(Editor.KEY_NOTEID);
		bridge(editor, "say", "loaded");
		bridge(editor, "say", "ready");
		// That message returns no result itself; the host has to ask for one, checked next.
		bridge(editor, "say", "updated"); // a box ticked: the host asks for the result
		assertEquals("javascript:window.andr.getResult(sp.getResult())",
				shadowOf((android.webkit.WebView) editor.findViewById(R.id.editor_text_text_wv)).getLastLoadedUrl());
		// The page's result for a ticked box: the checked attribute in the HTML and complete set
		// to 1.
		bridge(editor, "getResult", "{\"message\":\"<input type=\\\"checkbox\\\" checked=\\\"checked\\\">Milk\",\"complete\":1,\"smart\":{\"enable\":false}}");

		SPNote saved = until(() -> {
			SPNote n = SPDM.loadNote(ct, id);
			// Waits until the stored note shows the tick.
			return n.complete == 1 ? n : null;
		});
		assertTrue(saved.message, saved.message.contains("checked"));
	}

	@Test
	public void linkTappedOnThePageOpensTheBrowser() throws Exception {
		Activity editor = openNote("<a href=\"http://localhost/x\">x</a>");
		// goURL is what the page calls when a link is tapped.
		bridge(editor, "goURL", "http://localhost/x");
		Intent next = shadowOf(editor).getNextStartedActivity();
		assertEquals(ru.selrotor.webbrowser.WebBrowser.class.getName(), next.getComponent().getClassName());
		assertEquals("http://localhost/x", next.getStringExtra(ru.selrotor.webbrowser.WebBrowser.URL));
	}

	@Test
	public void filePickedInTheSystemPickerBecomesTheNewNotesAttachment() throws Exception {
		// AsyncTasks then run at once on the calling thread, so the attachment copy finishes
		// inside the calls below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File picked = new File(ct.getCacheDir(), "cat.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			// An 8 by 8 PNG, so the picked file is a real, non-empty image.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Activity from = launcher();
		Editor.newAttachment(from, Editor.KEY_ATTACH_TYPE_FILES);
		Activity editor = started(from);
		// The Editor starts the attachment manager for a result, and the manager in turn starts
		// the system picker for a result.
		ShadowActivity.IntentForResult toManager = shadowOf(editor).getNextStartedActivityForResult();
		SPAttachManager manager = Robolectric.buildActivity(SPAttachManager.class, toManager.intent).setup().get();
		ShadowActivity.IntentForResult toPicker = shadowOf(manager).getNextStartedActivityForResult();
		// Hands the manager the picker's answer: the file's URI.
		shadowOf(manager).receiveResult(toPicker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());

		// The new note's ID comes from the JSON note the Editor passed to the manager under
		// KEY_NOTE.
		String noteID = SPNote.fromStringJson(toManager.intent.getStringExtra(SPAttachManager.KEY_NOTE)).id;
		SPAttach attach = until(() -> {
			SPNote n = SPDM.loadNote(ct, noteID);
			return n == null || n.attachments.isEmpty() ? null : n.attachments.get(0);
		});
		assertEquals("cat.png", attach.fileName);
		// The attachment's stored copy must exist and hold data.
		assertTrue(new File(attach.getFilePath(ct, SPAttach.VIEW_FILE)).length() > 0);
	}

	@Test
	public void newEventOpensTheEventScreenWithItsTimesAndAChangedDurationIsSaved() throws Exception {
		long start = nextMonth();
		Activity from = launcher();
		Editor.newEvent(from, start, start + 3600000L);
		Editor editor = (Editor) started(from);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(editor.getSupportFragmentManager().findFragmentById(R.id.editor_fragment_container) instanceof EventEditorFragment);
		String shown = ((TextView) editor.findViewById(R.id.editor_arrow_text)).getText().toString();
		// The header shows the one-hour span passed to newEvent.
		assertTrue(shown, shown.contains("10:00 - 11:00"));
		// the clock's paint in the app's own font (assets/fonts)
		assertEquals(ReflectionHelpers.getField(SPApplication.getApp(ct).getFontManager(), "typeface"),
				((android.graphics.Paint) ReflectionHelpers.getField(editor.findViewById(R.id.edit_event_clock), "paint")).getTypeface());

		drag(editor.findViewById(R.id.edit_event_duration_wheel), -96, 0); // one item on: from 1 h to 1 h 30 min
		editor.findViewById(R.id.event_panel_save).performClick();

		SPNote saved = until(() -> {
			Cursor c = notepad();
			// Exactly one notepad row, so the saved event did not also make a second note.
			boolean one = c.getCount() == 1 && c.moveToFirst();
			SPNote n = one ? SPDM.loadNote(ct, c.getString(c.getColumnIndex("noteID"))) : null;
			c.close();
			// Waits for an end other than the first one, so a save made before the drag is not
			// accepted.
			return n != null && n.getEventEndMS() != start + 3600000L ? n : null;
		});
		assertEquals(1, saved.eventEnabled);
		assertEquals(start, saved.getEventStartMS());
		// 5,400,000 ms is the 1 h 30 min the drag selected.
		assertEquals(start + 5400000L, saved.getEventEndMS());
	}

	private Activity openEvent(SPNote note) {
		Activity from = launcher();
		Editor.openEvent(from, note.id);
		Activity editor = started(from);
		shadowOf(Looper.getMainLooper()).idle();
		return editor;
	}

	@Test
	public void alarmPickedOnTheWheelIsStoredWithTheEvent() throws Exception {
		SPNote note = storedEvent(nextMonth());
		Activity editor = openEvent(note);

		editor.findViewById(R.id.event_alarms).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The alarm wheel opens in a popup window, read from the application's shadow.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View wheel = popup.getContentView().findViewById(R.id.popup_set_notif_wheel_1);
		// The items: none, at the start, 5 min before, ...
		drag(wheel, -240, 0);
		popup.dismiss();
		editor.findViewById(R.id.event_panel_save).performClick();

		SPNote saved = until(() -> {
			SPNote n = SPDM.loadNote(ct, note.id);
			return n.eventAlarms.size() > 0 ? n : null;
		});
		// The drag above must store a first alarm whose delta is 300.
		assertEquals(300, saved.eventAlarms.get(0).delta);
	}

	@Test
	public void dateDraggedOnThePickerWheelsReachesTheEvent() throws Exception {
		long start = nextMonth();
		SPNote note = storedEvent(start);
		Activity editor = openEvent(note);

		for (View v : ((android.view.ViewGroup) editor.findViewById(R.id.edit_event_pager)).getTouchables())
			if (v.getId() == R.id.edit_event_page_root) v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View day = picker.getContentView().findViewById(R.id.datepicker_wheel_day);
		drag(day, 0, -40); // one day later
		// datepicker_move applies the date chosen on the wheels to the event.
		picker.getContentView().findViewById(R.id.datepicker_move).performClick();
		editor.findViewById(R.id.event_panel_save).performClick();

		SPNote saved = until(() -> {
			SPNote n = SPDM.loadNote(ct, note.id);
			// Waits until the stored start has moved off the original.
			return n.getEventStartMS() != start ? n : null;
		});
		Calendar expected = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
		expected.setTimeInMillis(start);
		// The expected start is one calendar day later at the same clock time in the app's zone.
		expected.add(Calendar.DATE, 1);
		assertEquals(expected.getTimeInMillis(), saved.getEventStartMS());
	}

	@Test
	public void deletedNoteLeavesTheNotepad() throws Exception {
		SPNote note = storedEvent(nextMonth());
		note.eventEnabled = 0;
		// The event is switched off and saved again, so the editor opens it as a plain note.
		note.saveToMainDB(ct);
		Activity from = launcher();
		Editor.openNote(from, note.id);
		Activity editor = started(from);
		shadowOf(Looper.getMainLooper()).idle();

		editor.findViewById(R.id.editor_text_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(editor.isFinishing());
		until(() -> {
			Cursor c = notepad();
			int n = c.getCount();
			c.close();
			return n == 0;
		});
		// The note row is kept with status 100 after the delete.
		assertEquals(100, SPDM.loadNoteByID(ct, note.id).status);
		assertFalse(notepad().moveToFirst());
	}
}
