/*
 * Tests the home-screen widgets under Robolectric, with native graphics so drawn bitmaps can be
 * compared pixel for pixel. Each test opens SPProvider for user u1 first and closes it after.
 * signIn sets the auth status field directly, and saveEventToday caches a one-hour event at 10:00
 * today. place creates a widget and hands it size options. The tests then read the widget's
 * inflated views, click them, and check the activity started and its extras.
 */
package ru.selrotor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.bossnote.R;
import ru.selrotor.auth.SPAuthManager;
import ru.selrotor.auth.SPAuthStatus;
import ru.selrotor.cache.CacheManager;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.entry.SPLaunch;
import ru.selrotor.note.view.v2.Editor;
import ru.selrotor.phone.SPPhone;
import ru.selrotor.provider.SPProvider;
import ru.selrotor.utils.DateTime;

/** The home-screen widgets as the launcher hosts them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

	private Context ct;
	/**
	 * Hosts the widgets: createWidget returns an ID and getViewFor gives the view the provider
	 * last set for it.
	 */
	private ShadowAppWidgetManager widgets;

	@Before
	public void open() {
		ct = RuntimeEnvironment.getApplication();
		// u1 is also the ownerID given to the saved notes, so the widgets read them from this
		// user's data.
		SPProvider.open(ct, "u1");
		widgets = shadowOf(AppWidgetManager.getInstance(ct));
	}

	@After
	public void close() {
		SPProvider.close(ct);
	}

	private void signIn() {
		// Sets the private status field to SUCCESS without going through any sign-in, so providers
		// draw their signed-in views.
		ReflectionHelpers.setField(SPAuthManager.getInstance(ct), "mAuthStatus", SPAuthStatus.SUCCESS);
	}

	private static void saveEventToday(String message) {
		// Taken in DateTime's time zone and locale, so today is the same day DateTime.getDayKey
		// reckons; seconds and milliseconds keep their current values.
		Calendar c = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 0);
		SPNote note = new SPNote();
		note.ownerID = "u1";
		note.message = message;
		note.initEvent(c.getTimeInMillis());
		// The event ends one hour (3600000 ms) after it starts.
		note.setEventEndMS(c.getTimeInMillis() + 3600000L);
		CacheManager.cacheNote(RuntimeEnvironment.getApplication(), note);
	}

	/** Places a widget the size the launcher gives a 4x4 cell area. */
	private int place(Class<? extends RootWidgetProvider> provider, int layout) {
		return place(provider, layout, 250);
	}

	/** Places a widget 250 dp wide and minHeight dp high. */
	private int place(Class<? extends RootWidgetProvider> provider, int layout, int minHeight) {
		// Min width 250 and max size 320x400 are fixed; the min height is what the calendar test
		// varies, with 100 giving the two-row view.
		int id = widgets.createWidget(provider, layout);
		Bundle size = new Bundle();
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320);
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 400);
		AppWidgetManager.getInstance(ct).updateAppWidgetOptions(id, size);
		return id;
	}

	/**
	 * Returns the next activity started through the application, or null if the click started
	 * none.
	 */
	private Intent clickAndGetStarted(View v) {
		v.performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * The day-load image of a calendar cell; comparing these bitmaps tells a day with an event
	 * from one without.
	 */
	private static Bitmap dayLoad(View cell) {
		return ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.widget_calendar_cell_dayload)).getDrawable()).getBitmap();
	}

	@Test
	public void configuredCalendarShowsMonthMarksEventDayAndItsCellOpensThatDay() {
		signIn();
		saveEventToday("Dentist");
		int id = place(CalendarWidget.class, R.layout.sp_widget_calendar);

		// The configuration activity is opened for this widget ID; saving must answer RESULT_OK
		// and store the chosen style under style.
		Activity conf = Robolectric.buildActivity(CalendarWidgetConfiguration.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		((RadioGroup) conf.findViewById(R.id.widget_style)).check(R.id.widget_style_light);
		shadowOf(conf).clickMenuItem(R.id.action_save);
		assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
		assertEquals(RootWidgetProvider.STYLE_LIGHT, WidgetSettingsUtils.loadWidgetInfo(ct, id).getInt("style"));

		View v = widgets.getViewFor(id);
		Calendar c = Calendar.getInstance();
		assertEquals(new SimpleDateFormat("LLLL", DateTime.getLocale()).format(c.getTime()),
				((TextView) v.findViewById(R.id.widget_calendar_month_label_month)).getText().toString());
		// rows start on Monday: the header row first, then the weeks
		Calendar first = (Calendar) c.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// DAY_OF_WEEK runs Sunday=1 to Saturday=7, so (d+5)%7 gives Monday=0 to Sunday=6; for a
		// month whose 1st is a Wednesday (4), day 10 has index 2+9=11, row 1, column 4.
		int index = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7 + c.get(Calendar.DAY_OF_MONTH) - 1;
		View cell = cell(v, index / 7, index % 7);
		// The same weekday one week later, or earlier when today is past the first row, stays
		// inside the grid; index 11 gives 4, row 0, column 4.
		int week = index >= 7 ? index - 7 : index + 7;
		View other = cell(v, week / 7, week % 7);
		assertEquals(String.valueOf(c.get(Calendar.DAY_OF_MONTH)), day(cell));
		// Only today has the saved event, so its day-load image must differ from the other week's.
		assertFalse(dayLoad(cell).sameAs(dayLoad(other)));

		// a second calendar moved on a month leaves the first one's cells opening their own days
		int second = place(CalendarWidget.class, R.layout.sp_widget_calendar);
		// Idling the main looper lets the provider handle the broadcast the next button sends
		// before the label is read.
		widgets.getViewFor(second).findViewById(R.id.widget_calendar_next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		c.add(Calendar.MONTH, 1);
		assertEquals(new SimpleDateFormat("LLLL", DateTime.getLocale()).format(c.getTime()),
				((TextView) widgets.getViewFor(second).findViewById(R.id.widget_calendar_month_label_month)).getText().toString());
		// c goes back to the current month so the day key checked below is today's.
		c.add(Calendar.MONTH, -1);

		Intent started = clickAndGetStarted(cell);
		assertEquals(SPPhone.class.getName(), started.getComponent().getClassName());
		// The default of 0 makes a missing dayKey extra fail the check.
		assertEquals(DateTime.getDayKey(c), started.getIntExtra("dayKey", 0));
	}

	private static View cell(View widget, int row, int column) {
		// The body's child 0 is the weekday header row, so week row r is child 1+r.
		return ((ViewGroup) ((ViewGroup) widget.findViewById(R.id.widget_calendar_body)).getChildAt(1 + row)).getChildAt(column);
	}

	private static String day(View cell) {
		return ((TextView) cell.findViewById(R.id.widget_calendar_cell_text)).getText().toString();
	}

	/** Rows run Monday to Sunday: a month starting on a Sunday has the 1st in the last column; the 2-row widget shows this week with today marked. */
	@Test
	public void calendarDaysStandUnderTheirWeekdays() {
		signIn();
		int id = place(CalendarWidget.class, R.layout.sp_widget_calendar);
		// The MOVE broadcast sets the month shown by the widget with this ID to that of the day
		// key.
		ct.sendBroadcast(new Intent("ru.bossnote.widget.calendarwidget.action.MOVE").setClass(ct, CalendarWidget.class)
				.putExtra("widgetID", id).putExtra("dayKey", 20261101)); // November 2026 starts on a Sunday
		shadowOf(Looper.getMainLooper()).idle();
		// With Monday first, the row holding Sunday 1 November begins on Monday 26 October; the
		// 1st lands in column (1+5)%7=6.
		assertEquals("26", day(cell(widgets.getViewFor(id), 0, 0)));
		assertEquals("1", day(cell(widgets.getViewFor(id), 0, 6)));

		int small = place(CalendarWidget.class, R.layout.sp_widget_calendar, 100); // two rows
		Calendar today = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
		// With two rows, today sits in the first row under its weekday column, found by the same
		// (d+5)%7 rule.
		View cell = cell(widgets.getViewFor(small), 0, (today.get(Calendar.DAY_OF_WEEK) + 5) % 7);
		assertEquals(String.valueOf(today.get(Calendar.DAY_OF_MONTH)), day(cell));
		assertNotNull(cell.getBackground()); // today's mark
	}

	@Test
	public void plannedEventsWidgetListsTodaysEvent() {
		signIn();
		saveEventToday("Dentist");
		int id = place(PlannedEventsWidget.class, R.layout.sp_widget_notelist);
		// Redraws every widget, after which the list view of the events widget must be visible.
		WidgetManager.updateAllWidgets(ct);
		assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.widget_notelist_list).getVisibility());

		// The factory comes from the service for this widget ID; onCreate must run before getCount
		// to load the events.
		PlannedEventsListFactory list = (PlannedEventsListFactory) Robolectric.setupService(PlannedEventsService.class)
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		list.onCreate();
		assertEquals(1, list.getCount());
		// getViewAt gives RemoteViews; applying them inflates a real row whose text can be read.
		View row = list.getViewAt(0).apply(ct, null);
		assertEquals("Dentist", ((TextView) row.findViewById(R.id.widget_notelist_row_message)).getText().toString());
	}

	@Test
	public void buttonWidgetOpensNewNoteInEditor() {
		signIn();
		// Placed without size options; the button should open Editor in new-note mode, with -1
		// meaning the extra is missing.
		int id = widgets.createWidget(SimpleButtonWidget.class, R.layout.sp_widget_simple_button);
		Intent started = clickAndGetStarted(widgets.getViewFor(id).findViewById(R.id.widget_simple_button_button));
		assertEquals(Editor.class.getName(), started.getComponent().getClassName());
		assertEquals(Editor.NEW_NOTE, started.getIntExtra(Editor.KEY_TYPE, -1));
	}

	@Test
	public void signedOutUserSeesSignInViewThatOpensLaunch() {
		// signIn is not called, and the test expects the sign-in request view, whose root opens
		// SPLaunch.
		int id = widgets.createWidget(InfoWidget.class, R.layout.sp_widget_info);
		View v = widgets.getViewFor(id);
		assertNotNull(v.findViewById(R.id.widget_auth_req_title));
		assertEquals(SPLaunch.class.getName(), clickAndGetStarted(v.findViewById(R.id.widget_auth_req_root)).getComponent().getClassName());
	}
}
