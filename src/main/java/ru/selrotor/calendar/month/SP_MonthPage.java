/*
 * Shows one month as a grid of seven columns: a row of weekday names, then six weeks (42 days)
 * starting on the Monday on or before the 1st. Each day's data for that span is loaded from the
 * Cache.Day content provider. setDate fixes the month, clears the grid, works out the first and
 * last day keys of the span and restarts a loader whose id is the month's first-day key.
 * onLoadFinished turns the cursor into a table keyed by day key and hands it to the inner adapter,
 * which draws each cell from that table or from an empty CalendarDay. Taps on date cells and on
 * the home button go to an OnDaySelectListener.
 */
package ru.selrotor.calendar.month;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.cache.Cache;
import ru.selrotor.cache.data.CalendarDay;
import ru.selrotor.calendar.week.AppColors;
import ru.selrotor.utils.DateTime;

public class SP_MonthPage implements AdapterView.OnItemClickListener, View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String LOG_TAG = SP_MonthPage.class.getSimpleName();
	private Context context;
	private GridView grid;
	private MonthPageAdapter adapter;
	private OnDaySelectListener listener;
	private View view, home;
	/**
	 * calendar holds the shown month, set to its 1st day. startCalendar and endCalendar hold the
	 * first and last day of the 42-day span passed to the loader.
	 */
	private Calendar calendar, startCalendar, endCalendar;
	private static final String startDayKey = "startDayKey", endDayKey = "endDayKey";
	private TextView title;
	public String monthTitle;
	private SimpleDateFormat format;
	/**
	 * Year and month at the time the page was built; setDate compares against them to tell whether
	 * the shown month is the current one.
	 */
	private int currentYear, currentMonth;
	private AppColors appColors;

	public SP_MonthPage(Context ctx) {
		appColors = AppColors.get(ctx);
		context = ctx;
		adapter = new MonthPageAdapter(ctx);
		calendar = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
		// With Monday as first day, the static getStart returns 1 for Monday through 7 for Sunday.
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		startCalendar = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
		endCalendar = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
		currentYear = startCalendar.get(Calendar.YEAR);
		currentMonth = startCalendar.get(Calendar.MONTH);
		// "LLLL" asks for the standalone month name. If the pattern is rejected, the "MMMM" form
		// is used instead.
		try {
			format = new SimpleDateFormat("LLLL yyyy", DateTime.getLocale());
		} catch (Exception e) {
			format = new SimpleDateFormat("MMMM yyyy", DateTime.getLocale());
		}
		makeView();
	}

	public void makeView() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.sp_monthcalendar_page, null);
		title = (TextView) view.findViewById(R.id.monthcalendar_title);
		grid = (GridView) view.findViewById(R.id.monthcalendar_grid);
		if (grid != null) {
			grid.setOnItemClickListener(this);
			grid.setAdapter(adapter);
		}
		home = view.findViewById(R.id.monthcalendar_home);
		home.setOnClickListener(this);
	}

	public void setDate(Calendar cal) {
		EMP.d(LOG_TAG, "setDate(" + cal.getTime().toString() + ");");
		calendar.setTime(cal.getTime());
		// Pinning to the 1st keeps the month arithmetic in update from clamping, and makes the
		// loader id the month's first-day key.
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		startCalendar.setTime(calendar.getTime());
		// The home button is shown only when the displayed month differs from the one that was
		// current at construction.
		if (currentMonth == startCalendar.get(Calendar.MONTH) &&
		    currentYear == startCalendar.get(Calendar.YEAR)) {
			title.setTextColor(appColors.today);
			home.setVisibility(View.GONE);
		} else {
			title.setTextColor(appColors.weekday);
			home.setVisibility(View.VISIBLE);
		}
		// Back up to the Monday of the first week. A month starting on Wednesday gives getStart 3,
		// so startCalendar moves back 2 days.
		startCalendar.add(Calendar.DAY_OF_MONTH, -getStart(calendar) + 1);
		endCalendar.setTime(startCalendar.getTime());
		// Adding 41 days gives a 42-day span, both ends included, which matches the grid's six
		// rows of seven date cells.
		endCalendar.add(Calendar.DAY_OF_MONTH, 41);

		// Drops the previous month's day data, so cells show empty days for the new month until
		// the loader delivers.
		adapter.setCalendarDays(null, calendar, 0);

		// The loader id is the month's first-day key, so each month gets its own loader and
		// onLoadFinished can drop results for a month this page no longer shows.
		Bundle args = new Bundle();
		args.putInt(startDayKey, DateTime.getDayKey(startCalendar));
		args.putInt(endDayKey, DateTime.getDayKey(endCalendar));
		((FragmentActivity) context).getSupportLoaderManager().
		restartLoader(DateTime.getDayKey(calendar), args, this);

		monthTitle = format.format(cal.getTime());
		title.setText(monthTitle);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.monthcalendar_home:
			if (listener != null) {
				listener.onGoHome();
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
		// Only date cells arrive here, because the adapter disables the weekday row.
		SP_MonthCalendarCell cell = (SP_MonthCalendarCell) v;
		int dayKey = cell.getDayKey();

		EMP.d(LOG_TAG, "onItemClick(pos =  " + pos + ", dayKey = " + dayKey);

		if (listener != null) {
			listener.onDaySelect(dayKey);
		}
	}

	public interface OnDaySelectListener {
		void onDaySelect(int dayKey);

		void onGoHome();
	}

	public void setOnDaySelectListener(OnDaySelectListener l) {
		listener = l;
	}

	/**
	 * Supplies the grid's 49 cells: positions 0–6 are weekday names and 7–48 are the 42 days of
	 * the shown span.
	 */
	private class MonthPageAdapter extends BaseAdapter {
		private static final int TYPE_WEEKDAY_NAME = 0, TYPE_DATE = 1, TYPE_NUM = 2;
		private LayoutInflater inflater;
		private Calendar calendar;
		private SimpleDateFormat formatter;
		private int height;
		/**
		 * Day key of the shown month's 1st, the anchor from which each date cell's day is counted.
		 */
		private int selectedMonthFirstDayKey;
		private Hashtable<Integer, CalendarDay> calendarDays;
		/**
		 * start is the 1st's offset within its week, 0 for Monday through 6 for Sunday.
		 * selectedMonth is the month whose days are drawn at full opacity.
		 */
		private int start, selectedMonth;
		private final int[] weekdays = new int[] {
			Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
			Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY
		};

		public MonthPageAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			calendar = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
			formatter = new SimpleDateFormat("EE", DateTime.getLocale());
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			height = (metrics.heightPixels) * 2;
			EMP.d(LOG_TAG, "height = " + height);
		}

		@Override
		public int getCount() {
			// Seven weekday headers plus six weeks of seven days.
			return 49;
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public int getItemViewType(int pos) {
			if (pos < 7) {
				return TYPE_WEEKDAY_NAME;
			}
			return TYPE_DATE;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the grid ask isEnabled for each position, and that call
			// switches off the weekday row.
			return false;
		}

		@Override
		public boolean isEnabled(int pos) {
			if (pos < 7) {
				return false;
			}
			return true;
		}

		/**
		 * convertView is reused only when its type tag matches the type of the position, so a
		 * header view is never rebound as a date cell, or the other way round.
		 */
		private View checkViewType(View convertView, int pos, ViewGroup parent) {
			View v = null;
			int type = getItemViewType(pos);
			if (convertView == null ||
			    ((Integer) convertView.getTag(R.id.tag_type_view)).intValue() != type) {
				if (type == TYPE_WEEKDAY_NAME) {
					v = inflater.inflate(R.layout.sp_monthcalendar_cell_weekday, parent, false);
				} else {
					v = inflater.inflate(R.layout.sp_monthcalendar_cell_date, parent, false);
					((SP_MonthCalendarCell) v).setDesiredHeight(parent.getMeasuredWidth() / 7);
				}
				v.setTag(R.id.tag_type_view, type);
			} else {
				v = convertView;
			}
			return v;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View v = checkViewType(convertView, pos, parent);

			if (getItemViewType(pos) == TYPE_DATE) {
				DateTime.setDayKey(calendar, selectedMonthFirstDayKey);
				// Example: with start 2 (the month begins on Wednesday), position 7 is 2 days
				// before the 1st and position 9 is the 1st.
				calendar.add(Calendar.DAY_OF_MONTH, pos - 7 - start);
				int dayKey = DateTime.getDayKey(calendar);
				CalendarDay calendarDay;
				// Days with no loaded row, and every day before the load finishes, get an empty
				// CalendarDay.
				if ((calendarDays != null) && (calendarDays.containsKey(dayKey))) {
					calendarDay = calendarDays.get(dayKey);
				} else {
					calendarDay = new CalendarDay(dayKey);
				}

				((SP_MonthCalendarCell) v).setCalendarDay(calendarDay);

				// days outside the selected month are dimmed
				if (selectedMonth == calendar.get(Calendar.MONTH)) {
					((SP_MonthCalendarCell) v).setContentAlpha(1f);
				} else {
					((SP_MonthCalendarCell) v).setContentAlpha(0.3f);
				}

				((SP_MonthCalendarCell) v).setDesiredHeight(parent.getMeasuredHeight() / 7);
			} else {
				// Moves the adapter's calendar within its week to the header's weekday. With
				// Monday first, positions 0–4 are Monday to Friday and 5–6 are the weekend.
				calendar.set(Calendar.DAY_OF_WEEK, weekdays[pos]);
				((TextView) v).setText(formatter.format(calendar.getTime()));
				((TextView) v).setTextColor(pos < 5 ? appColors.weekday : appColors.weekend);
			}

			return v;
		}

		/**
		 * Called with null to clear the grid and again with the loaded table; each call redraws
		 * the grid through notifyDataSetChanged.
		 */
		public void setCalendarDays(Hashtable<Integer, CalendarDay> c, Calendar cal, int prev) {
			calendarDays = c;
			selectedMonthFirstDayKey = DateTime.getDayKey(cal);
			calendar.setTime(cal.getTime());
			selectedMonth = cal.get(Calendar.MONTH);
			start = getStart(calendar);
			notifyDataSetChanged();
		}

		/**
		 * Gives the offset of the month's 1st from the start of the week. With Monday first it
		 * maps Monday to Sunday onto 0 to 6; with Sunday first it returns DAY_OF_WEEK unchanged.
		 * As a side effect, c is moved to its 1st.
		 */
		public int getStart(Calendar c) {
			int start = -1;
			c.set(Calendar.DAY_OF_MONTH, 1);
			// Forces the calendar to apply the day change before the weekday is read.
			c.getTimeInMillis();
			if (c.getFirstDayOfWeek() == Calendar.MONDAY) {
				switch (c.get(Calendar.DAY_OF_WEEK)) {
				case Calendar.SUNDAY:
					start = 7;
					break;
				case Calendar.MONDAY:
					start = 1;
					break;
				case Calendar.TUESDAY:
					start = 2;
					break;
				case Calendar.WEDNESDAY:
					start = 3;
					break;
				case Calendar.THURSDAY:
					start = 4;
					break;
				case Calendar.FRIDAY:
					start = 5;
					break;
				case Calendar.SATURDAY:
					start = 6;
					break;
				}
				--start;
			} else if (c.getFirstDayOfWeek() == Calendar.SUNDAY) {
				start = c.get(Calendar.DAY_OF_WEEK);
			}
			return start;
		}
	}

	public View getView() {
		return view;
	}

	/**
	 * Uses the same mapping as the adapter's getStart but counts from 1: Monday is 1 and Sunday is
	 * 7 when Monday is first. c is the caller's own calendar, so the caller is moved to the 1st.
	 * If the week starts on neither day, the value derived from getMinimalDaysInFirstWeek is
	 * returned.
	 */
	public static int getStart(Calendar calendar) {
		int start = 8 - calendar.getMinimalDaysInFirstWeek();
		Calendar c = calendar;
		c.set(Calendar.DAY_OF_MONTH, 1);
		if (c.getFirstDayOfWeek() == Calendar.MONDAY) {
			switch (c.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				start = 7;
				break;
			case Calendar.MONDAY:
				start = 1;
				break;
			case Calendar.TUESDAY:
				start = 2;
				break;
			case Calendar.WEDNESDAY:
				start = 3;
				break;
			case Calendar.THURSDAY:
				start = 4;
				break;
			case Calendar.FRIDAY:
				start = 5;
				break;
			case Calendar.SATURDAY:
				start = 6;
				break;
			}
		} else if (c.getFirstDayOfWeek() == Calendar.SUNDAY) {
			start = c.get(Calendar.DAY_OF_WEEK);
		}
		return start;
	}

	public void update(int dir) {
		// calendar sits on the 1st, so adding months never clamps: 1 January plus 1 gives 1
		// February.
		calendar.add(Calendar.MONTH, dir);
		EMP.d(LOG_TAG, calendar.getTime().toString());
		setDate(calendar);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		int sKey = args.getInt(startDayKey);
		int eKey = args.getInt(endDayKey);
		// Selects all columns for rows whose dayKey lies within the span, both ends included.
		CursorLoader loader = new CursorLoader(context,
												Cache.Day.CONTENT_URI, null,
												"dayKey >= ? AND dayKey <= ?",
												new String[] { String.valueOf(sKey), String.valueOf(eKey) },
												null);
		return loader;

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Results are used only if the loader id still equals this page's month key; a loader for
		// a month the page has since left is ignored.
		if (cursor != null && loader.getId() == DateTime.getDayKey(calendar)) {
			Hashtable<Integer, CalendarDay> calendarDays = new Hashtable<Integer, CalendarDay>();
			Calendar c = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
			while (cursor.moveToNext()) {
				// A repeated dayKey replaces the earlier row. Every CalendarDay is built with the
				// same shared Calendar.
				calendarDays.put(cursor.getInt(cursor.getColumnIndex("dayKey")), new CalendarDay(cursor, c));
			}
			EMP.d(LOG_TAG, "loadFinished " + calendar.getTime());
			adapter.setCalendarDays(calendarDays, calendar, 0);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}
}
