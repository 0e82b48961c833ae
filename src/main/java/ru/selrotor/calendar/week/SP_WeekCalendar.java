package ru.selrotor.calendar.week;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

import ru.bossnote.R;
import ru.selrotor.calendar.week.view.DayView;
import ru.selrotor.calendar.week.view.TopHeader;
import ru.selrotor.note.view.v2.Editor;
import ru.selrotor.phone.BackListeningFragment;
import ru.selrotor.settings.Settings;
import ru.selrotor.utils.DateTime;

/**
 * The week calendar: day columns from a week before the start day on, scrolled to the start day.
 * A tap on a free time or on a day header writes a new note there; a long press starts an event.
 */
public class SP_WeekCalendar extends BackListeningFragment {
	public static final String RECEIVER_ID = "cache_days_WEEKCALENDAR";
	/**
	 * With 21 days and column 7 as the start day, there is a week before it and 13 days after.
	 */
	private static final int FIRST_COLUMN = 7;
	private static final int DAYS = 21;

	private int startDayKey = 0;
	private CalendarWeekAdapter adapter;
	private CalendarWeekTable table;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// the days shown are bound again and load their cells anew
			adapter.notifyDataSetChanged();
		}
	};

	private final View.OnClickListener onDiaryCallListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			long ms;
			if (v instanceof DayView) {
				ms = ((DayView) v).getTapMS();
			} else {
				TopHeader header = (TopHeader) v;
				// A header not yet bound to a day opens nothing.
				if (header.getCalendarDay() == null)
					return;
				// the day of the header at the present time of day
				Calendar calendar = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
				long now = calendar.getTimeInMillis();
				long todayStart = DateTime.getDayStartMS(calendar);
				DateTime.setDayKey(calendar, header.getCalendarDay().dayKey);
				// E.g. at 14:30 today this gives 14:30 on the header's day: its start plus the
				// time gone today.
				ms = DateTime.getDayStartMS(calendar) + now - todayStart;
			}
			Editor.newNote(getActivity(), ms);
		}
	};

	public void setStartDayKey(int dayKey) {
		startDayKey = dayKey;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.sp_phone_weekcalendar, container, false);
		// 0 means unset, and the start day becomes today.
		if (startDayKey == 0)
			startDayKey = DateTime.getDayKey(Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale()));
		adapter = new CalendarWeekAdapter(getActivity(), FIRST_COLUMN, DAYS, startDayKey);
		adapter.setSettings(Settings.load(getActivity()));
		adapter.onDiaryCallListener = onDiaryCallListener;
		table = (CalendarWeekTable) root.findViewById(R.id.calendar_week_table);
		table.setAdapter(adapter);
		// The table opens with 8 o'clock at the top.
		table.scrollToHour(8);
		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Refreshes arrive only between onStart and onStop.
		getActivity().registerReceiver(receiver, new IntentFilter(RECEIVER_ID));
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public boolean onBackPressed() {
		// Back cancels an edit in progress, and only then returns true.
		if (table != null && table.getEditCell().isEditing()) {
			table.getEditCell().cancel();
			return true;
		}
		return false;
	}
}
