/*
 * Drives SPPhone under Robolectric on a fixed 360x640dp xhdpi screen with native graphics. It
 * checks which fragment the activity shows and which activity it starts for each way in. Most
 * tests first sign u1 in through SPLaunch with saved credentials, then reuse the intent SPLaunch
 * would start, adding extras such as dayKey or an action. After each start, tap or touch, the main
 * looper is idled so that posted work runs before the assertions. Views are found by walking the
 * decor view tree, and the leftmost visible DayView stands for the day the week shows.
 */
package ru.selrotor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import ru.bossnote.R;
import ru.selrotor.application.SPApplication;
import ru.selrotor.auth.SPAuthManager;
import ru.selrotor.cache.data.CalendarItem;
import ru.selrotor.calendar.month.SP_MonthCalendar;
import ru.selrotor.calendar.month.SP_MonthCalendarCell;
import ru.selrotor.calendar.week.SP_WeekCalendar;
import ru.selrotor.calendar.week.view.DayView;
import ru.selrotor.entity.SPActionSource;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.entry.SPLaunch;
import ru.selrotor.entry.SPLaunchTest;
import ru.selrotor.note.view.v2.Editor;
import ru.selrotor.notepad.SP_Notepad;
import ru.selrotor.support.SPSupportActivity;
import ru.selrotor.ticket.bagreport.SPBugReport;
import ru.selrotor.utils.DateTime;

/** The main screen: what it is started for, the month-to-week move, saved notes in the notepad and the week. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SPPhoneTest {

	/**
	 * Robolectric's application for the test; save casts it to SPApplication to reach dataMgr, so
	 * the application class in use must be SPApplication.
	 */
	private final Context ct = RuntimeEnvironment.getApplication();

	/** Signs u1 in through SPLaunch with saved credentials; returns the intent SPLaunch opens SPPhone with. */
	private static Intent signIn(Intent extras) throws Exception {
		// Credentials are stored before SPLaunch is set up, so they exist when it starts.
		SPLaunchTest.saveCredentials();
		SPLaunch launch = Robolectric.buildActivity(SPLaunch.class, extras).setup().get();
		// Runs what SPLaunch posted to the main looper, so the start of the next activity is
		// recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Returns only the recorded intent and does not build SPPhone, so callers can add extras
		// before phone() builds it.
		return shadowOf(launch).getNextStartedActivity();
	}

	private static SPPhone phone(Intent intent) {
		// setup() takes the activity through create, start, resume and visible; the idle
		// afterwards lets posted fragment transactions and loader results land before the test
		// looks at the screen.
		SPPhone phone = Robolectric.buildActivity(SPPhone.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return phone;
	}

	private static Fragment shown(SPPhone phone) {
		// Whatever fragment currently sits in fragmentContainer, or null if none; tests tell
		// month, week and notepad apart by its class.
		return phone.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	/**
	 * Depth-first walk that adds views of the type that are shown, returning the list it was
	 * given; children of a hidden group are still visited, but isShown is false for them too, so
	 * they are never added.
	 */
	private static <T extends View> List<T> find(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v) && v.isShown())
			found.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), type, found);
		return found;
	}

	/** The day column shown first, right of the hours. */
	private static DayView firstDay(SPPhone phone) {
		DayView first = null;
		// Columns whose right edge is at or left of 0 are scrolled off and skipped; e.g. columns
		// spanning -300..-12, 60..420 and 420..780 give the one at 60. Returns null if no column
		// is shown.
		for (DayView day : find(phone.getWindow().getDecorView(), DayView.class, new ArrayList<DayView>()))
			if (day.getRight() > 0 && (first == null || day.getLeft() < first.getLeft()))
				first = day;
		return first;
	}

	/** Writes the screen next to the start command's picture. */
	private static void png(SPPhone phone, String name) throws Exception {
		View root = phone.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so this is called only after setup has
		// laid the window out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Only the folder of the start.png property (target/start.png when unset) is used; e.g.
		// name "month" with no property gives target/month.png.
		File png = new File(new File(System.getProperty("start.png", "target/start.png")).getParentFile(), name + ".png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// Quality 100 has no effect for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Reads an instant in the app's own zone and locale, so day keys and hours match what the app
	 * computed.
	 */
	private static Calendar at(long ms) {
		Calendar c = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
		c.setTimeInMillis(ms);
		return c;
	}

	/** Loaders and the delete run on other threads: waits for what they bring to the main looper. */
	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Up to 100 checks 50 ms apart, about 5 s, idling the main looper after each sleep so that
		// results posted from other threads get delivered; the last check decides pass or fail.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private SPNote save(String message, long ms) {
		SPNote note = new SPNote();
		note.ownerID = "u1";
		note.message = message;
		// One SPActionSource object serves as both the create and the modify source.
		note.create = note.modify = new SPActionSource(ct);
		note.initEvent(ms);
		// The event lasts one hour, e.g. 09:00 to 10:00.
		note.setEventEndMS(ms + 3600000L);
		((SPApplication) ct).dataMgr.update(note, false);
		// Idles the main looper so that anything the update posted runs before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
		return note;
	}

	@Test
	public void signedOutGoesToLaunchAndEachExtraOpensItsScreen() throws Exception {
		// Built before any sign-in in this test, so SPPhone must hand over to SPLaunch and finish
		// itself, even with a dayKey.
		SPPhone out = phone(new Intent(ct, SPPhone.class).putExtra("dayKey", 20260310));
		assertEquals(SPLaunch.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
		assertTrue(out.isFinishing());

		// With no extras the signed-in screen opens on the month calendar.
		Intent plain = signIn(new Intent());
		SPPhone phone = phone(plain);
		assertTrue(shown(phone) instanceof SP_MonthCalendar);
		png(phone, "month");

		// OPEN_NOTE with ID n7 is passed straight on to the Editor, even though no note n7 has
		// been saved.
		phone = phone(signIn(new Intent().putExtra(SPLaunch.ACTION, SPLaunch.OPEN_NOTE).putExtra("ID", "n7")));
		Intent editor = shadowOf(phone).getNextStartedActivity();
		assertEquals(Editor.class.getName(), editor.getComponent().getClassName());
		assertEquals(Editor.OPEN_NOTE, editor.getIntExtra(Editor.KEY_TYPE, -1));
		assertEquals("n7", editor.getStringExtra(Editor.KEY_NOTEID));

		phone = phone(signIn(new Intent().putExtra(SPLaunch.ACTION, SPLaunch.OPEN_NOTEPAD)));
		assertTrue(shown(phone) instanceof SP_Notepad);

		// a calendar widget cell starts it past SPLaunch, and a running one takes the new day too
		ActivityController<SPPhone> widget = Robolectric.buildActivity(SPPhone.class,
				new Intent(ct, SPPhone.class).putExtra("dayKey", 20260310)).setup();
		// This intent skips SPLaunch, but u1 is still signed in from the calls above, so the week
		// opens at the given day.
		phone = widget.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(phone) instanceof SP_WeekCalendar);
		assertEquals(20260310, firstDay(phone).getDayKey());
		// newIntent delivers a second dayKey to the same running activity, so the first column
		// must move from 20260310 to 20260401.
		widget.newIntent(new Intent(ct, SPPhone.class).putExtra("dayKey", 20260401));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(20260401, firstDay(phone).getDayKey());
		phone.onBackPressed();
		assertTrue(shown(phone) instanceof SP_MonthCalendar);
	}

	@Test
	public void dayTappedInMonthOpensWeekAtThatDayAndBackReturns() throws Exception {
		SPPhone phone = phone(signIn(new Intent()));
		// Today's key in the app's zone; the month grid is expected to hold a laid-out cell for
		// it.
		int today = DateTime.getDayKey(Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale()));
		for (GridView grid : find(phone.getWindow().getDecorView(), GridView.class, new ArrayList<GridView>()))
			for (int i = 0; i < grid.getChildCount(); i++)
				if (grid.getChildAt(i) instanceof SP_MonthCalendarCell && ((SP_MonthCalendarCell) grid.getChildAt(i)).getDayKey() == today) {
					// performItemClick takes the view, its position and its id; here the position
					// also serves as the id.
					grid.performItemClick(grid.getChildAt(i), i, i);
					shadowOf(Looper.getMainLooper()).idle();
					assertTrue(shown(phone) instanceof SP_WeekCalendar);
					assertEquals(today, firstDay(phone).getDayKey());
					phone.onBackPressed();
					assertTrue(shown(phone) instanceof SP_MonthCalendar);
					return;
				}
		// Reached only if no grid child of type SP_MonthCalendarCell carried today's key.
		throw new AssertionError("no cell of today");
	}

	@Test
	public void savedNoteShowsInNotepadAndInItsDayOfTheWeek() throws Exception {
		// The sign-in intent is kept so that a week screen can be built from it later.
		Intent plain = signIn(new Intent());
		Calendar at = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
		// Seconds are set to 0 and milliseconds are left from now; the note runs 10 March 2026
		// 09:00 to 10:00.
		at.set(2026, Calendar.MARCH, 10, 9, 0, 0);
		SPNote note = save("Dentist at nine", at.getTimeInMillis());

		SPPhone phone = phone(signIn(new Intent().putExtra(SPLaunch.ACTION, SPLaunch.OPEN_NOTEPAD)));
		final ListView list = (ListView) phone.findViewById(R.id.notepad_list);
		assertEquals(1, list.getCount());
		// the row's text in the app's own font (assets/fonts)
		assertEquals(ReflectionHelpers.getField(SPApplication.getApp(ct).getFontManager(), "typeface"),
				((TextView) list.getChildAt(0).findViewById(R.id.cell_text)).getTypeface());
		png(phone, "notepad");
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent open = shadowOf(phone).getNextStartedActivity();
		// The note was saved as an event, so tapping its row asks the Editor for OPEN_EVENT, not
		// OPEN_NOTE.
		assertEquals(Editor.OPEN_EVENT, open.getIntExtra(Editor.KEY_TYPE, -1));
		assertEquals(note.id, open.getStringExtra(Editor.KEY_NOTEID));

		// A second SPPhone, built from the kept intent plus dayKey, shows that week; the private
		// items list of its first column must hold only this note.
		SPPhone week = phone(new Intent(plain).putExtra("dayKey", 20260310));
		List<CalendarItem> items = ReflectionHelpers.getField(firstDay(week), "items");
		assertEquals(1, items.size());
		assertEquals(note.id, items.get(0).noteID);
		png(week, "week");

		// a long tap selects the row, the multiselect delete removes its note
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		TextView selected = (TextView) phone.findViewById(R.id.notepad_selected);
		// The long-click listener is called directly, not through touch; the header must then read
		// notepad_selected formatted for one row.
		waitFor(() -> selected.getText().toString().equals(phone.getString(R.string.notepad_selected, 1)));
		phone.findViewById(R.id.notepad_delete).performClick();
		// The row goes only after the delete's work posts back, hence the wait rather than a
		// single check.
		waitFor(() -> list.getCount() == 0);
	}

	@Test
	public void menuReachesItsJobs() throws Exception {
		SPPhone phone = phone(signIn(new Intent()));
		// Notepad and calendar menu items swap the fragment in place instead of starting an
		// activity.
		shadowOf(phone).clickMenuItem(R.id.phone_notepad);
		assertTrue(shown(phone) instanceof SP_Notepad);
		shadowOf(phone).clickMenuItem(R.id.phone_calendar);
		assertTrue(shown(phone) instanceof SP_MonthCalendar);
		// The four arrays run in step: item i must start opened[i] with Editor type types[i] and
		// attach type attach[i]; -1 means the extra is absent, because it is also the default
		// passed to getIntExtra.
		int[] starts = { R.id.phone_new_note, R.id.phone_new_event, R.id.phone_photo, R.id.phone_files, R.id.phone_audio,
				R.id.phone_map, R.id.phone_bugreport, R.id.phone_support, R.id.phone_logout };
		int[] types = { Editor.NEW_NOTE, Editor.NEW_EVENT, Editor.NEW_ATTACH, Editor.NEW_ATTACH, Editor.NEW_ATTACH,
				Editor.NEW_ATTACH, -1, -1, -1 };
		int[] attach = { -1, -1, Editor.KEY_ATTACH_TYPE_PHOTO, Editor.KEY_ATTACH_TYPE_FILES, Editor.KEY_ATTACH_TYPE_AUDIORECORD,
				Editor.KEY_ATTACH_TYPE_GEO, -1, -1, -1 };
		String[] opened = { Editor.class.getName(), Editor.class.getName(), Editor.class.getName(), Editor.class.getName(),
				Editor.class.getName(), Editor.class.getName(), SPBugReport.class.getName(), SPSupportActivity.class.getName(),
				SPLaunch.class.getName() };
		for (int i = 0; i < starts.length; i++) {
			// clickMenuItem reports whether the activity handled the item.
			assertTrue(shadowOf(phone).clickMenuItem(starts[i]));
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(phone).getNextStartedActivity();
			assertEquals(opened[i], next.getComponent().getClassName());
			assertEquals(types[i], next.getIntExtra(Editor.KEY_TYPE, -1));
			assertEquals(attach[i], next.getIntExtra(Editor.KEY_ATTACH, -1));
		}
		// phone_logout is the last item tried; after it the user is no longer authenticated.
		assertTrue(!SPAuthManager.isAuth(phone));

	}

	@Test
	public void tapOnTheWeekWritesANoteAndLongPressDragMakesAnEvent() throws Exception {
		SPPhone phone = phone(new Intent(signIn(new Intent())).putExtra("dayKey", 20260310));
		View table = phone.findViewById(R.id.calendar_week_table);
		DayView day = firstDay(phone);
		// x is the middle of the column; y is the 10:00 line plus 20 px, taking the column as 24
		// hours, e.g. a 1440 px column gives 600 + 20 = 620.
		float x = day.getLeft() + day.getWidth() / 2, y = day.getTop() + day.getHeight() * 10 / 24f + 20;
		long t = SystemClock.uptimeMillis();
		// a tap on free time writes a note there
		table.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down, then up 50 ms later at the same point, is a tap on free time.
		table.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		Intent note = shadowOf(phone).getNextStartedActivity();
		assertEquals(Editor.NEW_NOTE, note.getIntExtra(Editor.KEY_TYPE, -1));
		assertEquals(20260310, DateTime.getDayKey(at(note.getLongExtra(Editor.KEY_EVENT_START_MS, 0))));
		// The new note starts within the 10:00 hour of 10 March.
		assertEquals(10, at(note.getLongExtra(Editor.KEY_EVENT_START_MS, 0)).get(Calendar.HOUR_OF_DAY));

		t = SystemClock.uptimeMillis();
		table.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A new gesture: the down is held for 800 ms of looper time with no up, so the long-press
		// timer fires before any move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		float hour = day.getHeight() / 24f;
		// Four moves, each half an hour further down, reach two hours below the start; the final
		// up is at the same place.
		for (int i = 1; i <= 4; i++)
			table.dispatchTouchEvent(MotionEvent.obtain(t, t + 800 + i * 10, MotionEvent.ACTION_MOVE, x, y + i * hour / 2, 0));
		png(phone, "edit");
		table.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, y + 2 * hour, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		Intent editor = shadowOf(phone).getNextStartedActivity();
		assertEquals(Editor.NEW_EVENT, editor.getIntExtra(Editor.KEY_TYPE, -1));
		Calendar at = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
		at.set(2026, Calendar.MARCH, 10, 10, 0, 0);
		at.set(Calendar.MILLISECOND, 0);
		// The start is exactly 10:00; the expected end is 13:00, three hours later, although the
		// drag covered two hours from a point just past 10:00.
		assertEquals(at.getTimeInMillis(), editor.getLongExtra(Editor.KEY_EVENT_START_MS, 0));
		assertEquals(at.getTimeInMillis() + 3 * 3600000L, editor.getLongExtra(Editor.KEY_EVENT_END_MS, 0));
	}
}
