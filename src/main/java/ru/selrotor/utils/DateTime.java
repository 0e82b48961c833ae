package ru.selrotor.utils;

import android.content.Context;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import ru.bossnote.R;

/**
 * Date and time helpers. A day key is an int yyyyMMdd (e.g. 20240131), so keys sort by day.
 * Timestamps (ts) are in seconds, as the server counts them; ms are milliseconds.
 */
public class DateTime {

	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	private static final long HOUR_MS = 60L * 60 * 1000;
	private static final long MINUTE_MS = 60L * 1000;

	public static Locale getLocale() {
		return Locale.getDefault();
	}

	public static TimeZone getTimeZone() {
		return TimeZone.getDefault();
	}

	public static int getDayKey(Calendar c) {
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	/** Moves c to the day of dayKey; the time of day stays. */
	public static void setDayKey(Calendar c, int dayKey) {
		c.set(dayKey / 10000, dayKey / 100 % 100 - 1, dayKey % 100);
	}

	/** Midnight at the start of c's day. */
	public static long getDayStartMS(Calendar c) {
		Calendar day = (Calendar) c.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTimeInMillis();
	}

	/**
	 * Number of day boundaries from start's day to end's day, negative when end's day comes
	 * first; the time of day does not count. With inclusive false the end moment is exclusive:
	 * an end lying exactly at midnight after start closes the day before it, so that day is
	 * the last one.
	 */
	public static int daysBetween(Calendar start, Calendar end, boolean inclusive) {
		long s = localMS(start);
		long e = localMS(end);
		if (!inclusive && e > s && Math.floorMod(e, DAY_MS) == 0)
			e--;
		return (int) (Math.floorDiv(e, DAY_MS) - Math.floorDiv(s, DAY_MS));
	}

	/** c's moment shifted by its zone's offset, so whole days start at multiples of DAY_MS. */
	private static long localMS(Calendar c) {
		long ms = c.getTimeInMillis();
		return ms + c.getTimeZone().getOffset(ms);
	}

	/** Now, in seconds. */
	public static long timestamp() {
		return System.currentTimeMillis() / 1000;
	}

	public static long msTOts(long ms) {
		return ms / 1000;
	}

	public static long tsTOms(long ts) {
		return ts * 1000;
	}

	/** Event length for the duration wheel, e.g. "45 min", "1 h 30 min", "24 h", "2 d 3 h". */
	public static String getEventDuration(long ms, Context context) {
		long days = ms > DAY_MS ? ms / DAY_MS : 0;
		long rest = ms - days * DAY_MS;
		long hours = rest / HOUR_MS;
		long minutes = rest % HOUR_MS / MINUTE_MS;
		StringBuilder sb = new StringBuilder();
		if (days > 0)
			sb.append(context.getString(R.string.dt_duration_days, days));
		if (hours > 0)
			sb.append(sb.length() > 0 ? " " : "").append(context.getString(R.string.dt_duration_hours, hours));
		if (minutes > 0 || sb.length() == 0)
			sb.append(sb.length() > 0 ? " " : "").append(context.getString(R.string.dt_duration_minutes, minutes));
		return sb.toString();
	}

	/** Short event length for widget rows, e.g. "15m", "1h 30m", "2d 3h". */
	public static String getCompactEventDuration(long ms) {
		long days = ms > DAY_MS ? ms / DAY_MS : 0;
		long rest = ms - days * DAY_MS;
		long hours = rest / HOUR_MS;
		long minutes = rest % HOUR_MS / MINUTE_MS;
		StringBuilder sb = new StringBuilder();
		if (days > 0)
			sb.append(days).append("d");
		if (hours > 0)
			sb.append(sb.length() > 0 ? " " : "").append(hours).append("h");
		if (minutes > 0 || sb.length() == 0)
			sb.append(sb.length() > 0 ? " " : "").append(minutes).append("m");
		return sb.toString();
	}

	/** Reminder choice: -1 none, 0 at the event's start, else so many seconds before it. */
	public static String getEventNotificationTitles(long deltaS, Context context) {
		if (deltaS < 0)
			return context.getString(R.string.dt_notification_none);
		if (deltaS == 0)
			return context.getString(R.string.dt_notification_in_time);
		return context.getString(R.string.dt_notification_before, getEventDuration(tsTOms(deltaS), context));
	}

	/** Play position as "mm:ss", or "h:mm:ss" from an hour on. */
	public static String getFormattedTime(int ms) {
		int s = ms / 1000;
		if (s >= 3600)
			return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
		return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
	}
}
